package it.velrotix.frontier.design;

/** Host stand-in: FrontierDesign, one design of a design database: its id, category and variable values. */
public class FrontierDesign
{
	private final int id;
	private final int category;
	private final double[] inputValues;
	private final double[] outputValues;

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

	/** @return the value at that absolute index: inputs first, then outputs */
	public double getAbsoluteDesignVarValueAt(int index)
	{
		return index < inputValues.length ? inputValues[index] : outputValues[index - inputValues.length];
	}
}
