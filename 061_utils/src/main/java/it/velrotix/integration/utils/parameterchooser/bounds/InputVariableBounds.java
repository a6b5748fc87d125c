package it.velrotix.integration.utils.parameterchooser.bounds;

import it.velrotix.procint.workflow.InputNode;

/**
 * The bounds proposed for a workflow input node so that its range lies within the range the
 * introspected variable allows. Both bounds are NaN when the two ranges do not overlap.
 */
public class InputVariableBounds {

	private final InputNode inputNode;
	private final double lowerBound;
	private final double upperBound;

	/**
	 * @param inputNode the input node the bounds are proposed for
	 * @param lowerBound the proposed lower bound, NaN when the ranges do not overlap
	 * @param upperBound the proposed upper bound, NaN when the ranges do not overlap
	 */
	public InputVariableBounds(InputNode inputNode, Double lowerBound, Double upperBound) {
		this.inputNode = inputNode;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public InputNode getInputNode() {
		return inputNode;
	}

	public double getLowerBound() {
		return lowerBound;
	}

	public double getUpperBound() {
		return upperBound;
	}
}
