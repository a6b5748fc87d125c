/*
 * Wraps a model configuration COM object and gives access to its fluid dynamic analysis project,
 * which FlowSimulationObject uses for features, goals, results and solving.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class ModelConfiguration extends ActiveXAdapter {

	/**
	 * Parameter variant: the IConfiguration COM object
	 */
	public ModelConfiguration(Variant variant) {
		super(variant);
	}

	public FDAProject getFluidDynamicAnalysisProject() throws Exception {
		return new FDAProject(callMethod("GetFluidDynamicAnalysisProject"));
	}

}
