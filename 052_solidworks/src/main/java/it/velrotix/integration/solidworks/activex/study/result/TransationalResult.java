/*
 * Supplies translational displacement results to SimulationResultWriter. It reads per-node
 * displacements for a step, in the linear unit that matches the study's unit system. It also
 * provides the file name, the reshaping keys and the header labels. The results object is released
 * in finally, whatever the read does.
 */
package it.velrotix.integration.solidworks.activex.study.result;

import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWResults;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

public class TransationalResult implements SimulationResult{
	
	private static final String TRANSATIONAL_FILENAME = SolidWorksNodeManager.getString("simulation.result.file.transational");
	private static final String NODE_OR_ELEMENT_NUMBER_KEY = SolidWorksNodeManager.getString("simulation.result.transational.label.node");
	private static final String DISPLACEMENT_UX_KEY = SolidWorksNodeManager.getString("simulation.result.transational.label.ux");
	private static final String DISPLACEMENT_UY_KEY = SolidWorksNodeManager.getString("simulation.result.transational.label.uy");
	private static final String DISPLACEMENT_UZ_KEY = SolidWorksNodeManager.getString("simulation.result.transational.label.uz");
	private static final String DISPLACEMENT_URES_KEY = SolidWorksNodeManager.getString("simulation.result.transational.label.ures");
	
	/**
	 * Labels after index 0 must follow the column order of DISPLACEMENT_TRANSATIONAL_COMPONENTS,
	 * so the header lines up with the data columns.
	 */
	private final static String[] TRANSATIONAL_COMPONENTS_LABELS = {NODE_OR_ELEMENT_NUMBER_KEY, DISPLACEMENT_UX_KEY, DISPLACEMENT_UY_KEY, DISPLACEMENT_UZ_KEY, DISPLACEMENT_URES_KEY};


	@Override
	public double[] getComponentsValues(CWStudy study, int step) throws Exception {
		int [] status = new int[]{-1};
		CWResults resultObject = study.getResults();
		try {
			// The unit comes from indexing CWStudy.UNIT_SYSTEM_LINEAR with the study's unit
			// system, so that value must be a valid index.
			double[] result = resultObject.getTranslationalDisplacement(step, CWStudy.UNIT_SYSTEM_LINEAR[study.getUnitSystem()], status);
			study.checkExitCode(status[0]);
			return result;
		} finally {
			resultObject.safeRelease();
		}
	}

	@Override
	public String getFileNameFromComponentType() {
		return TRANSATIONAL_FILENAME;
	}

	/**
	 * These keys set how many values each node takes in the flat array.
	 */
	@Override
	public String[] getResultComponents() {
		return CWStudy.DISPLACEMENT_TRANSATIONAL_COMPONENTS;
	}

	@Override
	public String[] getResultComponentsLabels() {
		return TRANSATIONAL_COMPONENTS_LABELS;
	}
	
}
