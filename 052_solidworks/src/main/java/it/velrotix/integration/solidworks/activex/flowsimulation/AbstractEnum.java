/*
 * Shared base for remote enumerators: reset restarts the sequence, and _next returns the next raw
 * Variant, which subclasses wrap or release.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public abstract class AbstractEnum extends ActiveXAdapter {

	protected AbstractEnum(final Variant object) {
		super(object);
	}

	public void reset() throws Exception {
		callMethod("Reset", new Object[0]).safeRelease();
	}

	protected Variant _next() throws Exception {
		return callMethod("Next", new Object[0]);
	}

}
