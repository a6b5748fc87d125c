/*
 * Wraps the simulation model document and hands out study managers that carry a caller-chosen unit
 * system.
 */
package it.velrotix.integration.solidworks.activex.CosmosWorks;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class CWModelDoc extends ActiveXAdapter{

	public CWModelDoc(Variant variant) {
		super(variant);
	}

	public CWStudyManager getStudyManager(int unitSystem) throws Exception {
		return new CWStudyManager(callMethod("StudyManager", new Object[] {}), unitSystem);
	}

}
