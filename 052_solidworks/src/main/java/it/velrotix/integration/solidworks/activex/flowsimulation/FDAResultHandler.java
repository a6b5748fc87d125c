/*
 * Handle for loaded results: getGoalsCalculationResults2 wraps the remote goal results so that
 * their enumerator can be requested next.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class FDAResultHandler extends ActiveXAdapter {

	public FDAResultHandler(final Variant object) {
		super(object);
	}

	public FDAGoalsCalculationResults getGoalsCalculationResults2()
			throws Exception {

		return new FDAGoalsCalculationResults(callMethod(
				"GetGoalsCalculationResults2", new Object[0]));
	}

}
