/*
 * Finds the Octave executable for the platform's OS family, using the install directory stored as
 * a directory-only file preference. createPreferences builds the General category holding that
 * property, registers this object as its listener and resolves the executable once. Each later
 * "value" change on the property triggers propertyChange, which resolves it again. Resolution
 * tries the bin subdirectory of the install dir first, then a global resource file, and leaves the
 * cached file null when neither is an executable regular file.
 */
package it.velrotix.integration.octave;

import it.velrotix.integration.octave.workflow.OctaveNode;
import it.velrotix.integration.octave.workflow.library.OctaveNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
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
import javax.swing.JFileChooser;

public class OctaveUtils extends IntegrationUtils implements PropertyChangeListener {

    public final static String OCTAVE_EXECUTABLE_WINDOWS = OctaveNodeManager.getString("octave.executable.windows");
    public final static String OCTAVE_EXECUTABLE_UNIX = OctaveNodeManager.getString("octave.executable.unix");
    public final static String OCTAVE_EXECUTABLE_DIR = OctaveNodeManager.getString("octave.executable.dir");

    private static final String OCTAVE_DIRECTORY_LABEL = OctaveNodeManager.getString("octave.prefs.label.directory");
    private static final String OCTAVE_DIRECTORY_KEY = "octave.directory";

    private static final String GENERAL_LABEL = OctaveNodeManager.getString("octave.prefs.label.general");
    private static final String EXTAPPS_LABEL = OctaveNodeManager.getString("octave.prefs.label.external.apps");
    private static final String APPLICATIONS_LABEL = OctaveNodeManager.getString("octave.prefs.label.external.application");
    /**
     * Label path handed to the superclass by both constructors.
     */
    public final static String[] OCTAVE_PATH = {EXTAPPS_LABEL, APPLICATIONS_LABEL, OctaveNodeManager.OCTAVE_LABEL};

    private FilePropertyImpl octaveInstallProperty;
    private File octaveExecutableFile;

    public OctaveUtils() {
        super(OCTAVE_PATH);
    }

    public OctaveUtils(final OSUtils.OSFamily os, final boolean x64) {
        super(OCTAVE_PATH, os, x64);
    }

    @Override
    protected void createPreferences(final Class<?> storageClass, final String[] nodePath) {
        super.createPreferences(storageClass, nodePath);

        final Category general = new Category(nodePath, GENERAL_LABEL);

        getProcessCategory().removeProperty(getCOMArchProp());

        octaveInstallProperty = new FilePropertyImpl(OCTAVE_DIRECTORY_KEY, new LocalMachineStorage(storageClass, null),
                OCTAVE_DIRECTORY_LABEL);
        // Directories only, because the value is the install root that getOctaveBinDir joins with
        // OCTAVE_EXECUTABLE_DIR.
        octaveInstallProperty.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The listener keeps octaveExecutableFile in step with later edits of the directory.
        octaveInstallProperty.addPropertyChangeListener(this);

        general.addProperty(octaveInstallProperty);

        addCategory(general);

        putPathClosedIcon(nodePath, OctaveNode.ICON16);
        putPathOpenIcon(nodePath, OctaveNode.ICON16);
        putPathLeafIcon(nodePath, OctaveNode.ICON16);

        // Listeners fire only on changes, so the stored value must be resolved once here.
        updateOctaveExecutableFile();
    }

    private void updateOctaveExecutableFile() {
        // Reset first so a file from an earlier directory does not survive when the new directory
        // yields nothing.
        octaveExecutableFile = null;
        String executable;
        // Every OS family other than WIN uses the Unix executable name.
        if (os == OSUtils.OSFamily.WIN) {
            executable = OCTAVE_EXECUTABLE_WINDOWS;
        } else {
            executable = OCTAVE_EXECUTABLE_UNIX;
        }

        final File binDir = getOctaveBinDir();
        if (binDir != null) {
            final File candidate = new File(binDir, executable);
            // Both checks are needed: canExecute alone is also true for a searchable directory
            // with that name.
            if (candidate.canExecute() && candidate.isFile()) {
                octaveExecutableFile = candidate;
            }
        }
        // lookup in bin dir failed: fall back to the global executable
        if (octaveExecutableFile == null) {
            // Also reached when the install dir is unset or its bin directory lacks a usable
            // executable; null or non-executable results leave the field null.
            final File candidate = Resources.getGlobalFile(executable);
            if (candidate != null && candidate.canExecute() && candidate.isFile()) {
                octaveExecutableFile = candidate;
            }
        }

    }

    /**
     * Locates the Octave bin dir from properties
     */
    private File getOctaveBinDir() {
        File result = null;
        final File installDir = octaveInstallProperty.getValue();
        if (installDir != null) {
            result = new File(installDir, OCTAVE_EXECUTABLE_DIR);
        }
        // Null when no directory is set or the joined path is not an existing directory, for
        // example an install dir without the bin subfolder.
        return result != null && result.isDirectory() ? result : null;
    }

    /**
     * Returns the value of the install dir property
     */
    public File getOctaveInstallDir() {
        return octaveInstallProperty.getValue();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // Other events from the property, or events from other sources, are ignored.
        if ((evt.getSource() == octaveInstallProperty) && evt.getPropertyName().equals("value")) {
            updateOctaveExecutableFile();
        }
    }

    /**
     * Returns a valid and existing octave executable or null
     */
    public File getOctaveExecutableFile() {
        // May be null, so callers must check before launching Octave.
        return octaveExecutableFile;
    }

    public Action getPreferencesAction() {
        return new PreferencesAction(this, OctaveNodeManager.OCTAVE_LABEL,
                IntegrationNodeEditor.getOverlayedIcon(OctaveNode.ICON16, IntegrationNodeEditor.PREFS_OVERLAY_ICON));
    }

}
