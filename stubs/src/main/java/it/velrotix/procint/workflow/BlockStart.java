package it.velrotix.procint.workflow;

import it.velrotix.workflow.Node;

/** Host stand-in: BlockStart of the workflow platform, the node opening a block, with only the members the plug-ins call. */
public interface BlockStart
{
	/** The node that closes this block. */
	Node getCompanion();
}
