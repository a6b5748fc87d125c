package it.velrotix.workflow.gui.swing.properties.nodefileproperty;

import it.velrotix.workflow.Node;

/** Host stand-in: NodeFilePropertyHandler, what a node file property resolves its URIs through: the edited node. */
public interface NodeFilePropertyHandler
{
	Node getNode();
}
