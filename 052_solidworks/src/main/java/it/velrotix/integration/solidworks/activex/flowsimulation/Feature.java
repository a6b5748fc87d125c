/*
 * Wraps one feature, exposing its name, its type and a lookup of a named interface; enumParameters
 * goes through the IParametrizedFeature interface.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class Feature extends ActiveXAdapter {

	protected Feature(final Variant object) {
		super(object);
	}

	public String name() {
		return getStringProperty("Name");
	}

	public int type() throws Exception {
		return getIntProperty("Type");
	}

	public ParametrizedFeature getInterface(final String interfaceName)
			throws Exception {

		return new ParametrizedFeature(callMethod("GetInterface",
				new Object[] { interfaceName }));
	}

	public EnumParameters enumParameters() throws Exception {
		ParametrizedFeature pf = getInterface("IParametrizedFeature");
		// The temporary interface wrapper is released in finally whether or not its enumParameters
		// call succeeds; only the enumerator reaches the caller.
		try {
			return pf.enumParameters();
		} finally {
			pf.safeRelease();
		}
	}

}
