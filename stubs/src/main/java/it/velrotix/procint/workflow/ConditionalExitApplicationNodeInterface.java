package it.velrotix.procint.workflow;

import it.velrotix.workflow.Node;

/** Host stand-in: ConditionalExitApplicationNodeInterface, a node whose process outputs each have an exit condition. */
public interface ConditionalExitApplicationNodeInterface
{
	/** @return the condition under which the flow goes on to the target node, or null */
	String getExitCondition(Node targetNode);

	void setExitCondition(Node targetNode, String condition);
}
