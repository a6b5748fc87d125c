/*
 * Holds one goal's calculation result and reads its name and last calculated value by method
 * calls. Each returned Variant is released in finally after its value is extracted.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class FDAGoalCalculationResults extends ActiveXAdapter {

	protected FDAGoalCalculationResults(final Variant object) {
		super(object);
	}

	public String getGoalName() throws Exception {

		Variant result = callMethod("GetGoalName", new Object[0]);
		try {
			return result.getString();
		} finally {
			result.safeRelease();
		}
	}

	public double getLastCalculatedValue() throws Exception {

		Variant result = callMethod("GetLastCalculatedValue",
				new Object[0]);
		try {
			return result.getDouble();
		} finally {
			result.safeRelease();
		}
	}

}
