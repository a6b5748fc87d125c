package it.velrotix.procint.workflow;

/** Host stand-in: PreProcessFileNode, the mark of a file node whose job prepares files before the next node runs. */
public interface PreProcessFileNode
{
}
