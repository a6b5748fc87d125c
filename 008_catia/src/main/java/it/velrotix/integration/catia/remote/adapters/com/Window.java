/*
 * A window adapter. Its viewers come from the "Viewers" property and are wrapped in a new Viewers
 * collection.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class Window extends ActiveXAdapter {
        
    public Window(Variant item) {
        super(item);
    }
    
    public Viewers getViewers() throws Exception {
    	return new Viewers(getProperty("Viewers"));
    }
}
