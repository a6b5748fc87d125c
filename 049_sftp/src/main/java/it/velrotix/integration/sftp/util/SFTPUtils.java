/*
 * Preferences helper for the SFTP integration, placing its settings under the external
 * applications, networking and SFTP path. It builds on the IntegrationUtils preferences, removes
 * the COM architecture property from the process category and gives the path node the SFTP icon.
 * The preferences action shows that icon with the preferences overlay.
 */
package it.velrotix.integration.sftp.util;

import it.velrotix.integration.sftp.workflow.SFTPNode;
import it.velrotix.integration.sftp.workflow.library.SFTPNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;

/**
 * 
 * SFTPUtils
 */
public class SFTPUtils extends IntegrationUtils {
    public static final String SFTP_LABEL = SFTPNodeManager.getString("sftp.prefs.label.sftp"); //$NON-NLS-1$
    
    private static final String PREFERENCES_LABEL = SFTPNodeManager.getString("sftp.label.edit.prefs"); //$NON-NLS-1$
    
    private static final String[] SFTP_PATH = new String[] {EXTAPPS_LABEL,NETWORKING_LABEL, SFTP_LABEL};
    
    public SFTPUtils(OSUtils.OSFamily os, boolean x64) {
        super(SFTP_PATH, os, x64);
        
    }

    public SFTPUtils() {
        super(SFTP_PATH);
    }
    
    @Override
    public void createPreferences(Class storageClass, String[] nodePath ) {
        super.createPreferences(storageClass, nodePath);
        getProcessCategory().removeProperty(getCOMArchProp());
        // The same icon is used for the closed, open and leaf states of the path node.
        putPathClosedIcon(nodePath,SFTPNode.ICON16);
        putPathOpenIcon(nodePath,SFTPNode.ICON16);
        putPathLeafIcon(nodePath,SFTPNode.ICON16);
    }
    
    /** @see it.velrotix.integration.utils.IntegrationUtils#getPreferencesAction() */
    public Action getPreferencesAction() {
        return new IntegrationUtils.PreferencesAction(this, PREFERENCES_LABEL, IntegrationNodeEditor.getOverlayedIcon(SFTPNode.ICON16, IntegrationNodeEditor.PREFS_OVERLAY_ICON));
    }
}
