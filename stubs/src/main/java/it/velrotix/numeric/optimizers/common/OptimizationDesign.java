package it.velrotix.numeric.optimizers.common;

import java.io.Serializable;

/** Host stand-in: OptimizationDesign of the optimisation engine; one design's id, description and value vectors as set. */
public class OptimizationDesign implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int id;
	private final String description;
	private final double[] inputVariables, outputVariables, objectives, constraints;

	public OptimizationDesign(int id, String description, double[] inputVariables, double[] outputVariables,
			double[] objectives, double[] constraints) {
		this.id = id; this.description = description; this.inputVariables = inputVariables;
		this.outputVariables = outputVariables; this.objectives = objectives; this.constraints = constraints;
	}

	public int getId() { return id; }
	public String getDescription() { return description; }
	public double[] getInputVariables() { return inputVariables; }
	public double[] getOutputVariables() { return outputVariables; }
	public double[] getObjectives() { return objectives; }
	public double[] getConstraints() { return constraints; }
}
