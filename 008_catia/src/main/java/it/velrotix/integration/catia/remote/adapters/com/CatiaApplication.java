/*
 * Wraps the application object. It quits the session, sets the visibility, interactivity and
 * file-alert flags, and hands out documents, windows, the system service and the system
 * configuration as new adapters. getViewer walks from the windows collection to the first window
 * and then to its viewers to reach the first viewer. The intermediate wrappers are released on the
 * way.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class CatiaApplication extends ActiveXAdapter {

	protected CatiaApplication(Variant variant) {
		super(variant);
	}
    
	public void quit() throws Exception {
    	
        Variant variant = null;
        try {
        	variant = callMethod("Quit");
        }
        finally {
            if (variant != null) variant.safeRelease();
        }
    }
    
    public Documents getDocuments() throws Exception {
    	return new Documents(callMethod("Documents"));
    }
    
    public void isVisible() throws Exception {
    	getBooleanProperty("Visible");
    }

    public void setVisible(boolean visible) throws Exception {
    	putBooleanProperty("Visible", visible);
    }
    
    public void setInteractive(boolean interactive) throws Exception {
    	putBooleanProperty("Interactive", interactive);
    }
    
    public void setDisplayFileAlerts(boolean displayFileAlerts) throws Exception {
    	putBooleanProperty("DisplayFileAlerts", displayFileAlerts);
    }
    
    public Windows getWindows() throws Exception {
    	return new Windows(getProperty("Windows"));
    }
    
    public SystemService getSystemService() throws Exception {
    	return new SystemService(getProperty("SystemService"));
    }
    
    public SystemConfiguration getSystemConfiguration() throws Exception {
    	Variant variant = null;
    	try {
    		// SystemConfiguration takes a Dispatch rather than a Variant. The property value is
    		// therefore converted with toDispatch before the variant is released in the finally
    		// block.
    		variant = getProperty("SystemConfiguration");
    		return new SystemConfiguration(variant.toDispatch());
    	}
    	finally {
    		if (variant != null) variant.safeRelease();
    	}
    }
    
    /**
     * Any failure along the chain propagates after the finally block releases whatever wrappers
     * were obtained so far. The null checks skip wrappers that were never created.
     */
    public Viewer getViewer() throws Exception {
    	
    	Windows windows = null;
    	Window window = null;
        Viewers viewers = null;
        
        try {
        	windows = getWindows();
        	window = windows.getWindow(1);
        	viewers = window.getViewers();
        	// The viewer itself is not released here and passes to the caller. Only windows,
        	// window and viewers are released.
        	return viewers.getViewer(1);
        }
        finally {
            if (windows != null) windows.safeRelease();
            if (window != null) window.safeRelease();
            if (viewers != null) viewers.safeRelease();
        }
    }
}
