/*
 * Wraps the loaded simulation add-in and yields the object returned by its CosmosWorks method.
 */
package it.velrotix.integration.solidworks.activex.CosmosWorks;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class CosmosWorksAddIn extends ActiveXAdapter{

	public CosmosWorksAddIn(Variant component) {
		super(component);
	}
		
	public CosmosWorks getCosmosWorks() throws Exception {
		return new CosmosWorks(callMethod("CosmosWorks", new Object[] {}));
	}

}
