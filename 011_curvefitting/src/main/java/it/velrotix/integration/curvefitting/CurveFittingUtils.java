/*
 * Builds the preferences setup for the curve-fitting integration on top of IntegrationUtils. It
 * places the integration under a fixed three-level path and removes one process-category property.
 * It also sets the tree icons for the node path and creates the action that opens these
 * preferences.
 */
package it.velrotix.integration.curvefitting;

import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;
import javax.swing.Icon;

public class CurveFittingUtils extends IntegrationUtils{

    /**
     * Looked up with the same resource key as CURVEFITTING_LABEL, so both fields hold the same
     * text.
     */
    private static String PREFERENCES_LABEL = CurveFittingNodeManager.getString("curvefitting.prefs.label.curvefitting");
    public static final String CURVEFITTING_LABEL =  CurveFittingNodeManager.getString("curvefitting.prefs.label.curvefitting");
    public final static Icon ICON_PREF   = CurveFittingNodeManager.getIcon("curvefitting.icon.pref.24");
    public final static String[] CURVEFITTING_PATH  = new String[]{EXTAPPS_LABEL, APPLICATIONS_LABEL, CURVEFITTING_LABEL};

    public CurveFittingUtils(){
        super(CURVEFITTING_PATH);
    }

    public CurveFittingUtils(OSUtils.OSFamily os, boolean x64){
        super(CURVEFITTING_PATH, os, x64);
    }

    @Override
    public void createPreferences(Class storageClass, String[] nodePath){
        super.createPreferences(storageClass, nodePath);

        // This runs after the superclass setup, on the process category that setup exposes.
        getProcessCategory().removeProperty(getCOMArchProp());

        // The same CurveFittingNode icon is used for the closed, open and leaf states of the path.
        putPathClosedIcon(nodePath, CurveFittingNode.ICON16);
        putPathOpenIcon(nodePath, CurveFittingNode.ICON16);
        putPathLeafIcon(nodePath, CurveFittingNode.ICON16);

    }

    public Action getPreferencesAction(){
        return new IntegrationUtils.PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
    }


}
