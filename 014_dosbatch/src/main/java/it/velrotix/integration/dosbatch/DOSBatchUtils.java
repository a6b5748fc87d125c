/*
 * Supplies the preferences setup for the DOS batch integration: its node sits under the external
 * applications, scripts and DOS path, and gets the batch node's small icon as its closed, open and
 * leaf icon.
 */
package it.velrotix.integration.dosbatch;

import it.velrotix.integration.dosbatch.workflow.DOSBatchNode;
import it.velrotix.integration.dosbatch.workflow.library.DOSBatchNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;
import javax.swing.Icon;

public class DOSBatchUtils extends IntegrationUtils
{

    public static final String DOS_LABEL = DOSBatchNodeManager.getString("dosbatch.prefs.label.dosbatch");
    private static final String PREFERENCES_LABEL =
            DOSBatchNodeManager.getString("dosbatch.label.preferences");
    private static final Icon ICON_PREF = 
            DOSBatchNodeManager.getIcon("dosbatch.icon.prefs.24");
    /**
     * Preference tree path passed to the superclass by both constructors, with DOS_LABEL as the
     * last segment.
     */
    private static final String[] DOSBATCH_PATH = new String[]
    {
                EXTAPPS_LABEL,
                SCRIPTS_LABEL,
                DOS_LABEL
    };

    public DOSBatchUtils()
    {
        super(DOSBATCH_PATH);
    }

    public DOSBatchUtils(OSUtils.OSFamily os, boolean x64)
    {
        super(DOSBATCH_PATH, os, x64);
    }

    @Override
    public void createPreferences(Class storageClass, String[] nodePath)
    {
        super.createPreferences(storageClass, nodePath);
        // Stores the current COM architecture default as the default before the COM architecture
        // property is removed from the process category.
        setCOMArchDefault(getCOMArchDefault());
        getProcessCategory().removeProperty(getCOMArchProp());
        putPathClosedIcon(nodePath, DOSBatchNode.ICON16);
        putPathOpenIcon(nodePath, DOSBatchNode.ICON16);
        putPathLeafIcon(nodePath, DOSBatchNode.ICON16);
    }

    public Action getPreferencesAction()
    {
        // Builds a new action on each call, bound to this instance.
        return new PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
    }
}
