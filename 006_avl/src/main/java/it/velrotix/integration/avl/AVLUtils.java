/*
 * Builds and holds the AVL integration preferences: an install directory, an AVL version chosen
 * from folders found under that directory's AWS subfolder, a flag for deleting the model run
 * directory, and the inherited maximum pool size. createPreferences creates these properties and
 * links them with two listeners. A new directory value rescans the versions and replaces the
 * version options. A change to the version options or selection decides again whether the pool
 * size setting is enabled. The getters read properties that exist only after createPreferences has
 * run.
 */
package it.velrotix.integration.avl;

import it.velrotix.integration.avl.workflow.AVLNode;
import it.velrotix.integration.avl.workflow.library.AVLNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.props.SelectPropertyImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;

public class AVLUtils extends IntegrationUtils {

    public static final String AVL_LABEL = AVLNodeManager.getString("avl.prefs.label.avl.name");
    private static final String GENERAL_LABEL = AVLNodeManager.getString("avl.prefs.label.general");
    private static final String EXTAPPS_LABEL =
            AVLNodeManager.getString("avl.prefs.label.external.apps");
    private static final String CAE_APPS_LABEL =
            AVLNodeManager.getString("avl.prefs.label.external.cae");
    /**
     * Both constructors pass this to the superclass as the preference path, outermost label first.
     */
    private static final String[] AVL_PATH = {EXTAPPS_LABEL, CAE_APPS_LABEL, AVL_LABEL};
    private static final String AVL_PATH_KEY = "avl.preferences.dir";
    private static final String AVL_PATH_LABEL = AVLNodeManager.getString("avl.prefs.label.dir");
    public static final String PREFERENCES_LABEL =
            AVLNodeManager.getString("avl.label.preferences");
    private static final Icon ICON_PREF = AVLNodeManager.getIcon("avl.icon.prefs.24");
    private static final String AVL_DELETE_RUN_DIR_KEY = "avl.delete.run.dir";
    private static final String AVL_DELETE_RUN_DIR_LABEL = AVLNodeManager.getString("avl.delete.run.dir.label");
    private static final String AVL_DELETE_RUN_DIR_DESCRIPTION =
            AVLNodeManager.getString("avl.delete.run.dir.description");
    private static final String AVL_VERSION_KEY = "avl.version.key.preferences";
    private static final String AVL_VERSION_LABEL =
            AVLNodeManager.getString("avl.version.label.preferences");
    public static final String AVL_NO_INSTALLATION_FOUND_STRING =
            AVLNodeManager.getString("avl.no.installation.found");
    private static final String AWS_DIR_LABEL = "AWS";
    private static final AVLVersionFilter AVL_VERSION_FILTER = new AVLVersionFilter();
    /**
     * Version folders below this are not listed; for example "v2010" parses to 2010.0 and is
     * filtered out.
     */
    private static final double MINIMUM_AVL_VERSION_REQUIRED = 2011.1;
    /**
     * Used as the pool size default and as the fixed pool size whenever the pool size setting is
     * disabled.
     */
    private static final int AVL_MAX_POOL_SIZE = 1;
    /**
     * The selected version must reach this value before the pool size setting is enabled, unless
     * concurrency is switched on through the resource flag or setAvlConcurrentEnabled.
     */
    private static final double MINIMUM_VERSION_WITH_PARALLEL_ENABLED = 2014.1;
    /**
     * Computed once per instance from a resource string in createPreferences, which the super
     * constructor calls. setAvlConcurrentEnabled overrides it later.
     */
    private boolean avlConcurrentEnabled;
    private FilePropertyImpl avlPathProperty;
    private SelectPropertyImpl<String, String> versionProperty;
    private BooleanPropertyImpl deleteModelRunDir;


    public AVLUtils() {
        super(AVL_PATH);
    }

    public AVLUtils(OSUtils.OSFamily os, boolean x64) {
        super(AVL_PATH, os, x64);
    }

    @Override
    public int getMaximumPoolSize() {
        // A disabled pool size setting ignores any stored value and yields 1.
        return maxPoolSizeProperty.isEnabled() ? super.getMaximumPoolSize() : AVL_MAX_POOL_SIZE;
    }

    public SelectPropertyImpl<String, String> getVersionProperty() {
        return versionProperty;
    }

