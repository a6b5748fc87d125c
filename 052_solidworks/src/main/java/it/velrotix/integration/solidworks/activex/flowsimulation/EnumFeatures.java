/*
 * Iterates features: next returns a Feature for each item and null at the end, releasing the null
 * Variant first.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.Variant;

public class EnumFeatures extends AbstractEnum {

	public EnumFeatures(final Variant object) {
		super(object);
	}

	public Feature next() throws Exception {
		final Variant result = _next();
		if (result.isNull()) {
			result.safeRelease();
			return null;
		}
		return new Feature(result);
	}

}
