package it.velrotix.frontier.design;

/** Host stand-in: FrontierDesignDB, a design database built on a goals model. */
public class FrontierDesignDB
{
	private final Goals goals;

	public FrontierDesignDB(Goals goals)
	{
		this.goals = goals;
	}
}
