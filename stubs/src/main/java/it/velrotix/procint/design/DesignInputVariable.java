package it.velrotix.procint.design;

/** Host stand-in: DesignInputVariable, a design input: its name, bounds and kinds. */
public class DesignInputVariable
{
	private String name;
	private double lowerBound;
	private double upperBound;

	public DesignInputVariable()
	{
	}

	public DesignInputVariable(String name, double lowerBound, double upperBound)
	{
		this.name = name;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public String getName()
	{
		return name;
	}

	public double getLowerBound()
	{
		return lowerBound;
	}

	public double getUpperBound()
	{
		return upperBound;
	}

	/** @return how the input takes its value: always a variable here */
	public Kind getType()
	{
		return Kind.VARIABLE;
	}

	/** @return the name of the kind, as written in a model */
	public String encodeType(Kind type)
	{
		return type.getLabel();
	}

	/** @return the default value: the middle of the bounds */
	public double getValue()
	{
		return (lowerBound + upperBound) / 2;
	}

	/** @return the expression of an expression input: none here */
	public String getExpStr()
	{
		return "";
	}

	/** @return the base (number of levels) of a discrete input: 0, a continuous one */
	public int getBase()
	{
		return 0;
	}

	public double getTolerance()
	{
		return 0;
	}

	/** How an input takes its value. */
	public enum Kind
	{
		VARIABLE, CONSTANT, EXPRESSION;

		/** @return the name shown for the kind: Variable, Constant or Expression */
		public String getLabel()
		{
			return name().charAt(0) + name().substring(1).toLowerCase();
		}
	}
}
