/*
 * The parameter collection of an item. Each "Item" lookup, by name or by index, is wrapped as a
 * CatiaParameter.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.Variant;

public class Parameters extends COMCollection {

	public Parameters(Variant parameters) {
		super(parameters);
	}

	public CatiaParameter getParameter(String varName) throws Exception {
		return new CatiaParameter(getItem(varName));
	}
	
	public CatiaParameter getParameter(int index) throws Exception {
		return new CatiaParameter(getItem(index));
	}
}
