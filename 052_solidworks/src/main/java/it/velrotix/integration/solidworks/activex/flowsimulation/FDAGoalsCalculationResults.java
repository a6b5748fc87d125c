/*
 * Collection of goal results: getGoalsEnum returns an EnumFDAGoalsCalculationResults whose next
 * calls yield the individual goals, one wrapper each.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class FDAGoalsCalculationResults extends ActiveXAdapter {

	public FDAGoalsCalculationResults(final Variant object) {
		super(object);
	}

	public EnumFDAGoalsCalculationResults getGoalsEnum()
			throws Exception {

		return new EnumFDAGoalsCalculationResults(callMethod(
				"GetGoalsEnum", new Object[0]));
	}

}
