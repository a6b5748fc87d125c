/*
 * A collection of analysis models that can compute every case of every model in one pass. It walks
 * each model, then that model's case collection, then each case in it.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.Variant;

public class AnalysisModels extends COMCollection {

	public AnalysisModels(Variant analysisModels) {
		super(analysisModels);
	}
	
	public void computeAllCases() throws Exception {

		int numModels = getCount();
		for (int i = 0; i < numModels; i++) {
			
			// COM item indexes start at 1, so the 0-based counter is shifted by one: with 3 models
			// the lookups use indexes 1, 2 and 3.
			AnalysisModel analysisModel = getAnalysisModel(i + 1);
			try {
				AnalysisCases analysisCases = analysisModel.getAnalysisCases();
				try {
					int numAnalysis = analysisCases.getCount();		
					for (int j = 0; j < numAnalysis; j++) {
						
						AnalysisCase analysisCase = analysisCases.getAnalysisCase(j + 1);
						try {
							analysisCase.compute();
						}
						finally {
							analysisCase.safeRelease();
						}
					}
				}
				finally {
					// The nested try/finally blocks release each case, its case collection and its
					// model even when compute throws. An exception therefore ends the loop without
					// leaving references held.
					analysisCases.safeRelease();
				}
			}
			finally {
				analysisModel.safeRelease();
			}
		}		
	}
	
	public AnalysisModel getAnalysisModel(int index) throws Exception {
		return new AnalysisModel(getItem(index));
	}
}
