package it.velrotix.integration.calculator;

import it.velrotix.integration.calculator.workflow.CalculatorNode;
import it.velrotix.integration.calculator.workflow.library.CalculatorNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;

/**
 * Calculator Node Utilities.
 */
public class CalculatorUtils extends IntegrationUtils {
    /**
     * Localized display label, also the last element of CALCULATOR_PATH.
     */
    public static final String CALCUALTOR_LABEL = CalculatorNodeManager.getString("calculator.label");
    /**
     * Menu path for the node: external applications, then scripts, then the calculator label. Both
     * constructors pass it to the superclass.
     */
    private static String[] CALCULATOR_PATH = {EXTAPPS_LABEL, SCRIPTS_LABEL, CALCUALTOR_LABEL};
    private static final String PREFERENCES_LABEL = CalculatorNodeManager.getString("calculator.label.edit.prefs");

    /**
     * Create an instance of the Utilities class for the current OS.
     */
    public CalculatorUtils() {
        super(CALCULATOR_PATH);
    }

    /**
     * Create an instance of the Utilities class for a given OS.
     *
     * @param os   the OS
     * @param x64  whether it is a 64bit version
     */
    public CalculatorUtils(final OSUtils.OSFamily os, final boolean x64) {
        super(CALCULATOR_PATH, os, x64);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPreferences(Class<?> storageClass, String[] nodePath) {
        // The superclass builds the preferences first, so the removal and icon overrides below act
        // on what it created.
        super.createPreferences(storageClass, nodePath);
        getProcessCategory().removeProperty(getCOMArchProp());
        // One 16-pixel icon serves for the closed, open and leaf states of the path.
        putPathClosedIcon(nodePath, CalculatorNode.ICON16);
        putPathOpenIcon(nodePath, CalculatorNode.ICON16);
        putPathLeafIcon(nodePath, CalculatorNode.ICON16);
    }

    /**
     * Get a PreferencesAction for the Platform Utilities.
     * This allows to edit globals actions preferences at runtime.
     *
     * @return the Action for the Preferences menu item.
     */
    public Action getPreferencesAction() {
        // The menu icon is the node icon with the preferences overlay drawn over it.
        return new PreferencesAction(this, PREFERENCES_LABEL,
            IntegrationNodeEditor.getOverlayedIcon(CalculatorNode.ICON16,
                                                   IntegrationNodeEditor.PREFS_OVERLAY_ICON));
    }
}
