/*
 * Sets up the subprocess integration's preferences under the three-element SUBPROCESS_PATH, which
 * both constructors pass to IntegrationUtils. When createPreferences is called, it builds one
 * category holding a single integer property for nesting, adds that category through the
 * superclass and gives the path the subprocess icon in its closed, open and leaf states.
 * getAllowedNestingLevels reads that property, so it relies on createPreferences having run first.
 * getPreferencesAction opens the preferences under the subprocess label and icon.
 */
package it.velrotix.integration.subprocess;

import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import javax.swing.Action;

public class SubprocessUtils extends IntegrationUtils {
    public static final String SUBPROCESS_LABEL = "Subprocess";
    public static final String[] EXTEAPPS_PATH = new String[] {EXTAPPS_LABEL};
    public static final String[] SUBPROCESS_PATH = new String[] {EXTAPPS_LABEL, LOGIC_LABEL, SUBPROCESS_LABEL};
    
    private static final String GENERAL_LABEL = SubprocessNodeManager.getString("subprocess.preferences.label");
    private static final String SUBPROCESS_NESTED_KEY = "subprocess.nested.levels";
    private static final String SUBPROCESS_NESTED_LABEL = SubprocessNodeManager.getString("subprocess.max.nested.level.label");
    private static final String SUBPROCESS_NESTED_DESC = SubprocessNodeManager.getString("subprocess.max.nested.level.description");
    
    private IntPropertyImpl allowedNestedSubprocess;
    
    
    public SubprocessUtils() {
        super(SubprocessUtils.SUBPROCESS_PATH);
    }

    public SubprocessUtils(OSUtils.OSFamily os, boolean x64) {
        super(SubprocessUtils.SUBPROCESS_PATH, os, x64);
    }

    @Override
    protected void createPreferences(Class<?> storageClass, String[] nodePath) {
        Category subprocessGeneral = new Category(nodePath, GENERAL_LABEL);
        // The property is kept per machine through a LocalMachineStorage bound to storageClass,
        // and is built with the numbers 10, 1 and 999 beside its key, label and description.
        allowedNestedSubprocess = new IntPropertyImpl(SUBPROCESS_NESTED_KEY, new LocalMachineStorage(storageClass, false), 10, 1, 999, SUBPROCESS_NESTED_LABEL, SUBPROCESS_NESTED_DESC);
        subprocessGeneral.addProperty(allowedNestedSubprocess);
        super.addCategory(subprocessGeneral);
        putPathClosedIcon(nodePath, SubprocessNode.ICON16);
        putPathOpenIcon(nodePath, SubprocessNode.ICON16);
        putPathLeafIcon(nodePath, SubprocessNode.ICON16);
    }

    @Override
    public Action getPreferencesAction() {
        return new PreferencesAction(this, SUBPROCESS_LABEL, SubprocessNode.ICON16);
    }
    
    /**
     * Throws NullPointerException if called before createPreferences has assigned the property.
     */
    public int getAllowedNestingLevels() {
        return allowedNestedSubprocess.getValue();
    }
}
