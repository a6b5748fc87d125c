package it.velrotix.frontier.design;

/**
 * Host stand-in: FrontierDesign, one design of a design database: its id, category and variable values, and whether it
 * was an error design (its category named "Error" in a CSV file).
 */
public class FrontierDesign
{
	private final int id;
	private final int category;
	private final double[] inputValues;
	private double[] outputValues;
	private boolean formerlyError;
	/** The model of the database that holds the design, which names its variables. */
	Goals goals;

	/**
	 * @param category the index of the design's category in its database
	 */
	public FrontierDesign(int id, int category, double[] inputValues, double[] outputValues)
	{
		this.id = id;
		this.category = category;
		this.inputValues = inputValues;
		this.outputValues = outputValues;
	}

	public int getId()
	{
		return id;
	}

	public int getCategory()
	{
		return category;
	}

	public int getInputVarsCount()
	{
		return inputValues.length;
	}

	public int getOutputVarsCount()
	{
		return outputValues.length;
	}

	public double[] getInputVarValues()
	{
		return inputValues;
	}

	public double[] getOutputVarValues()
	{
		return outputValues;
	}

	public boolean isFormerlyError()
	{
		return formerlyError;
	}

	public void setFormerlyError(boolean formerlyError)
	{
		this.formerlyError = formerlyError;
	}

	/** Sets the value of the output variable of that name. */
	public void setOutputVarValue(String name, double value)
	{
		outputValues[goals.getAbsoluteIndexOf(name) - inputValues.length] = value;
	}

	/** Adds the value of a new output variable, last. */
	void addOutputValue(double value)
	{
		outputValues = java.util.Arrays.copyOf(outputValues, outputValues.length + 1);
		outputValues[outputValues.length - 1] = value;
	}

	/** @return the value at that absolute index: inputs first, then outputs */
	public double getAbsoluteDesignVarValueAt(int index)
	{
		return index < inputValues.length ? inputValues[index] : outputValues[index - inputValues.length];
	}
}
