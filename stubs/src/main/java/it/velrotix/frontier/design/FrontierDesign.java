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

	/** @return the value of the input of that name, NaN when the design has none */
	public double getInputVarValue(String name)
	{
		int index = goals == null ? -1 : goals.getInputVarIndex(name);
		return index < 0 ? Double.NaN : inputValues[index];
	}

	/** @return the value of the output of that name, NaN when the design has none */
	public double getOutputVarValue(String name)
	{
		int index = goals == null ? -1 : goals.getOutputVarIndex(name);
		return index < 0 ? Double.NaN : outputValues[index];
	}

	/** @return the values of the inputs name[0], name[1]... */
	public double[] getInputVectorValues(String name)
	{
		java.util.List<Double> values = new java.util.ArrayList<Double>();
		while (goals != null && goals.getInputVarIndex(name + "[" + values.size() + "]") >= 0)
		{
			values.add(getInputVarValue(name + "[" + values.size() + "]"));
		}
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/** @return the values of the outputs name[0], name[1]... */
	public double[] getOutputVectorValues(String name)
	{
		java.util.List<Double> values = new java.util.ArrayList<Double>();
		while (goals != null && goals.getOutputVarIndex(name + "[" + values.size() + "]") >= 0)
		{
			values.add(getOutputVarValue(name + "[" + values.size() + "]"));
		}
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/** @return the value of the objective of that name: that of the output variable its expression names */
	public double getObjectiveValue(String name)
	{
		for (DesignObjective objective : goals == null ? new java.util.ArrayList<DesignObjective>() : goals.getObjectives())
		{
			if (objective.getName().equals(name))
			{
				return getOutputVarValue(objective.getExpStr());
			}
		}
		return Double.NaN;
	}

	/** @return the value of the constraint of that name: that of the output variable its expression names */
	public double getConstraintValue(String name)
	{
		DesignConstraint constraint = goals == null ? null : goals.getConstraint(name);
		return constraint == null ? Double.NaN : getOutputVarValue(constraint.getExpStr());
	}
}
