/*
 * Wraps a single analysis case and runs its "Compute" method. Any value the call returns is
 * released in the finally block, so no COM reference is left held.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class AnalysisCase extends ActiveXAdapter {

	protected AnalysisCase(Variant variant) {
		super(variant);
	}
	
	public void compute() throws Exception {
		
		Variant variant = null;
		try {
			variant = callMethod("Compute");
		}
		finally {
			if (variant != null) variant.safeRelease();
		}
	}
}
