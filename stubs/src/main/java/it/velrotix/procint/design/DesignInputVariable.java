package it.velrotix.procint.design;

/** Host stand-in: DesignInputVariable, a design input: its name, bounds and kinds. */
public class DesignInputVariable extends DesignVariable
{
	private String name;
	private double lowerBound;
	private double upperBound;
	private double value = Double.NaN;
	private int base;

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

	/** @return the default value: the one set, else the middle of the bounds */
	@Override
	public double getValue()
	{
		return Double.isNaN(value) ? (lowerBound + upperBound) / 2 : value;
	}

	@Override
	public void setValue(double value)
	{
		this.value = value;
	}

	public void setLowerBound(double lowerBound)
	{
		this.lowerBound = lowerBound;
	}

	public void setUpperBound(double upperBound)
	{
		this.upperBound = upperBound;
	}

	public void setBase(int base)
	{
		this.base = base;
	}

	/** @return how the input takes its value */
	public Kind getKind()
	{
		return getType();
	}

	/** @return the expression of an expression input: none here */
	public String getExpStr()
	{
		return "";
	}

	/** @return the base (number of levels) of a discrete input: 0, a continuous one */
	public int getBase()
	{
		return base;
	}

	public double getTolerance()
	{
		return 0;
	}

	/** @return the step between the levels of a discrete input: its bounds over base - 1; 0, a continuous one */
	public double getStep()
	{
		return base > 1 ? (upperBound - lowerBound) / (base - 1) : 0;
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
