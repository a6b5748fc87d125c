package it.velrotix.frontier.design;

/**
 * Host stand-in: DesignConstraint, a constraint of a design model: its name, expression and type, limit and tolerance. The
 * models (see Goals) hold none; the type is encoded as its number.
 */
public class DesignConstraint
{
	private final String name;
	private final String expression;
	private final int type;
	private double limit;
	private double tolerance;

	public DesignConstraint(String name, String expression, int type, double limit, double tolerance)
	{
		this.name = name;
		this.expression = expression;
		this.type = type;
		this.limit = limit;
		this.tolerance = tolerance;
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

	public double getLimit()
	{
		return limit;
	}

	public double getTolerance()
	{
		return tolerance;
	}

	public void setLimit(double limit)
	{
		this.limit = limit;
	}

	public void setTolerance(double tolerance)
	{
		this.tolerance = tolerance;
	}
}
