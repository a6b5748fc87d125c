/*
 * A collection of analysis cases. Each indexed "Item" lookup is wrapped as an AnalysisCase, which
 * the caller releases, as computeAllCases does.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.Variant;

public class AnalysisCases extends COMCollection {

	public AnalysisCases(Variant analysisCases) {
		super(analysisCases);
	}
	
	public AnalysisCase getAnalysisCase(int index) throws Exception {
		return new AnalysisCase(getItem(index));
	}
}
