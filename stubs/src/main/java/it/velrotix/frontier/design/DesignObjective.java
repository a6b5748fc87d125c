package it.velrotix.frontier.design;

/**
 * Host stand-in: DesignObjective, an objective of a design model: its name, expression and type. The stand-in's
 * models (see Goals) hold none; the type is encoded as its number.
 */
public class DesignObjective
{
	private final String name;
	private final String expression;
	private final int type;


	public DesignObjective(String name, String expression, int type)
	{
		this.name = name;
		this.expression = expression;
		this.type = type;

	}

	public String getName()
	{
		return name;
	}

	public String getExpStr()
	{
		return expression;
	}

	public int getType()
	{
		return type;
	}

	public String encodeType(int type)
	{
		return String.valueOf(type);
	}

	private final java.util.List<String> targets = new java.util.ArrayList<String>();

	/** @return the objective's targets: none here */
	public java.util.List<String> getTargets()
	{
		return targets;
	}
}
