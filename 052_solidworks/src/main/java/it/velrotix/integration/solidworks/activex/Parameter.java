/*
 * Wraps a COM parameter object, rejecting null or unattached Variants at construction, and reads
 * or changes its read-only flag and name.
 */
package it.velrotix.integration.solidworks.activex;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class Parameter extends ActiveXAdapter {

    Parameter(Variant variant) throws Exception {
	super(variant);
	if (getVariant().isNull()) {
	    throw new NullPointerException();
	}
	if (!getDispatch().isAttached()) {
	    throw new Exception("Parameter object is not attached");
	}
    }

    public boolean getReadOnly() throws Exception {
	return getIntProperty("ReadOnly") == 1;
    }

    public void putReadOnly(boolean readOnly) throws Exception {
	putBooleanProperty("ReadOnly", readOnly);
    }

    public String getName() throws Exception {
	return getStringProperty("Name");
    }

    /**
     * Returns the read-only state after trying to clear it: false means the parameter is now
     * writable.
     */
    public boolean tryToSetReadOnlyToFalse() throws Exception {
	boolean isReadOnly = getReadOnly();
	if (isReadOnly) {
	    putReadOnly(false);
	    isReadOnly = getReadOnly();
	}
	return isReadOnly;
    }
}
