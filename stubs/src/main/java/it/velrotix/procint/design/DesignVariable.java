package it.velrotix.procint.design;

/** Host stand-in: DesignVariable, a variable of a design model: its name and value. */
public class DesignVariable
{
	private String name;
	private double value = Double.NaN;

	public DesignVariable()
	{
	}

	public DesignVariable(String name)
	{
		this.name = name;
	}

	/** @return the name of the variable holding the mean of the variable of that name */
	public static String getMeanName(String name)
	{
		return name + "_mean";
	}

	public String getName()
	{
		return name;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}
}
