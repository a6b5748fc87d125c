/*
 * Wraps a COM model document and exposes saving, rebuilding, mass properties, relations,
 * parameters and sub-objects. Each method calls a COM member by name. For results it unwraps
 * itself, it releases every Variant and SafeArray it created in a finally block. Methods returning
 * wrappers such as EquationManager, Parameter and ModelDocExtension hand the result Variant to the
 * new wrapper instead of releasing it.
 */
package it.velrotix.integration.solidworks.activex;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;

public class ModelDoc2 extends ActiveXAdapter {

    public static final int SW_SAVE_AS_OPTIONS_SILENT = 1;

    /**
     * Fails fast when the Variant is not attached to a COM object, so no instance exists around an
     * empty wrapper.
     */
    public ModelDoc2(Variant variant) throws Exception {
	super(variant);
	if (!isAttached()) {
	    throw new Exception("Cannot get ModelDoc2!");
	}
    }

    public EquationManager getEquationManager() throws Exception {
	return new EquationManager(callMethod("GetEquationMgr", new Object[]{}));
    }

    public int getUnit() throws Exception {
	return getIntProperty("LengthUnit");
    }

    /**
     * Converts the SafeArray of doubles into boxed values; for example {1.5, 2.0} becomes an
     * Object[] of two Doubles. Returns null when the call yields a null Variant. The status
     * Variant is passed as the argument and released with the rest.
     */
    public Object[] getMassProperties() throws Exception {
	Variant status = null;
	Variant variant = null;
	SafeArray sa = null;
	try {
	    status = newVariant(new Integer(0), true);
	    variant = callMethod("GetMassProperties2", new Object[]{status});
	    if (variant.isNull()) {
		return null;
	    }
	    sa = variant.toSafeArray();

	    final double[] massValues = sa.toDoubleArray();
	    final Object[] massVect = new Object[massValues.length];
	    for (int i = 0; i < massValues.length; i++) {
		massVect[i] = massValues[i];
	    }
	    return massVect;
	} finally {
	    if (status != null) {
		status.safeRelease();
	    }
	    if (variant != null) {
		variant.safeRelease();
	    }
	    if (sa != null) {
		sa.safeRelease();
	    }
	}
    }

    /**
     * Passes the file name and fixed integer options, with errors and warnings Variants
     * initialised to -1. Only the boolean result is returned; the error and warning values are
     * released unread.
     */
    public boolean saveAs(String file) throws Exception {
	Variant errors = null;
	Variant warnings = null;
	Variant variant = null;
	try {
	    errors = newVariant(Integer.valueOf(-1), true);
	    warnings = newVariant(Integer.valueOf(-1), true);
	    variant = callMethod("SaveAs4", new Object[]{file,
		0, 15, errors,
		warnings});
	    return variant.getBoolean();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	    if (errors != null) {
		errors.safeRelease();
	    }
	    if (warnings != null) {
		warnings.safeRelease();
	    }
	}
    }


    public int deleteAllRelations() throws Exception {
	Variant variant = callMethod("DeleteAllRelations", new Object[]{});
	try {
	    return variant.getInt();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }

    public int addRelation(String equation ) throws Exception {
	Variant variant = callMethod("AddRelation", new Object[]{equation});
	try {
	    return variant.getInt();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }

    /**
     * A null result is released here and null is returned; otherwise the new Parameter takes the
     * Variant.
     */
    public Parameter getParameter(String parameterName) throws Exception {
	Variant parameter = callMethod("Parameter", new Object[]{parameterName});
	if (parameter.isNull()) {
	    parameter.safeRelease();
	    return null;
	}
	return new Parameter(parameter);
    }


    /**
     * Like saveAs, reports only the boolean result; the errors and warnings Variants are released
     * unread.
     */
    public boolean save() throws Exception {
	Variant errors = null;
	Variant warnings = null;
	Variant variant = null;
	try {
	    errors = newVariant(Integer.valueOf(-1), true);
	    warnings = newVariant(Integer.valueOf(-1), true);
	    variant = callMethod("Save3", new Object[]{1, errors,
		warnings});
	    return variant.getBoolean();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	    if (errors != null) {
		errors.safeRelease();
	    }
	    if (warnings != null) {
		warnings.safeRelease();
	    }
	}

    }

    public boolean editRebuild3() throws Exception {
	Variant variant = callMethod("EditRebuild3", new Object[]{});
	try {
	    return variant.getBoolean();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }

    public boolean forceRebuild3() throws Exception {
	Variant variant = callMethod("ForceRebuild3", new Object[]{false});
	try {
	    return variant.getBoolean();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }

    public ModelDocExtension extension() throws Exception {
	return new ModelDocExtension(callMethod("Extension", new Object[]{}));
    }

    public String getPathName() throws Exception {
	Variant variant = callMethod("GetPathName", new Object[]{});
	try {
	    return variant.getString();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }
}
