/*
 * Supplies strain results to SimulationResultWriter. It reads the per-node values for a step from
 * the study's results object. It also provides the output file name, the CWStudy.STRAIN_COMPONENTS
 * keys that drive reshaping of the flat array, and the column labels. The label array starts with
 * a node/element label, which the writer skips because the node column comes from the mesh
 * coordinates.
 */
package it.velrotix.integration.solidworks.activex.study.result;

import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWResults;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

public class StrainResult implements SimulationResult{
	private static final String STRAIN_FILENAME = SolidWorksNodeManager.getString("simulation.result.file.strain");
	private static final String NODE_OR_ELEMENT_NUMBER_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.node");
	private static final String STRAIN_EPSX_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.epsx");
	private static final String STRAIN_EPSY_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.epsy");
	private static final String STRAIN_EPSZ_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.epsz");
	private static final String STRAIN_GMXY_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.gmxy");
	private static final String STRAIN_GMXZ_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.gmxz");
	private static final String STRAIN_GMYZ_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.gmyz");
	private static final String STRAIN_ESTRN_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.estrn");
	private static final String STRAIN_SEDENS_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.sedens");
	private static final String STRAIN_ENERGY_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.energy");
	private static final String STRAIN_E1_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.e1");
	private static final String STRAIN_E2_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.e2");
	private static final String STRAIN_E3_LABEL = SolidWorksNodeManager.getString("simulation.result.strain.label.e3");
	
	/**
	 * Labels after index 0 must follow the column order of STRAIN_COMPONENTS, because the writer
	 * pairs header cells with matrix columns by position.
	 */
	private final static String[] COMPONENTS_LABELS = {NODE_OR_ELEMENT_NUMBER_LABEL, STRAIN_EPSX_LABEL, STRAIN_EPSY_LABEL, STRAIN_EPSZ_LABEL, STRAIN_GMXY_LABEL, STRAIN_GMXZ_LABEL, STRAIN_GMYZ_LABEL, STRAIN_ESTRN_LABEL, STRAIN_SEDENS_LABEL, STRAIN_ENERGY_LABEL, STRAIN_E1_LABEL, STRAIN_E2_LABEL, STRAIN_E3_LABEL};

	@Override
	public double[] getComponentsValues(CWStudy study, int step) throws Exception {
		// The status starts at -1 and is later handed to study.checkExitCode.
		int [] status = new int[]{-1};
		CWResults resultObject = study.getResults();
		double[] result = resultObject.getStrain(0, step, status);
		// The results object is released before the status check, so it is already freed if that
		// check throws.
		resultObject.safeRelease();
		study.checkExitCode(status[0]);
		return result;
	}

	@Override
	public String getFileNameFromComponentType(){
		return STRAIN_FILENAME;
	}

	/**
	 * These keys fix how many values each node takes in the flat array.
	 */
	@Override
	public String[] getResultComponents() {
		return CWStudy.STRAIN_COMPONENTS;
	}

	@Override
	public String[] getResultComponentsLabels() {
		return COMPONENTS_LABELS;
	}

}
