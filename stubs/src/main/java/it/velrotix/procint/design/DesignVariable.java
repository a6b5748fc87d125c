package it.velrotix.procint.design;

/** Host stand-in: DesignVariable, a variable of a design; only the naming of a variable's mean is used. */
public class DesignVariable
{
	/** @return the name of the variable holding the mean of the variable of that name */
	public static String getMeanName(String name)
	{
		return name + "_mean";
	}
}
