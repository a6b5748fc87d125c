/*
 * Wraps a single analysis model. Its case collection comes from the "AnalysisCases" call and is
 * wrapped in a new AnalysisCases adapter.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class AnalysisModel extends ActiveXAdapter {

	protected AnalysisModel(Variant variant) {
		super(variant);
	}
	
	public AnalysisCases getAnalysisCases() throws Exception {
		return new AnalysisCases(callMethod("AnalysisCases"));
	}
}
