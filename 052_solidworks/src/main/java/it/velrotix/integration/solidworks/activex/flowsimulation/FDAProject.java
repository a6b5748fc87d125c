/*
 * Wraps a project that can run the solver, list its features and load results. Loaded results lead
 * on through FDAResultHandler to the goal results.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class FDAProject extends ActiveXAdapter {

	public FDAProject(final Variant object) {
		super(object);
	}

	public FDAResultHandler loadResults(boolean loadOnlyGoalsInformation) throws Exception {

		Variant result = callMethod("LoadResults",
				new Object[] { loadOnlyGoalsInformation });
		// A null Variant from LoadResults is released and null is returned, so callers must check
		// before using the handler.
		if (result.isNull()) {
			result.safeRelease();
			return null;
		}

		return new FDAResultHandler(result);
	}

	public EnumFeatures enumFeatures() throws Exception {

		return new EnumFeatures(callMethod("EnumFeatures",
				new Object[0]));
	}
	
	public boolean solve(boolean buildMesh, boolean recalculate, boolean closeMonitor) throws Exception {

		Variant result = callMethod("Solve",
				new Object[] { buildMesh, recalculate, closeMonitor });
		
		try {
			return result.getBoolean();
		} finally {
			result.safeRelease();
		}
	}

}
