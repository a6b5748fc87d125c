/*
 * A viewer adapter. captureToFile asks the viewer to write its current image to a file, passing
 * the format code unchanged and the absolute output path. It then releases the returned value.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

import java.io.File;

public class Viewer extends ActiveXAdapter {
       
    public Viewer(Variant item) {
        super(item);
    }
    
    public void captureToFile(int format, File output) throws Exception {
    	
    	Variant variant = null;
    	try {
    		variant = callMethod("CaptureToFile", format, output.getAbsolutePath());
    	}
    	finally {
    		if (variant != null) variant.safeRelease();
    	}
    }
}
