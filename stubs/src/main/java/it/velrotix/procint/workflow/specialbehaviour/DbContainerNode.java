package it.velrotix.procint.workflow.specialbehaviour;

import it.velrotix.frontier.design.FrontierDesignDB;

/** Host stand-in: DbContainerNode, a node that holds a design database of its own. */
public interface DbContainerNode
{
	boolean isDbContainer();

	/** @return whether the database holds designs, not only a model */
	boolean containsDesigns();

	FrontierDesignDB getFrontierDesignDb();

	void setFrontierDesignDb(FrontierDesignDB designDb);
}
