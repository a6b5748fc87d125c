/*
 * Supplies stress results to SimulationResultWriter. It reads per-node stress for a step from the
 * study's results object, in the force unit that matches the study's unit system. It also provides
 * the output file name, the CWStudy.STRESS_COMPONENTS keys used to reshape the flat array, and the
 * header labels. The first label names the node/element column, which the writer skips because
 * node numbers come from the mesh coordinates.
 */
package it.velrotix.integration.solidworks.activex.study.result;

import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWResults;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

public class StressResult implements SimulationResult {

	private static final String STRESS_FILENAME = SolidWorksNodeManager.getString("simulation.result.file.stress");
	private static final String NODE_OR_ELEMENT_NUMBER_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.node");
	private static final String STRESS_SX_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.sx");
	private static final String STRESS_SY_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.sy");
	private static final String STRESS_SZ_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.sz");
	private static final String STRESS_TXY_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.txy");
	private static final String STRESS_TXZ_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.txz");
	private static final String STRESS_TYZ_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.tyz");
	private static final String STRESS_P1_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.p1");
	private static final String STRESS_P2_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.p2");
	private static final String STRESS_P3_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.p3");
	private static final String STRESS_VON_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.vonmises");
	private static final String STRESS_INT_LABEL = SolidWorksNodeManager.getString("simulation.result.stress.label.int");
	
	/**
	 * Labels after index 0 must follow the column order of STRESS_COMPONENTS, since header cells
	 * and matrix columns are paired by position.
	 */
	private final static String[] STRESS_COMPONENTS_LABELS = {NODE_OR_ELEMENT_NUMBER_LABEL, STRESS_SX_LABEL, STRESS_SY_LABEL, STRESS_SZ_LABEL, STRESS_TXY_LABEL, STRESS_TXZ_LABEL, STRESS_TYZ_LABEL, STRESS_P1_LABEL, STRESS_P2_LABEL, STRESS_P3_LABEL, STRESS_VON_LABEL, STRESS_INT_LABEL};
	@Override
	public double[] getComponentsValues(CWStudy study, int step) throws Exception {
		// The status starts at -1 and is passed to study.checkExitCode after the read.
		int [] status = new int[]{-1};
		CWResults resultObject = study.getResults();
		// The unit comes from indexing CWStudy.UNIT_SYSTEM_FORCE with the study's unit system, so
		// that value must be a valid index into the array.
		double[] result = resultObject.getStress(0, step, CWStudy.UNIT_SYSTEM_FORCE[study.getUnitSystem()], status);
		study.checkExitCode(status[0]);
		return result;
	}

	@Override
	public String getFileNameFromComponentType(){
		return STRESS_FILENAME;
	}

	/**
	 * The length of this array sets how many consecutive values belong to each node, and it is the
	 * progress weight of one written file.
	 */
	@Override
	public String[] getResultComponents() {
		return CWStudy.STRESS_COMPONENTS;
	}

	@Override
	public String[] getResultComponentsLabels() {
		return STRESS_COMPONENTS_LABELS;
	}

}
