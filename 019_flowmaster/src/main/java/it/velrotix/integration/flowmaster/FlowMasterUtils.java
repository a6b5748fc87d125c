/*
 * Supplies the FlowMaster preferences on top of IntegrationUtils, stored under a node path built
 * from localized labels. createPreferences sets a COM library default, runs the base setup,
 * removes the maximum pool size property and sets the node icons. getPreferencesAction returns an
 * action carrying the FlowMaster label and icon. The pool size is fixed at one.
 */
package it.velrotix.integration.flowmaster;

import it.velrotix.integration.flowmaster.workflow.FlowMasterNode;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;
import javax.swing.Icon;

public class FlowMasterUtils extends IntegrationUtils {

    public static final String FLOWMASTER_LABEL = FlowMasterNodeManager.getString("flowmaster.prefs.label.flowmaster");

    private static final String GENERAL_LABEL = FlowMasterNodeManager.getString("flowmaster.prefs.label.general");

    private static final String EXTAPPS_LABEL = FlowMasterNodeManager.getString("flowmaster.prefs.label.external.apps");

    private static final String CAE_APPS_LABEL = FlowMasterNodeManager.getString("flowmaster.prefs.label.external.cae");

    private static final Icon FLOWMASTER_ICON_PREF = FlowMasterNodeManager.getIcon("flowmaster.icon.pref.24");

    public static final String[] EXTEAPPS_PATH = { EXTAPPS_LABEL };

    /**
     * Puts the FlowMaster node two levels below the external apps label, so EXTEAPPS_PATH is a
     * prefix of this path.
     */
    public static final String[] FLOWMASTER_PATH = {EXTAPPS_LABEL, CAE_APPS_LABEL, FLOWMASTER_LABEL };

    public FlowMasterUtils() {

        super( FLOWMASTER_PATH );

    }

    public FlowMasterUtils(OSUtils.OSFamily os, boolean x64) {

        super( FLOWMASTER_PATH, os, x64 );

    }

    @Override
    public void createPreferences(Class<?> storageClass, String[] nodePath) {

        // Called before super.createPreferences so that this default is already set when the base
        // method runs.
        setCOMArchDefault( "jacob.dll.library.x86" );

        super.createPreferences( storageClass, nodePath );

        // Runs after the base call, so it acts on the category the base method has built. Because
        // getMaximumPoolSize fixes the pool size at 1, the size is not offered as a setting.
        getProcessCategory().removeProperty( getMaximumPoolSizeProp() );

        // The same FlowMasterNode.ICON16 is used for the closed, open and leaf states of the path.
        putPathClosedIcon( nodePath, FlowMasterNode.ICON16 );

        putPathOpenIcon( nodePath, FlowMasterNode.ICON16 );

        putPathLeafIcon( nodePath, FlowMasterNode.ICON16 );

    }

    public Action getPreferencesAction() {

        return new IntegrationUtils.PreferencesAction( this, FLOWMASTER_LABEL, FLOWMASTER_ICON_PREF );

    }

    /**
     * Always 1, in line with the pool size property removed in createPreferences.
     */
    public int getMaximumPoolSize() {

        return 1;

    }

}
