package it.velrotix.procint.workflow;

import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;

/** Host stand-in: ExitApplicationNodeInterface, a node whose process outputs each follow one exit port (exit or exception). */
public interface ExitApplicationNodeInterface
{
	/** @return the exit port on which the flow goes on to the target node, or null */
	Port getExitPort(Node targetNode);

	void setExitPort(Node targetNode, Port port);
}
