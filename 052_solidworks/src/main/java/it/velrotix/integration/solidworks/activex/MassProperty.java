/*
 * Wraps a COM mass property object and fetches inertia data as SafeArray values. Each method calls
 * one COM member, converts the resulting Variant to a SafeArray and releases the Variant in
 * finally. The three axis methods differ only in the index 0, 1 or 2 passed to
 * PrincipleAxesOfInertia, matched to X, Y and Z by their names.
 */
package it.velrotix.integration.solidworks.activex;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;

public class MassProperty extends ActiveXAdapter {

    /**
     * Passed as the sole argument of GetMomentOfInertia; held per instance but never changed.
     */
    private final int swMassPropertyMomentAboutCoordSys = 1;

    public MassProperty(Variant variant) {
	super(variant);
    }

    public SafeArray getMomentOfInertia() throws Exception {
	Variant variant = callMethod("GetMomentOfInertia", new Object[]{new Integer(swMassPropertyMomentAboutCoordSys)});
	try {
	    return variant.toSafeArray();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }

    public SafeArray principleMomentsOfInertia() throws Exception {
	// Takes no arguments, so an empty argument array is passed.
	Variant variant = callMethod("PrincipleMomentsOfInertia", new Object[]{});
	try {
	    return variant.toSafeArray();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }

    public SafeArray principleAxesOfInertiaX() throws Exception {
	Variant variant = callMethod("PrincipleAxesOfInertia", new Object[]{0});
	try {
	    return variant.toSafeArray();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }

    public SafeArray principleAxesOfInertiaY() throws Exception {
	Variant variant = callMethod("PrincipleAxesOfInertia", new Object[]{1});
	try {
	    return variant.toSafeArray();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }

    public SafeArray principleAxesOfInertiaZ() throws Exception {
	Variant variant = callMethod("PrincipleAxesOfInertia", new Object[]{2});
	try {
	    return variant.toSafeArray();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }

}
