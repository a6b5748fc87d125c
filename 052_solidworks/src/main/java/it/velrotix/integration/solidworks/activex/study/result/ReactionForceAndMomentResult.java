/*
 * Supplies reaction forces and moments as one SimulationResult kind. Per-step values come from the
 * study's results object, in the force unit matching the study's unit system. The file name and
 * column labels are localized strings loaded once when the class initializes.
 */
package it.velrotix.integration.solidworks.activex.study.result;

import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWResults;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

public class ReactionForceAndMomentResult implements SimulationResult {

	private static final String REACTION_FILENAME=SolidWorksNodeManager.getString("simulation.result.file.reaction");

	private static final String NODE_OR_ELEMENT_NUMBER_LABEL = SolidWorksNodeManager.getString("simulation.result.reaction.label.node");

	private static final String DISPLACEMENT_RFX_LABEL = SolidWorksNodeManager.getString("simulation.result.reaction.label.rfx");

	private static final String DISPLACEMENT_RFY_LABEL = SolidWorksNodeManager.getString("simulation.result.reaction.label.rfy");

	private static final String DISPLACEMENT_RFZ_LABEL = SolidWorksNodeManager.getString("simulation.result.reaction.label.rfz");

	private static final String DISPLACEMENT_RFRES_LABEL = SolidWorksNodeManager.getString("simulation.result.reaction.label.rfres");
	private static final String DISPLACEMENT_RMX_LABEL = SolidWorksNodeManager.getString("simulation.result.reaction.label.rmx");
	private static final String DISPLACEMENT_RMY_LABEL = SolidWorksNodeManager.getString("simulation.result.reaction.label.rmy");
	private static final String DISPLACEMENT_RMZ_LABEL = SolidWorksNodeManager.getString("simulation.result.reaction.label.rmz");
	private static final String DISPLACEMENT_RMRES_LABEL = SolidWorksNodeManager.getString("simulation.result.reaction.label.rmres");
	/**
	 * Nine labels: the node or element number column first, then force X, Y, Z and resultant, then
	 * moment X, Y, Z and resultant.
	 */
	private static final String[] REACTION_LABELS={
			NODE_OR_ELEMENT_NUMBER_LABEL,
			DISPLACEMENT_RFX_LABEL,
			DISPLACEMENT_RFY_LABEL,
			DISPLACEMENT_RFZ_LABEL,
			DISPLACEMENT_RFRES_LABEL,
			DISPLACEMENT_RMX_LABEL,
			DISPLACEMENT_RMY_LABEL,
			DISPLACEMENT_RMZ_LABEL,
			DISPLACEMENT_RMRES_LABEL,
	                                           };

	@Override
	public double[] getComponentsValues(CWStudy cwStudy, int step)
			throws Exception {
		// One-element array used as an out parameter for the call's status code, preset to -1.
		int[] status={-1};
		CWResults cwSimulationResult=cwStudy.getResults();
		try{
			// getUnitSystem() selects the entry of UNIT_SYSTEM_FORCE, so it must be a valid index
			// into that array.
			double[] values=cwSimulationResult.getReactionForcesAndMoments(step,CWStudy.UNIT_SYSTEM_FORCE[cwStudy.getUnitSystem()],status);
			cwSimulationResult.safeRelease();
			// Values reach the caller only if this status check returns normally.
			cwStudy.checkExitCode(status[0]);
			return values;
		}finally{
			// Releases the handle even when the call or the check throws; a new results object is
			// obtained from the study on each call.
			cwSimulationResult.safeRelease();
		}
	}

	@Override
	public String getFileNameFromComponentType() {
		return REACTION_FILENAME;
	}

	@Override
	public String[] getResultComponents() {
		// Returns the array defined on CWStudy without copying, just as REACTION_LABELS is
		// returned below.
		return CWStudy.DISPLACEMENT_REACTION_FORCEANDMOMENT_COMPONENTS;
	}

	@Override
	public String[] getResultComponentsLabels() {
		return REACTION_LABELS;
	}
}
