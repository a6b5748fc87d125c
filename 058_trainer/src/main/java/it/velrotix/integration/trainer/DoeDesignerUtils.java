/*
 * Sets up the DOE designer's preferences node at the external-apps/logic/DoeDesigner path. The
 * constructors pass that path, optionally with an OS family and a 64-bit flag, to the base class.
 * createPreferences runs the base setup, then removes the COM architecture property and assigns
 * the same small icon to the node's closed, open and leaf states. getPreferencesAction builds an
 * action bound to this object and the DOE label.
 */
package it.velrotix.integration.trainer;

import it.velrotix.integration.trainer.workflow.DoeDesignerNode;
import it.velrotix.integration.trainer.workflow.library.DoeDesignerNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class DoeDesignerUtils extends IntegrationUtils implements PropertyChangeListener {

    public static final String DOE_LABEL = "DoeDesigner";

    /**
     * Resolved from the node manager's resource key once, when the class is initialised.
     */
    public static final String PREFERENCES_LABEL = DoeDesignerNodeManager.getString("doedesigner.label.preferences");

    public static final String[] EXTEAPPS_PATH = {EXTAPPS_LABEL};
    public static final String[] DOE_PATH = {EXTAPPS_LABEL, LOGIC_LABEL, DOE_LABEL};

    public DoeDesignerUtils() {
        super(DOE_PATH);
    }

    public DoeDesignerUtils(OSUtils.OSFamily os, boolean x64) {
        super(DOE_PATH, os, x64);
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // do nothing

    }

    @Override
    protected void createPreferences(Class storageClass, String[] nodePath) {
        super.createPreferences(storageClass, nodePath);
        getProcessCategory().removeProperty(getCOMArchProp());
        putPathClosedIcon(nodePath, DoeDesignerNode.SMALL_ICON);
        putPathOpenIcon(nodePath, DoeDesignerNode.SMALL_ICON);
        putPathLeafIcon(nodePath, DoeDesignerNode.SMALL_ICON);
    }

    public Action getPreferencesAction() {
        return new PreferencesAction(this, DOE_LABEL, DoeDesignerNode.SMALL_ICON);
    }

}
