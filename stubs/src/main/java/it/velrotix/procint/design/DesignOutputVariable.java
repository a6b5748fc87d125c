package it.velrotix.procint.design;

/** Host stand-in: DesignOutputVariable, a design output: its name, the value a new column of it takes, and its format. */
public class DesignOutputVariable extends DesignVariable
{
	public static final String DEFAULT_FORMAT = "%g";

	private final String name;
	private final double defaultValue;
	private final String format;

	public DesignOutputVariable(String name, double defaultValue, String format)
	{
		this.name = name;
		this.defaultValue = defaultValue;
		this.format = format;
	}

	public String getName()
	{
		return name;
	}

	public double getDefaultValue()
	{
		return defaultValue;
	}

	public String getFormat()
	{
		return format;
	}
}
