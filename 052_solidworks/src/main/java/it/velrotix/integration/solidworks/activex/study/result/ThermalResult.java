/*
 * Supplies thermal results to SimulationResultWriter. It reads per-node thermal values for a step,
 * in the unit that matches the study's unit system. It also provides the output file name, the
 * CWStudy.THERMAL_COMPONENTS keys used to reshape the flat array, and the header labels. The
 * results object is released in a finally block, so it is freed even when the read or the status
 * check throws.
 */
package it.velrotix.integration.solidworks.activex.study.result;

import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWResults;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

public class ThermalResult implements SimulationResult{

	private static final String THERMAL_FILENAME = SolidWorksNodeManager.getString("simulation.result.file.thermal");
	private static final String NODE_OR_ELEMENT_NUMBER_LABEL = SolidWorksNodeManager.getString("simulation.result.thermal.label.node");
	private static final String THERMAL_TEMP_LABEL = SolidWorksNodeManager.getString("simulation.result.thermal.label.temp");
	private static final String THERMAL_GRADX_LABEL = SolidWorksNodeManager.getString("simulation.result.thermal.label.gradx");
	private static final String THERMAL_GRADY_LABEL = SolidWorksNodeManager.getString("simulation.result.thermal.label.grady");
	private static final String THERMAL_GRADZ_LABEL = SolidWorksNodeManager.getString("simulation.result.thermal.label.gradz");
	private static final String THERMAL_GRADN_LABEL = SolidWorksNodeManager.getString("simulation.result.thermal.label.gradn");
	private static final String THERMAL_HFLUXX_LABEL = SolidWorksNodeManager.getString("simulation.result.thermal.label.hfluxx");
	private static final String THERMAL_HFLUXY_LABEL = SolidWorksNodeManager.getString("simulation.result.thermal.label.hfluxy");
	private static final String THERMAL_HFLUXZ_LABEL = SolidWorksNodeManager.getString("simulation.result.thermal.label.hfluxz");
	private static final String THERMAL_HFLUZN_LABEL = SolidWorksNodeManager.getString("simulation.result.thermal.label.hfluzn");
	
	/**
	 * Labels after index 0 must follow the column order of THERMAL_COMPONENTS, because the writer
	 * matches header cells to matrix columns by position.
	 */
	private final static String[] THERMAL_COMPONENTS_LABELS = {NODE_OR_ELEMENT_NUMBER_LABEL , THERMAL_TEMP_LABEL, THERMAL_GRADX_LABEL, THERMAL_GRADY_LABEL, THERMAL_GRADZ_LABEL, THERMAL_GRADN_LABEL, THERMAL_HFLUXX_LABEL, THERMAL_HFLUXY_LABEL, THERMAL_HFLUXZ_LABEL, THERMAL_HFLUZN_LABEL};

	@Override
	public double[] getComponentsValues(CWStudy study, int step) throws Exception {
		// The status starts at -1 and is checked through study.checkExitCode after the read.
		int [] status = new int[]{-1};
		CWResults resultObject = study.getResults();
		try {
			// The unit is picked by indexing CWStudy.UNIT_SYSTEM_THERMAL with the study's unit
			// system, so that value must be a valid index.
			double[] result = resultObject.getThermalValues(step, true, CWStudy.UNIT_SYSTEM_THERMAL[study.getUnitSystem()], status);
			study.checkExitCode(status[0]);
			return result;
		} finally {
			resultObject.safeRelease();
		}
	}

	@Override
	public String getFileNameFromComponentType(){
		return THERMAL_FILENAME;
	}

	/**
	 * The number of keys sets the values per node when the writer reshapes the array.
	 */
	@Override
	public String[] getResultComponents() {
		return CWStudy.THERMAL_COMPONENTS;
	}

	@Override
	public String[] getResultComponentsLabels() {
		return THERMAL_COMPONENTS_LABELS;
	}

}
