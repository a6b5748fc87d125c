package it.velrotix.workflow.design;

/** Host stand-in: DesignDB of the workflow platform, a table of designs that can be emptied. */
public interface DesignDB
{
	/** Removes every design. */
	void clear();
}
