package it.velrotix.integration.excel;

import it.velrotix.integration.excel.workflow.ExcelNode;
import it.velrotix.integration.excel.workflow.library.ExcelNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.LocalMachineStorage;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Utility class to manage Excel specific configurations settings.
 */
public class ExcelUtils extends IntegrationUtils {

    public static final String EXCEL_LABEL =
        ExcelNodeManager.getString("excel.prefs.label.excel");
    private static final String APPLICATIONS_LABEL =
        ExcelNodeManager.getString("excel.prefs.label.external.application");
    private static final String EXTAPPS_LABEL =
        ExcelNodeManager.getString("excel.prefs.label.external.apps");
    private static final String GENERAL_LABEL =
        ExcelNodeManager.getString("excel.prefs.label.general");
    private static final String EXCEL_IS_VISIBLE_LABEL =
        ExcelNodeManager.getString("excel.prefs.isvisible");

    private static final String PREFERENCES_LABEL =
        ExcelNodeManager.getString("excel.prefs.label.excel.preferences");
    private static final Icon ICON_PREF =
        ExcelNodeManager.getIcon("excel.icon.pref.24");

    private static final String EXCEL_IS_VISIBLE_KEY = "excel.is.visible";

    /**
     * Stays null until createPreferences runs, so isVisible() throws NullPointerException if
     * called before that.
     */
    private BooleanPropertyImpl isVisible;

    public boolean isVisible() {
        return isVisible.getValue();
    }

    /**
     * Preference tree path handed to both superclass constructors. It names the external
     * applications category, then applications, then Excel.
     */
    private static final String[] EXCEL_PATH = new String[] {
        EXTAPPS_LABEL, APPLICATIONS_LABEL, EXCEL_LABEL
    };

    /**
     * Create an instance of Excel utility class
     */
    public ExcelUtils() {
        super(EXCEL_PATH);
    }

    /**
     * Create an instance of Excel utility class for the given OS family and
     * bits.
     * 
     * @param os     OSFamily
     * @param x64    boolean x64
     */
    public ExcelUtils(OSUtils.OSFamily os, boolean x64) {
        super(EXCEL_PATH, os, x64);
    }

    public void createPreferences(Class storageClass, String[] nodePath) {
        // The superclass setup for nodePath runs before the Excel general category is added to it.
        super.createPreferences(storageClass, nodePath);
        
        Category generalCategory = new Category(nodePath, GENERAL_LABEL);

        // The visibility flag is kept in LocalMachineStorage for storageClass under
        // EXCEL_IS_VISIBLE_KEY. The same instance backs both the category property and
        // isVisible().
        this.isVisible = new BooleanPropertyImpl(EXCEL_IS_VISIBLE_KEY, new LocalMachineStorage(
                storageClass, false), EXCEL_IS_VISIBLE_LABEL);

        generalCategory.addProperty(this.isVisible);
        addCategory(generalCategory);
      
        // One 16 pixel node icon serves the closed, open and leaf states of the preference node.
        putPathClosedIcon(nodePath, ExcelNode.ICON16);
        putPathOpenIcon(nodePath, ExcelNode.ICON16);
        putPathLeafIcon(nodePath, ExcelNode.ICON16);
    }

    /**
     * Returns an <code>Action</code> that will open the ExcelUtils
     * preferences dialog when <code>PreferencesAction.actionPerformed</code> is
     * invoked.
     * 
     * @return An action that opens the preferences dialog of Excel
     *         configuration settings .
     */
    public Action getPreferencesAction() {
        return new PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
    }
}
