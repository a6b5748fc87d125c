/*
 * Gives the Mathcad integration its own preferences on top of the shared integration utilities,
 * filed under a fixed path of external apps, then application, then Mathcad. When
 * createPreferences runs, it builds the inherited preferences, takes the pool-size setting off the
 * process category, and adds a general category holding a visibility flag stored on the local
 * machine. It also sets the tree icons for the node. isVisible reads a field that only
 * createPreferences assigns, so createPreferences has to run first. getPreferencesAction opens
 * these preferences for this instance.
 */
package it.velrotix.integration.mathcad;

import it.velrotix.integration.mathcad.workflow.MathcadNode;
import it.velrotix.integration.mathcad.workflow.library.MathcadNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.LocalMachineStorage;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Extends the IntegrationUtils class adding mathcadVisible preference.
 */
public class MathcadUtils extends IntegrationUtils {
    public static final String MATHCAD_LABEL =
            MathcadNodeManager.getString("mathcad.label.mathcad");
    private static final String EXTAPPS_LABEL =
            MathcadNodeManager.getString("mathcad.prefs.label.external.apps");
    private static final String APPLICATIONS_LABEL =
            MathcadNodeManager.getString("mathcad.prefs.label.external.application");

    private static final String GENERAL_LABEL =
            MathcadNodeManager.getString("mathcad.prefs.label.general");
    private static final String MATHCAD_VISIBLE_LABEL =
            MathcadNodeManager.getString("mathcad.prefs.label.visible");
    private static final String PREFERENCES_LABEL =
            MathcadNodeManager.getString("mathcad.prefs.label.mathcad");
    private static final Icon ICON_PREF =
            MathcadNodeManager.getIcon("mathcad.icon.pref.24");

    /**
     * Preference tree path handed to both constructors; the order runs from the outermost node to
     * the Mathcad leaf.
     */
    private static final String[] MATHCAD_PATH = {EXTAPPS_LABEL,
                                                  APPLICATIONS_LABEL,
                                                  MATHCAD_LABEL};
    
    /**
     * Storage key for the visibility flag, so a stored value is found again under this same name.
     */
    private static final String MATHCAD_VISIBLE_KEY = "mathcad.process.visible";

    /**
     * Stays null until createPreferences runs; isVisible depends on it.
     */
    private BooleanProperty mathcadVisible;

    /** Builds a Mathcad Utils for the current OS/Arch environment. */
    public MathcadUtils() {
        super(MATHCAD_PATH);
    }

    /**
     * Builds a <code>MathcadUtils</code> for <code>OS</code>
     * <code>os</code> and architecture <code>x64</code>.
     *
     * @param os OS type for utils application.
     * @param x64 if <code>true</code>, architecture is x64, else
     * architecture is x86.
     */ 
    public MathcadUtils(final OSUtils.OSFamily os, final boolean x64) {
        // Same path as the default constructor, but for a given OS family and for x64 (true) or
        // x86 (false).
        super(MATHCAD_PATH, os, x64);
    }

    @Override
    public void createPreferences(final Class storageClass,
                                  final String[] nodePath) {
        // The inherited categories are built first, so the process category and its pool-size
        // property exist before they are read below.
        super.createPreferences(storageClass, nodePath);
        
        final Category processCategory = getProcessCategory();
        // getMaximumPoolSize here always answers 1, so the editable pool-size property is taken
        // off the process category.
        processCategory.removeProperty(getMaximumPoolSizeProp());
        
        final Category generalCategory = new Category(nodePath,
                                                     GENERAL_LABEL);
        // The flag lives in local-machine storage keyed by storageClass and is read back by
        // isVisible, which Mathcad uses when it starts the application.
        mathcadVisible =
                new BooleanPropertyImpl(MATHCAD_VISIBLE_KEY,
                                        new LocalMachineStorage(storageClass, false),
                                        MATHCAD_VISIBLE_LABEL);
        generalCategory.addProperty(mathcadVisible);
        
        addCategory(generalCategory);
        
        // The same 16-pixel Mathcad icon is used for the closed, open and leaf states of the node.
        putPathClosedIcon(nodePath, MathcadNode.ICON16);
        putPathOpenIcon(nodePath, MathcadNode.ICON16);
        putPathLeafIcon(nodePath, MathcadNode.ICON16);
    }
    
    public int getMaximumPoolSize() {
        // Only one Mathcad process at a time.
        return 1;
    }

    public boolean isVisible() {
        return mathcadVisible.getValue();
    }

    /**
     * Each call builds a new action bound to this instance, with the preferences label and
     * 24-pixel icon.
     */
    public Action getPreferencesAction() {
        return new IntegrationUtils.PreferencesAction(this,
                                                      PREFERENCES_LABEL,
                                                      ICON_PREF);
    }
}
