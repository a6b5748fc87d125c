/*
 * Wraps the "Mathcad.Application" automation object as an ActiveX dispatch, reading and writing
 * its properties by name. Worksheets and ActiveWorksheet are returned as fresh wrappers on each
 * call. quit and closeAll both pass MC_DISCARD_CHANGES as their save option. The constants list
 * save-format codes, save options and calculation modes used when calling the application.
 */
package it.velrotix.integration.mathcad.activeX;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.ActiveXObjectBuilderFactory;

public class MathcadApplication extends  ActiveXAdapter {

    /**
     * File format codes, as passed to Worksheet.saveAs(File, int).
     */
    public static final int MC_DEFAULT_FORMAT                   = 0;
    public static final int MC_PROMPT_USER                      = 1;
    public static final int MC_HTML_FORMAT                      = 2;
    public static final int MC_MATHCAD2001_FORMAT               = 8;
    public static final int MC_CURRENT_VERSION_FORMAT           = 9;
    public static final int MC_TEMPLATE_FORMAT                  = 10;
    public static final int MC_MATHCAD2001i_FORMAT              = 11;
    public static final int MC_MATHCAD11_FORMAT                 = 12;
    public static final int MC_XMCD_FORMAT                      = 13;
    public static final int MC_XMCDZ_FORMAT                     = 14;
    public static final int MC_XMCDT_FORMAT                     = 15;
    public static final int MC_RTF_FORMAT                       = 16;

    /**
     * Save options for Close, CloseAll and Quit; only MC_DISCARD_CHANGES is used in this class.
     */
    public static final int MC_SAVE_CHANGES                     = 0;
    public static final int MC_PROMPT_TO_SAVE_CHANGES           = 1;
    public static final int MC_DISCARD_CHANGES                  = 2;

    public static final int XL_CALCULATION_AUTOMATIC = 0;
    public static final int XL_CALCULATION_MANUAL = 1;
    
    public MathcadApplication() throws ActiveXException {
        // Creates the dispatch through the default builder, so the caller must have set up the
        // apartment first, as Mathcad does with initSTA.
        super(ActiveXObjectBuilderFactory.defaultBuilder().newDispatch("Mathcad.Application"));
    }

    public Worksheets getWorksheets() throws Exception {
        // Each call wraps a new Worksheets object around the property read with no arguments.
        return new Worksheets(getProperty("Worksheets",new Object[0]));
    }

    public void setVisible(boolean value) throws Exception {
        putBooleanProperty("Visible", Boolean.valueOf(value));
    }
    
    public boolean isVisible() throws Exception {
        return getBooleanProperty("Visible");
    }

    public void quit() throws Exception {
        // Quits while passing MC_DISCARD_CHANGES as the save option.
        callMethod("Quit", new Object[]{new Integer(MC_DISCARD_CHANGES)});
    }
    
    public void closeAll() throws Exception {
        callMethod("CloseAll", new Object[]{new Integer(MC_DISCARD_CHANGES)});
    }
    
    public String getApplication() throws Exception {
        return getStringProperty("Application");
    }
    
    public String getVersion() throws Exception {
        return getStringProperty("Version");
    }
    
    public String getFullName() throws Exception {
    	return getStringProperty("FullName");
	}
    
    public String getName() throws Exception {
    	return getStringProperty("Name");
	}

    public String getPath() throws Exception {
    	return getStringProperty("Path");
	}
    
    public Worksheet getActiveWorksheet() throws Exception {
    	// Returns a new wrapper on every call; the caller owns it.
    	return new Worksheet(getProperty("ActiveWorksheet", new Object[0]));
	}
    
}
