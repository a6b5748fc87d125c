/*
 * Walks goal results one at a time: next wraps each item as FDAGoalCalculationResults and returns
 * null once the remote enumerator yields a null Variant.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.Variant;

public class EnumFDAGoalsCalculationResults extends AbstractEnum {

	protected EnumFDAGoalsCalculationResults(final Variant object) {
		super(object);
	}

	public FDAGoalCalculationResults next() throws Exception {
		final Variant result = _next();
		if (result.isNull()) {
			result.safeRelease();
			return null;
		}
		return new FDAGoalCalculationResults(result);
	}

}
