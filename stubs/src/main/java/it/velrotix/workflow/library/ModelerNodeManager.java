package it.velrotix.workflow.library;

/**
 * Host stand-in: ModelerNodeManager, marks a node manager whose nodes the workflow modeler offers
 * in its palette (the data nodes among them may add a summary panel, {@link NodeManager#getSummaryPanel}).
 */
public interface ModelerNodeManager
{
}
