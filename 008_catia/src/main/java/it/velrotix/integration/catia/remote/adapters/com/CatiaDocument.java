/*
 * A document adapter. It reads the document's name and full name, closes it, saves it or exports
 * it by file path, and reaches its product, part or analysis root. Each void method releases the
 * value its call returns in a finally block. The root accessors return new adapters without
 * checking the document's kind.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

import java.io.File;

public class CatiaDocument extends ActiveXAdapter {
	
    public CatiaDocument(Variant variant) {
        super(variant);
    }
    
    public String getName() throws Exception {
    	return getStringProperty("Name");
    }
    
    public String geFullName() throws Exception {
    	
        Variant variant = null;
        try {
        	variant = callMethod("FullName");
        	// The string is read before the variant is released. LinkedDocuments checks this
        	// name's extension to choose between product and part.
        	return variant.getString();
        }
        finally {
            if (variant != null) variant.safeRelease();
        }
    }
    
    public void close() throws Exception {
    	
    	Variant variant = null;
    	try {
    		variant = callMethod("Close");
    	}
    	finally {
    		if (variant != null) variant.safeRelease();
    	}
    }
    
    public void saveAs(File output) throws Exception {
    	
    	Variant variant = null;
    	try {
    		// The path is made absolute, so a relative File is never passed as is to the
    		// application.
    		variant = callMethod("SaveAs", output.getAbsolutePath());
    	}
    	finally {
    		if (variant != null) variant.safeRelease();
    	}
    }
    
    public void exportData(File output, String fileType) throws Exception {
    	
    	Variant variant = null;
    	try {
    		// fileType is passed through unchanged, alongside the absolute output path.
    		variant = callMethod("ExportData", output.getAbsolutePath(), fileType);
    	}
    	finally {
    		if (variant != null) variant.safeRelease();
    	}
    }
       
    /**
     * The "Product" method is called without checking the document kind. LinkedDocuments checks
     * the file extension first before calling it.
     */
    public CATProduct getProduct() throws Exception {
    	return new CATProduct(callMethod("Product"));
    }
    
    public CATAnalysis getAnalysis() throws Exception {
    	return new CATAnalysis(callMethod("Analysis"));
    }
    
    public CATPart getPart() throws Exception {
    	return new CATPart(callMethod("Part"));
    }
}
