/*
 * The root of an analysis document. It exposes the documents it links to and its analysis models,
 * each wrapped in a new collection adapter.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.Variant;

public class CATAnalysis extends CATItem {

	public CATAnalysis(Variant analysis) {
		super(analysis);
	}

	public LinkedDocuments getLinkedDocuments() throws Exception {
		return new LinkedDocuments(callMethod("LinkedDocuments"));
	}
	
	public AnalysisModels getAnalysisModels() throws Exception {
		return new AnalysisModels(callMethod("AnalysisModels"));
	}
}
