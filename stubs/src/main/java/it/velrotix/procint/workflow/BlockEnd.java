package it.velrotix.procint.workflow;

import it.velrotix.workflow.Node;

/** Host stand-in: BlockEnd of the workflow platform, the node closing a block, with only the members the plug-ins call. */
public interface BlockEnd
{
	/** The node that opens this block. */
	Node getCompanion();
}
