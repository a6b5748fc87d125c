/*
 * Defines the preferences for the CST integration. It places the CST node under external apps, CAE
 * apps and CST in the preferences tree, adds a general category holding one file property for the
 * CST executable, and gives that path its tree icons. One lazily created instance serves static
 * lookups. getCSTEXEFile reads the executable from that instance's property, and the property
 * field is assigned only in createPreferences.
 */
package it.velrotix.integration.cst;

import it.velrotix.integration.cst.workflow.CSTNode;
import it.velrotix.integration.cst.workflow.library.CSTNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;

public class CSTUtils extends IntegrationUtils {
    public static final String CST_LABEL = CSTNodeManager.getString("cst.label.prefs.cst");

    private static final String EXTAPPS_LABEL = CSTNodeManager.getString("cst.label.prefs.external.apps");
    private static final String CAE_APPS_LABEL = CSTNodeManager.getString("cst.label.prefs.external.cae");
    private static final String GENERAL_LABEL = CSTNodeManager.getString("cst.label.prefs.general");
    private static final String CST_EXE_FILE_LABEL = CSTNodeManager.getString("cst.label.prefs.cstexe");

    private static final Icon CST_ICON_PREF = CSTNodeManager.getIcon("cst.icon.pref.24");

    public static final String[] EXTEAPPS_PATH = new String[] { EXTAPPS_LABEL };
    /**
     * Nested labels, outermost first, passed to the superclass as this node's location in the
     * preferences tree.
     */
    public static final String[] CST_PATH = new String[] { EXTAPPS_LABEL, CAE_APPS_LABEL, CST_LABEL };

    /**
     * Storage key under which the executable path is kept in local machine storage.
     */
    private static final String CST_EXE_FILE_KEY = "cst.cstexe";

    private FilePropertyImpl cstEXEFileProperty;

    /**
     * Created on the first call to getInstace and reused on every later call.
     */
    private static CSTUtils instance = null;

    public CSTUtils() {
        super(CST_PATH);
    }

    /**
     * @param os  OS family
     * @param x64 true for a 64 bit OS
     */
    public CSTUtils(final OSUtils.OSFamily os, final boolean x64) {
        super(CST_PATH, os, x64);
    }

    /**
     * Returns the shared instance and builds it with the no-argument constructor on first use.
     */
    public static CSTUtils getInstace() {
        if (instance == null) {
            instance = new CSTUtils();
        }
        return instance;
    }

    public Action getPreferencesAction() {
        return new PreferencesAction(this, CST_LABEL, CST_ICON_PREF);
    }

    @Override
    protected void createPreferences(Class<?> storageClass, String[] nodePath) {
        super.createPreferences(storageClass, nodePath);

        Category cstGeneral = new Category(nodePath, GENERAL_LABEL);

        File defCSTEXEFile = getDefaultCSTEXEFile();
        // The default file is passed to the storage as well as used below, so the property has a
        // fallback value from the start.
        cstEXEFileProperty = new FilePropertyImpl(
                CST_EXE_FILE_KEY,
                new LocalMachineStorage(storageClass, defCSTEXEFile),
                CST_EXE_FILE_LABEL
        );
        // A stored path that is null or no longer readable is replaced by the default executable.
        // This happens each time the preferences are built, so a stale entry does not survive.
        if (cstEXEFileProperty.getValue() == null || !cstEXEFileProperty.getValue().canRead()) {
            cstEXEFileProperty.setValue(defCSTEXEFile);
        }
        cstGeneral.addProperty(cstEXEFileProperty);

        addCategory(cstGeneral);

        // The same 16-pixel node icon is used for the closed, open and leaf states of the CST
        // path.
        putPathClosedIcon(nodePath, CSTNode.ICON16);
        putPathOpenIcon(nodePath, CSTNode.ICON16);
        putPathLeafIcon(nodePath, CSTNode.ICON16);
    }

    /**
     * Reads the property of the shared instance, so it needs createPreferences to have run on that
     * instance. Before that, the field is still null.
     */
    public static File getCSTEXEFile() {
        return getInstace().cstEXEFileProperty.getValue();
    }

    /**
     * Resolves the default executable through Resources.getGlobalFile from a fixed file name, not
     * from any stored setting.
     */
    private static File getDefaultCSTEXEFile() {
        return Resources.getGlobalFile("CST DESIGN ENVIRONMENT.exe");
    }

}
