package it.velrotix.workflow;

/** Host stand-in: the table of new node ids a geometry gives the nodes it reads (when pasting or importing one). */
public interface ConversionTable
{
	/** @return the new id of the node read with that id, or null when it has none */
	Integer getNewId(Integer oldId);
}
