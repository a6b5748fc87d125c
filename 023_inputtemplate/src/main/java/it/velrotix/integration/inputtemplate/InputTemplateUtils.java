/*
 * Sets up the preferences tree entry for the input template integration, placed under the external
 * applications and applications labels, and supplies the action that opens it. Both constructors
 * pass the fixed path to the base class, and one also passes an OS family and a 64-bit flag.
 */
package it.velrotix.integration.inputtemplate;

import it.velrotix.integration.inputtemplate.workflow.InputTemplateNode;
import it.velrotix.integration.inputtemplate.workflow.library.InputTemplateNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;

public class InputTemplateUtils extends IntegrationUtils {

    public static final String INPUT_TEMPLATE_LABEL
            = InputTemplateNodeManager.getString("inputtemplate.prefs.label.inputtemplate");
    
    private static String PREFERENCES_LABEL
    	            = InputTemplateNodeManager.getString("inputtemplate.prefs.label.inputtemplate");

    /**
     * Path of preference labels from the root down to this integration; its last element is the
     * label shown for this entry.
     */
    public static final String[] INPUT_TEMPLATE_PATH = {
    		EXTAPPS_LABEL, APPLICATIONS_LABEL, INPUT_TEMPLATE_LABEL
    };

    //////////////////////////////////////////
    //         Constructor                  //
    //////////////////////////////////////////
    public InputTemplateUtils(OSUtils.OSFamily os, boolean x64) {
        super(INPUT_TEMPLATE_PATH, os, x64);
    }

    public InputTemplateUtils() {
        super(INPUT_TEMPLATE_PATH);
    }

    //////////////////////////////////////////
    //         Override super methods       //
    //////////////////////////////////////////
    @Override
    protected void createPreferences(Class storageClass, String[] nodePath) {
        super.createPreferences(storageClass, nodePath);
        // After the base class builds its defaults, the COM architecture property is dropped from
        // the process category, and the closed, open and leaf states of the tree node all get the
        // same 16-pixel node icon.
        getProcessCategory().removeProperty(getCOMArchProp());
        putPathClosedIcon(nodePath, InputTemplateNode.ICON16);
        putPathOpenIcon(nodePath, InputTemplateNode.ICON16);
        putPathLeafIcon(nodePath, InputTemplateNode.ICON16);
    }
    
	 /**
	  * Builds a new action on each call, labelled with PREFERENCES_LABEL and showing the node icon
	  * with the preferences overlay on top.
	  */
	 public Action getPreferencesAction() {
		 return new PreferencesAction(this, PREFERENCES_LABEL,
			 IntegrationNodeEditor.getOverlayedIcon(InputTemplateNode.ICON16, IntegrationNodeEditor.PREFS_OVERLAY_ICON)
		 );
	 }

}
