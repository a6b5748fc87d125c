/*
 * Base adapter for items that carry a "Parameters" collection. CATPart and CATAnalysis extend it
 * and inherit getParameters.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class CATItem extends ActiveXAdapter {

	protected CATItem(Variant variant) {
		super(variant);
	}
	
	public Parameters getParameters() throws Exception {
		return new Parameters(callMethod("Parameters"));
	}
}
