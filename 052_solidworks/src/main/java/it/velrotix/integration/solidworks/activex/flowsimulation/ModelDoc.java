/*
 * Wraps a model document COM object. It exposes the active configuration and a Rebuild call whose
 * five flags are passed straight through to COM, returning the boolean that Rebuild reports.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class ModelDoc extends ActiveXAdapter {

	public ModelDoc(Variant variant) {
		super(variant);
	}

	public ModelConfiguration activeConfiguration() {
		return new ModelConfiguration(getProperty("ActiveConfiguration"));
	}

	@SuppressWarnings("resource")
	public boolean rebuild(boolean resetComputationalDomain, boolean resetMesh,
			boolean skipDataBaseItemsIfProblemFound,
			boolean addMissingItems2Database,
			boolean addOrReloadChangedDatabaseItem) throws Exception {
		Variant variant = callMethod("Rebuild", resetComputationalDomain,
				resetMesh, skipDataBaseItemsIfProblemFound,
				addMissingItems2Database, addOrReloadChangedDatabaseItem);
		// The finally block releases the Variant even when getBoolean throws.
		try {
			return variant.getBoolean();
		} finally {
			variant.safeRelease();
		}
	}

}
