/*
 * Holds the preference setup for JScript integration nodes. It places them under the external
 * applications and scripts labels, drops the COM architecture property, sets the node icons, and
 * offers a Swing action that opens the preferences.
 */
package it.velrotix.integration.cscript;

import it.velrotix.integration.cscript.workflow.JScriptNode;
import it.velrotix.integration.cscript.workflow.library.JScriptNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;

public class JScriptUtils extends IntegrationUtils {

    public static final String JSCRIPT_LABEL = JScriptNodeManager.getString("js.prefs.label.jscript");

    private static final String PREFERENCES_LABEL = JScriptNodeManager.getString("js.label.edit.prefs");

    /**
     * The tree path is built from the two labels inherited from the base class, followed by the
     * JScript label, and both constructors pass it to super.
     */
    private static final String[] JSCRIPT_PATH = { EXTAPPS_LABEL, SCRIPTS_LABEL, JSCRIPT_LABEL };

    public JScriptUtils() {

        super(JSCRIPT_PATH);

    }

    /**
     * Passes an explicit OS family and 64-bit flag, where the no-argument constructor leaves both
     * to the base class.
     */
    public JScriptUtils(OSUtils.OSFamily os, boolean x64) {

        super(JSCRIPT_PATH, os, x64);

    }

    @Override
    public void createPreferences(Class<?> storageClass, String[] nodePath) {

        super.createPreferences(storageClass, nodePath);

        // Do not use COM_ARCH property.
        setCOMArchDefault(getCOMArchDefault());
        // The removal follows the super call, which is given the same storage class and node path.
        // The default is written back first, so it remains set once the property is gone.
        getProcessCategory().removeProperty(getCOMArchProp());

        // The same ICON16 image is registered for the closed, open and leaf states, so the node
        // looks the same whether it is expanded or not.
        putPathClosedIcon(nodePath, JScriptNode.ICON16);
        putPathOpenIcon(nodePath, JScriptNode.ICON16);
        putPathLeafIcon(nodePath, JScriptNode.ICON16);

    }

    /**
     * Each call builds a new action whose icon is ICON16 with the preferences overlay drawn on it.
     */
    public Action getPreferencesAction() {
        return new PreferencesAction(this, PREFERENCES_LABEL,
                IntegrationNodeEditor.getOverlayedIcon(JScriptNode.ICON16, IntegrationNodeEditor.PREFS_OVERLAY_ICON));
    }

}
