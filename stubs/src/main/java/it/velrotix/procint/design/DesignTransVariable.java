package it.velrotix.procint.design;

/** Host stand-in: DesignTransVariable, a transfer variable of a design model, by its name. */
public class DesignTransVariable
{
	private final String name;

	public DesignTransVariable(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
