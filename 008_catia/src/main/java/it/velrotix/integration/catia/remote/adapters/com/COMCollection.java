/*
 * Base class for COM collection adapters. It reads "Count" and looks items up through "Item" by
 * name or by index, returning raw values that subclasses wrap in typed adapters.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class COMCollection extends ActiveXAdapter {

	protected COMCollection(Variant variant) {
		super(variant);
	}
	
	public int getCount() throws Exception {
    	
        Variant variant = null;
        try {
        	variant = callMethod("Count");
        	// The int is copied out of the variant before the finally block releases it.
        	return variant.getInt();
        }
        finally {
            if (variant != null) variant.safeRelease();
        }
    }
    
    public Variant getItem(String name) throws Exception {
    	return callMethod("Item", name);
    }
    
    /**
     * The index is passed through unchanged. Callers in this package use 1-based indexes running
     * up to getCount().
     */
    public Variant getItem(int index) throws Exception {
    	return callMethod("Item", index);
    }
}
