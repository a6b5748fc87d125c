package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class Parameter extends ActiveXAdapter {

	/**
	 * Represents an IParam SolidWorks COM object
	 * 
	 */
	protected Parameter(Variant variant) {
		super(variant);
	}

	/**
	 * get the type of the parameter
	 */
	public int type() throws Exception {
		return getIntProperty("Type");
	}

	/**
	 * set the value of the parameter
	 */
	public int setValue(double value) throws Exception {
		Variant variant = callMethod("SetValue", value);
		try {
			return variant.getInt();
		} finally {
			variant.safeRelease();
		}
	}

}
