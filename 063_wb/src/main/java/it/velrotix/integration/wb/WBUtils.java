/*
 * Builds the preference tree for the WB integration on top of the base integration preferences.
 * createPreferences adds a general category holding an install-directory property, and
 * getInstallDir reads that property, so createPreferences must run first. The default directory is
 * the parent of the directory named by an environment variable. The COM architecture property is
 * removed from the process category. This object also listens to the keep-alive property and ties
 * the max pool size to it.
 */
package it.velrotix.integration.wb;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.integration.wb.workflow.WBNode;
import it.velrotix.integration.wb.workflow.library.WBNodeManager;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;

public class WBUtils extends IntegrationUtils implements PropertyChangeListener
{

    /**
     * Pool size forced onto the max-pool-size property while keep-alive is on; see propertyChange.
     */
    private static final int COM_POOL_SIZE = 1;

    public static final String WORKBENCH_LABEL = WBNodeManager.getString("wb.prefs.label.ansys.name");
    private static final String GENERAL_LABEL = WBNodeManager.getString("wb.prefs.label.general");
    private static final String EXTAPPS_LABEL = WBNodeManager.getString("wb.prefs.label.external.apps");
    private static final String CAE_APPS_LABEL = WBNodeManager.getString("wb.prefs.label.external.cae");
    private static final String PREFERENCES_LABEL = WBNodeManager.getString("wb.label.preferences");
    public static final Icon ICON_PREF = WBNodeManager.getIcon("wb.icon.pref.24");
    private static final String WB_INSTALL_DIR_LABEL = WBNodeManager.getString("wb.prefs.label.dir");

    public static final String[] EXTEAPPS_PATH = {EXTAPPS_LABEL};

    /**
     * Tree path for the preferences node: the external-apps label, then the CAE-apps label, then
     * the product label; EXTEAPPS_PATH is its first level alone.
     */
    public static final String[] WORKBENCH_PATH = {EXTAPPS_LABEL, CAE_APPS_LABEL, WORKBENCH_LABEL};

    // Preferences keys
    private static final String WB_INSTALL_DIR_KEY = "wb.preferences.dir";

    /**
     * Null until createPreferences runs, so getInstallDir throws NullPointerException if called
     * before it.
     */
    private FilePropertyImpl wbInstallDir;

    public WBUtils()
    {
        super(WORKBENCH_PATH);
    }

    public WBUtils(OSUtils.OSFamily os, boolean x64)
    {
        super(WORKBENCH_PATH, os, x64);
    }

    public void createPreferences(Class<?> storageClass, String[] nodePath)
    {
        super.createPreferences(storageClass, nodePath);

        Category wbGeneral = new Category(nodePath, GENERAL_LABEL);

        // May be null when the environment variable is unset or empty, leaving the property
        // without a default.
        File defInstallDir = getDefaultWBDir();

        wbInstallDir = new FilePropertyImpl(WB_INSTALL_DIR_KEY, new LocalMachineStorage(storageClass, defInstallDir), WB_INSTALL_DIR_LABEL);

        // Restricts the file chooser to directories, since the value is an install directory, not
        // a file.
        wbInstallDir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        wbGeneral.addProperty(wbInstallDir);

        addCategory(wbGeneral);

        // The COM architecture choice is taken out of this integration's process category.
        getProcessCategory().removeProperty(getCOMArchProp());

        // From here on every change of keep-alive calls propertyChange below.
        keepAliveProperty.addPropertyChangeListener(this);

        putPathClosedIcon(nodePath, WBNode.ICON16);
        putPathOpenIcon(nodePath, WBNode.ICON16);
        putPathLeafIcon(nodePath, WBNode.ICON16);
    }

    public File getInstallDir()
    {
        return wbInstallDir.getValue();
    }

    private File getDefaultWBDir()
    {
        // A set variable yields its parent, e.g. /opt/app/v121 gives /opt/app; an unset or empty
        // variable yields null.
        if (System.getenv("ANSYS121_DIR") != null && !System.getenv("ANSYS121_DIR").equals(""))
        {
            return new File(System.getenv("ANSYS121_DIR")).getParentFile();
        }
        return null;
    }

    public Action getPreferencesAction()
    {
        return new PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // The event's contents are ignored; the current keep-alive value is read instead. With
        // keep-alive on, the pool size is pinned to 1 and locked.
        if (isKeepAlive())
        {
            maxPoolSizeProperty.setValue(COM_POOL_SIZE);
            maxPoolSizeProperty.setEnabled(false);
        }
        else
        {
            // Turning keep-alive off restores the inherited default and lets the user edit it
            // again.
            maxPoolSizeProperty.setValue(maxPoolSizeDefault);
            maxPoolSizeProperty.setEnabled(true);
        }
    }
}
