/*
 * Holds the Windows-only preferences for a Cygwin integration and finds the shell executable that
 * jobs run. On a Windows family, createPreferences builds a general category with a directory-only
 * property for the install location and registers this object as that property's listener. It also
 * hides the COM architecture property, sets the tree icons and resolves the shell once. After
 * that, each change of the property's value resolves the shell again, so getCygwinShellFile
 * follows the current setting, while getCygwinBinDir reads the property on every call.
 */
package it.velrotix.integration.cygwin;

import it.velrotix.integration.cygwin.workflow.CygwinNode;
import it.velrotix.integration.cygwin.workflow.library.CygwinNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;

public class CygwinUtils extends IntegrationUtils implements PropertyChangeListener {
    public static final String CYGWIN_SHELL_LABEL = CygwinNodeManager.getString("cygwin.job.shell");
    public static final String CYGWIN_LABEL = CygwinNodeManager.getString("cygwin.prefs.label.cygwin");
    private static final String EXTAPPS_LABEL = CygwinNodeManager.getString("cygwin.prefs.label.external.apps");
    private static final String SCRIPTS_LABEL = CygwinNodeManager.getString("cygwin.prefs.label.scripts");
    private static final String GENERAL_LABEL = CygwinNodeManager.getString("cygwin.prefs.label.general");
    private static final String CYGWIN_DIRECTORY_LABEL = CygwinNodeManager.getString("cygwin.prefs.label.directory");
    private static final String PREFERENCES_LABEL = CygwinNodeManager.getString("cygwin.label.edit.prefs");
    private static final Icon ICON_PREF = CygwinNodeManager.getIcon("cygwin.icon.edit.prefs.24");
    private static final String CYGWIN_DIRECTORY_KEY = "cygwin.directory";
    /**
     * Label path handed unchanged to both superclass constructors.
     */
    private static final String[] CYGWIN_PATH = new String[]{EXTAPPS_LABEL, SCRIPTS_LABEL, CYGWIN_LABEL};
    /**
     * Assigned only inside createPreferences on a Windows family, so getCygwinBinDir and anything
     * calling it need createPreferences to have run first, or they hit a NullPointerException.
     */
    private FilePropertyImpl cygwinInstallProperty;
    /**
     * Cached result of updateCygwinShellFile; null when neither candidate qualifies.
     */
    private File cygwinShellFile;

    public CygwinUtils(OSUtils.OSFamily os, boolean x64) {
        super(CYGWIN_PATH, os, x64);
    }

    public CygwinUtils() {
        super(CYGWIN_PATH);
    }

    /**
     * On any other OS family the call does nothing: neither the superclass preferences nor the
     * install property are created.
     */
    public void createPreferences(Class storageClass, String[] nodePath) {
        if (os == OSUtils.OSFamily.WIN) { // Not supported for Unix
            super.createPreferences(storageClass, nodePath);
            Category cygwinGeneral = new Category(nodePath, GENERAL_LABEL);
            addCategory(cygwinGeneral);
            cygwinInstallProperty = new FilePropertyImpl(CYGWIN_DIRECTORY_KEY,
                    new LocalMachineStorage(storageClass, (File) null), CYGWIN_DIRECTORY_LABEL);
            cygwinInstallProperty.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            cygwinInstallProperty.addPropertyChangeListener(this);
            cygwinGeneral.addProperty(cygwinInstallProperty);
            // Reapplies the current default value, then drops the property from the process
            // category so it is no longer listed there.
            setCOMArchDefault(getCOMArchDefault());
            getProcessCategory().removeProperty(getCOMArchProp());
            putPathClosedIcon(nodePath, CygwinNode.ICON16);
            putPathOpenIcon(nodePath, CygwinNode.ICON16);
            putPathLeafIcon(nodePath, CygwinNode.ICON16);
            // Resolves the shell from the stored value now, because the listener only reacts to
            // later value changes.
            updateCygwinShellFile();
        }
    }

    /**
     * Clears the cache first so a shell from a previous install directory can't survive a change.
     * The bin directory is tried before the global resource, and either candidate must be an
     * executable regular file.
     */
    private void updateCygwinShellFile() {
        cygwinShellFile = null;
        File binDir = getCygwinBinDir();
        if (binDir != null) {
            File candidate = new File(binDir, CygwinUtils.CYGWIN_SHELL_LABEL);
            if (candidate.canExecute() && candidate.isFile()) {
                cygwinShellFile = candidate;
            }
        }
        if (cygwinShellFile == null) { // No shell file in cygwin directory. Try global
            File candidate = Resources.getGlobalFile(CYGWIN_SHELL_LABEL);
            if (candidate != null && candidate.canExecute() && candidate.isFile()) {
                cygwinShellFile = candidate;
            }
        }
    }

    /**
     * Java treats the absolute child "/bin" as relative to the parent, so an install directory
     * C:\cygwin gives C:\cygwin\bin. Null comes back when no directory is set or that bin path is
     * not an existing directory.
     */
    public File getCygwinBinDir() {
        File result = null;
        File installDir = cygwinInstallProperty.getValue();
        if (installDir != null) {
            result = new File(installDir, "/bin");
        }
        return result != null && result.isDirectory() ? result : null;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Only "value" events from the install property trigger a new lookup; other events and
        // sources are ignored.
        if (evt.getSource() == cygwinInstallProperty && evt.getPropertyName().equals("value")) {
            updateCygwinShellFile();
        }
    }

    public File getCygwinShellFile() {
        return cygwinShellFile;
    }

    /**
     * Each call builds a new action bound to these preferences.
     */
    public Action getPreferencesAction() {
        return new PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
    }
}
