package it.velrotix.frontier.mva.clustering;

/** Host stand-in: ClusteringPlugIn, a hierarchical clustering plug-in of the host's optimisation engine (none is installed here). */
public abstract class ClusteringPlugIn
{
}