    @Override
    public void createPreferences(Class<?> storageClass,
            String[] nodePath) {
        setMaximumPoolSizeDefault(AVL_MAX_POOL_SIZE);
        // Must be set before the first isMaxPoolSizePropertyEnabled call further down in this
        // method.
        avlConcurrentEnabled = isAVLConcurrentEnabled();
        super.createPreferences(storageClass, nodePath);

        final Category avlGeneral =
                new Category(nodePath, GENERAL_LABEL);
        // May be null when AVLAST_HOME is unset or unreadable.
        File defInstallDir = getDefaultAVLPath();
        avlPathProperty = new FilePropertyImpl(AVL_PATH_KEY,
                new LocalMachineStorage((Class) storageClass, defInstallDir),
                AVL_PATH_LABEL);
        avlPathProperty.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        avlGeneral.addProperty(avlPathProperty);

        String[] versionKey = getAVLVersionsInstalledInAvlPathDir();
        boolean hasVersions = true;
        // With no installed versions, a single placeholder option keeps the list non-empty, so
        // versionKey[0] below is always defined and the property is shown disabled.
        if (versionKey.length == 0) {
            versionKey = new String[]{AVL_NO_INSTALLATION_FOUND_STRING};
            hasVersions = false;
        }

        // The same array serves as keys and labels, and the default stored value is the first
        // version found.
        versionProperty = new SelectPropertyImpl<>(AVL_VERSION_KEY,
                new LocalMachineStorage((Class) storageClass, versionKey[0]),
                versionKey, versionKey, AVL_VERSION_LABEL);
        versionProperty.setEnabled(hasVersions);
        versionProperty.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Both a new option list and a new selection can move the selected version across
                // the parallel threshold, so both re-evaluate the pool size setting.
                if ("options".equals(evt.getPropertyName())
                        || "value".equals(evt.getPropertyName())) {
                    maxPoolSizeProperty.setEnabled(isMaxPoolSizePropertyEnabled(versionProperty.getSelectedKey()));
                }
            }
        });
        avlGeneral.addProperty(versionProperty);

        deleteModelRunDir = new BooleanPropertyImpl(AVL_DELETE_RUN_DIR_KEY,
                new LocalMachineStorage((Class) storageClass, true),
                AVL_DELETE_RUN_DIR_LABEL,
                AVL_DELETE_RUN_DIR_DESCRIPTION);

        // Resets the pool size to its default each time preferences are built, then enables it
        // only for the current version.
        maxPoolSizeProperty.setValue(maxPoolSizeDefault);
        maxPoolSizeProperty.setEnabled(isMaxPoolSizePropertyEnabled(versionProperty.getSelectedKey()));

        avlGeneral.addProperty(deleteModelRunDir);

        // Registered after versionProperty exists, because refreshAVLVersionInstalled writes to
        // it.
        avlPathProperty.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("value".equals(evt.getPropertyName())) {
                    refreshAVLVersionInstalled();
                }
            }
        });

        addCategory(avlGeneral);
        putPathClosedIcon(nodePath, AVLNode.ICON16);
        putPathOpenIcon(nodePath, AVLNode.ICON16);
        putPathLeafIcon(nodePath, AVLNode.ICON16);
    }

    /**
     * Example: with concurrency off, "v2013.2" gives 2013.2 < 2014.1, so false. The placeholder
     * text does not match the version pattern, parses to -1 and also gives false.
     */
    private boolean isMaxPoolSizePropertyEnabled(String avlVersionUsed) {
        return avlConcurrentEnabled || AVL_VERSION_FILTER.isAVLVersionAllowed(avlVersionUsed, MINIMUM_VERSION_WITH_PARALLEL_ENABLED);
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case. Any other text yields false,
     * and an exception is logged at FINE and also yields false.
     */
    private boolean isAVLConcurrentEnabled() {
        try {
            return Boolean.valueOf(AVLNodeManager.getString("avl.enable.concurrent"));
        } catch (Exception ex) {
            Logger.getLogger(AVLUtils.class.getName()).log(Level.FINE, ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Same placeholder rule as in createPreferences, but it replaces the options of the existing
     * property instead of creating a new one.
     */
    private void refreshAVLVersionInstalled() {
        String[] versionKey = getAVLVersionsInstalledInAvlPathDir();
        boolean hasVersions = true;
        if (versionKey.length == 0) {
            versionKey = new String[]{AVL_NO_INSTALLATION_FOUND_STRING};
            hasVersions = false;
        }

        versionProperty.setEnabled(hasVersions);
        versionProperty.setOptions(versionKey, versionKey);
    }

    /**
     * Lists the AWS subfolder of the chosen directory through the version filter. A null directory
     * makes the path a relative "AWS". File.list returns null when the path is not a readable
     * directory, and that case becomes an empty array.
     */
    private String[] getAVLVersionsInstalledInAvlPathDir() {
        File avlPathInstallDir = getAVLPathDir();
        File awsPathDir = new File(avlPathInstallDir, AWS_DIR_LABEL);
        String[] list = awsPathDir.list(AVL_VERSION_FILTER);
        return list == null ? new String[0] : list;
    }

    /**
     * Returns AVLAST_HOME only if it names a readable path, otherwise null.
     */
    private File getDefaultAVLPath() {
        String avlHomeString = System.getenv().get("AVLAST_HOME");
        if (avlHomeString != null) {
            File avlAstHome = new File(avlHomeString);
            if (avlAstHome.canRead()) {
                return avlAstHome;
            }
        }

        return null;
    }

    public File getAVLPathDir() {
        return avlPathProperty.getValue();
    }

    public boolean getDeleteModelRunDir() {
        return deleteModelRunDir.getValue();
    }

    public Action getPreferencesAction() {
        return new PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
    }

    public String getAVLVersion() {
        return versionProperty.getSelectedKey();
    }

    public void setAvlPathProperty(File avlPathProperty) {
        this.avlPathProperty.setValue(avlPathProperty);
    }

    /**
     * Applies the new flag to the pool size setting at once, using the current selection.
     */
    public void setAvlConcurrentEnabled(boolean avlConcurrentEnabled) {
        this.avlConcurrentEnabled = avlConcurrentEnabled;
        maxPoolSizeProperty.setEnabled(isMaxPoolSizePropertyEnabled(versionProperty.getSelectedKey()));
    }

    public static class AVLVersionFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            return isAVLVersionAllowed(filename, MINIMUM_AVL_VERSION_REQUIRED);
        }

        public boolean isAVLVersionAllowed(String filename, double minimumVersionRequired) {
            // The whole name must be "v", four digits and an optional fraction. For example
            // "v2014.1" gives 2014.1, and "v2014.10" also parses to 2014.1.
            String avlVersions = "v(\\d{4}(\\.\\d+)?)";
            return getAVLVersion(filename, avlVersions) >= minimumVersionRequired;
        }

        private double getAVLVersion(String filename, String regexRule) {
            Pattern pattern = Pattern.compile(regexRule);
            Matcher matcher = pattern.matcher(filename);
            // -1 for a non-matching name, so it falls below any positive minimum.
            double version = -1;
            if (matcher.matches()) {
                String group = matcher.group(1);
                version = Double.parseDouble(group);
            }
            return version;
        }
    }
}
