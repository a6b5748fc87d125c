/*
 * Wraps a parametrized feature COM object and offers only enumeration of its parameters, wrapped
 * in a new EnumParameters on each call.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class ParametrizedFeature extends ActiveXAdapter {

	/**
	 * Represents a ParametrizedFeature SolidWorks COM object
	 */
	protected ParametrizedFeature(Variant variant) {
		super(variant);
	}

	public EnumParameters enumParameters() throws Exception {
		return new EnumParameters(callMethod("EnumParameters"));
	}

}
