/*
 * Iterates parameters: a null Variant from Next is released and reported as null, and any other
 * value is returned as a Parameter.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.Variant;

public class EnumParameters extends AbstractEnum {

	protected EnumParameters(final Variant object) {
		super(object);
	}

	public Parameter next() throws Exception {
		final Variant result = _next();
		if (result.isNull()) {
			result.safeRelease();
			return null;
		}
		return new Parameter(result);
	}

}
