/*
 * Sets up the FTP preferences. The constructors register the category path under external
 * applications, networking and FTP. createPreferences builds the base preferences, drops the COM
 * architecture property from the process category, and sets the FTP icon for the node path.
 * getPreferencesAction supplies the action that opens these preferences, shown with the
 * preferences overlay icon.
 */
package it.velrotix.integration.ftp.util;

import it.velrotix.integration.ftp.workflow.FTPNode;
import it.velrotix.integration.ftp.workflow.library.FTPNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;

/**
 *
 * Utility class to define the ftp preferences.
 *
 */
public class FTPUtils extends IntegrationUtils {

	public static final String FTP_LABEL =
	            FTPNodeManager.getString("ftp.prefs.label.ftp");

    private static final String PREFERENCES_LABEL =
            FTPNodeManager.getString("ftp.label.edit.prefs");
   
    // preferences categories                                                  
	private static final String[] FTP_PATH =
	            { EXTAPPS_LABEL, NETWORKING_LABEL, FTP_LABEL };

	
    /**
     * The OS family and 64-bit flag are passed unchanged to IntegrationUtils along with FTP_PATH.
     */
    public FTPUtils(OSUtils.OSFamily os, boolean x64) {
    	super(FTP_PATH, os, x64);
    }
	   
	public FTPUtils() {
    	super(FTP_PATH);
    }

    public void createPreferences(Class storageClass, String[] nodePath) {
    	super.createPreferences(storageClass, nodePath);
    	
    	// This removal comes after super.createPreferences, so the property returned by
    	// getCOMArchProp is absent from the FTP process category.
    	getProcessCategory().removeProperty(getCOMArchProp());
    	
    	// The same 16-pixel FTP icon is used for closed, open and leaf states of the node path.
    	putPathClosedIcon(nodePath, FTPNode.ICON16);
        putPathOpenIcon(nodePath, FTPNode.ICON16);
        putPathLeafIcon(nodePath, FTPNode.ICON16);
    }

    public Action getPreferencesAction() {
        return new IntegrationUtils.PreferencesAction( this, PREFERENCES_LABEL,
    		IntegrationNodeEditor.getOverlayedIcon(FTPNode.ICON16, IntegrationNodeEditor.PREFS_OVERLAY_ICON));
    }

}
