package it.velrotix.integration.abaqus;

import it.velrotix.integration.abaqus.workflow.ABAQUSNode;
import it.velrotix.integration.abaqus.workflow.library.ABAQUSNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.props.SelectProperty;
import it.velrotix.util.props.SelectPropertyImpl;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * This class represents a set of shared Utils to be used with and into the
 * ABAQUS Integration and Integration Services, and all related classes. It is
 * responsible also for GUI's and system resources management. If you need to
 * check the Operative System in which the Integration is running, you can ask
 * this object.
 */
public class ABAQUSUtils extends IntegrationUtils {

    /**
     * This constant label represents the Application name.
     */
    public final static String ABAQUS_LABEL =
            ABAQUSNodeManager.getString("abaqus.prefs.label.abaqus.name");

    /**
     * This constant represents the preferences Window general label.
     */
    private final static String GENERAL_LABEL =
            ABAQUSNodeManager.getString("abaqus.prefs.label.general");

    /**
     * This constant represents the preferences Window external label.
     */
    private final static String EXTAPPS_LABEL =
            ABAQUSNodeManager.getString("abaqus.prefs.label.external.apps");

    private final static String CAE_APPS_LABEL =
            ABAQUSNodeManager.getString("abaqus.prefs.label.external.cae");

    /**
     * Preferences tree path, outermost first: external applications, then CAE, then the ABAQUS
     * node. Both constructors hand it to the superclass, so reordering it moves the node in the
     * tree.
     */
    private final static String[] ABAQUS_PATH = {EXTAPPS_LABEL, CAE_APPS_LABEL,
            ABAQUS_LABEL};

    /**
     * This constant represents the Preferences Window name.
     */
    private final static String PREFERENCES_LABEL =
            ABAQUSNodeManager.getString("abaqus.label.preferences");

    /**
     * This constant represents the Preferences icon.
     */
    public final static Icon ICON_PREF =
            ABAQUSNodeManager.getIcon("abaqus.icon.prefs.24");

    /**
     * This constant represents the ABAQUS_VERSION's key in the preferences
     * window.
     */
    private final static String ABAQUS_VERSION_KEY = "abaqus.version";

    /**
     * This constant represents the ABAQUS_VERSION's label in the preferences
     * window.
     */
    private static final String ABAQUS_VERSION_LABEL =
            ABAQUSNodeManager.getString("abaqus.prefs.label.version");

    /**
     * This constant represents the ABAQUS_VERSION 6.10's label in the
     * preferences window.
     */
    private static final String ABAQUS_VERSION_610_LABEL =
            ABAQUSNodeManager.getString("abaqus.prefs.label.version.610");

    /**
     * This constant represents the ABAQUS_VERSION 6.11's label in the
     * preferences window.
     */
    private static final String ABAQUS_VERSION_611_LABEL =
            ABAQUSNodeManager.getString("abaqus.prefs.label.version.611");

    /**
     * This constant represents the ABAQUS_VERSION 6.10's key in the
     * preferences window.
     */
    private final static int ABAQUS_VERSION_610 = 610;

    /**
     * This constant represents the ABAQUS_VERSION 6.11's key in the
     * preferences window.
     */
    private final static int ABAQUS_VERSION_611 = 611;

    /**
     * This constant represents the ABAQUS_VERSION's keys.
     */
    @SuppressWarnings("boxing") private static final Integer[] ABAQUS_VERSION_KEYS = {
            ABAQUS_VERSION_610, ABAQUS_VERSION_611};

    /**
     * This constant represents the ABAQUS_VERSION's labels in the preferences
     * window.
     */
    private static final String[] ABAQUS_VERSION_LABELS = {
            ABAQUS_VERSION_610_LABEL, ABAQUS_VERSION_611_LABEL};
    
    /**
     * This constant represents the Default ABAQUS_VERSION.
     */
    private static final int DEFAULT_ABAQUS_VERSION_KEY = ABAQUS_VERSION_611;

    /**
     * Null until createPreferences runs, so getABAQUSVersion must not be called before it.
     */
    private SelectProperty<Integer, String> abaqusVersionProperty;

    /**
     * The default constructor. This object is created with the style of the
     * current operative system and its architecture.
     */
    public ABAQUSUtils() {
        super(ABAQUS_PATH);
    }
    
    /**
     * Constructor. This object is created with the style of the
     * provided operative system.
     * 
     * @param os
     *            the operative system family
     * @param is64Bit
     *            a boolean which is true if and only if the provided operative
     *            system is 64 bit
     */
    public ABAQUSUtils(final OSUtils.OSFamily os, final boolean is64Bit) {
        super(ABAQUS_PATH, os, is64Bit);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("MagicNumber")
    @Override
    public void createPreferences(final Class storageClass, final String[] nodePath) {
        super.createPreferences(storageClass, nodePath);
        final Category abaqusGeneral = new Category(nodePath, GENERAL_LABEL);

        // ABAQUS_VERSION_KEYS and ABAQUS_VERSION_LABELS are parallel arrays: the key at index i is
        // shown with the label at index i (610 with the 6.10 label, 611 with the 6.11 label). A
        // new version needs an entry at the same index in both. The storage is given
        // DEFAULT_ABAQUS_VERSION_KEY (611) as its default.
        abaqusVersionProperty = new SelectPropertyImpl(ABAQUS_VERSION_KEY,
                new LocalMachineStorage(storageClass, DEFAULT_ABAQUS_VERSION_KEY), ABAQUS_VERSION_KEYS,
                ABAQUS_VERSION_LABELS, ABAQUS_VERSION_LABEL);
        abaqusGeneral.addProperty(abaqusVersionProperty);

        addCategory(abaqusGeneral);

        // The node path uses the same ICON16 image whether it is closed, open or a leaf.
        putPathClosedIcon(nodePath, ABAQUSNode.ICON16);
        putPathOpenIcon(nodePath, ABAQUSNode.ICON16);
        putPathLeafIcon(nodePath, ABAQUSNode.ICON16);
    }
    
    /**
     * Provides the selected ABAQUS_VERSION key.
     * 
     * @return the key corresponding to the selected ABAQUSVersion label
     */
    public int getABAQUSVersion() {
        // Every key is an Integer, as all ABAQUS_VERSION_KEYS are. Unboxing a null selected key,
        // or calling this before createPreferences, throws NullPointerException.
        return abaqusVersionProperty.getSelectedKey();
    }

    /**
     * Provides the action which opens the ABAQUS preferences.
     * 
     * @return the preferences action
     */
    public Action getPreferencesAction() {
        // A new action is built on each call.
        return new PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
    }

}
