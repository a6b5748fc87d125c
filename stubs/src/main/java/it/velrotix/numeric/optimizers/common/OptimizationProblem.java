package it.velrotix.numeric.optimizers.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Host stand-in: OptimizationProblem of the optimisation engine; its variables, constraints and objectives kept in lists. */
public class OptimizationProblem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A named item of the problem (output variable, objective). */
	public static class Variable implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String name;
		public Variable(String name) { this.name = name; }
		public String getName() { return name; }
	}

	/** An input variable with its bounds, base and current value. */
	public static class InputVariable extends Variable {
		private static final long serialVersionUID = 1L;
		private final double lowerBound, upperBound, value;
		private final int base;
		public InputVariable(String name, double lowerBound, double upperBound, int base, double value) {
			super(name); this.lowerBound = lowerBound; this.upperBound = upperBound; this.base = base; this.value = value;
		}
		public double getLowerBound() { return lowerBound; }
		public double getUpperBound() { return upperBound; }
		public int getBase() { return base; }
		public double getValue() { return value; }
	}

	/** A constraint: type 0 is an equality, any other type an inequality. */
	public static class Constraint extends Variable {
		private static final long serialVersionUID = 1L;
		private final int type;
		private final double tolerance;
		public Constraint(String name, int type, double tolerance) { super(name); this.type = type; this.tolerance = tolerance; }
		public int getType() { return type; }
		public double getTolerance() { return tolerance; }
	}

	public final List<InputVariable> inputVars = new ArrayList<>();
	public final List<Variable> outputVars = new ArrayList<>();
	public final List<Constraint> constraints = new ArrayList<>();
	public final List<Variable> objectives = new ArrayList<>();

	public int getInputVarsCount() { return inputVars.size(); }
	public InputVariable getInputVarAt(int i) { return inputVars.get(i); }
	public int getOutputVarsCount() { return outputVars.size(); }
	public Variable getOutputVarAt(int i) { return outputVars.get(i); }
	public int getConstraintsCount() { return constraints.size(); }
	public Constraint getConstraintAt(int i) { return constraints.get(i); }
	public int getObjectivesCount() { return objectives.size(); }
	public Variable getObjectiveAt(int i) { return objectives.get(i); }
}
