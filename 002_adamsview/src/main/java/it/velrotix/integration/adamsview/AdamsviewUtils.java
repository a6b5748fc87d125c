/*
 * Registers the Adams/View preferences and serves them through a lazily created shared instance.
 * createPreferences sets the pool-size default to the one-run limit before delegating to the
 * superclass. It then adds a general category holding the executable-file property and gives the
 * preference node the same ICON16 for its closed, open and leaf states. getAdamsviewEXEFile reads
 * that property through getInstance, so the property must have been created on the shared instance
 * first. Any property change event restores the inherited maximum pool size to its default and
 * enables it.
 */
package it.velrotix.integration.adamsview;

import it.velrotix.integration.adamsview.workflow.AdamsviewNode;
import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Utility class for the integration of Adams/View.
 */
public class AdamsviewUtils extends IntegrationUtils implements PropertyChangeListener
{
    public static final String ADAMSVIEW_LABEL = AdamsviewNodeManager.getString("adamsview.label.prefs.adamsview"); //$NON-NLS-1$

    private static final String EXTAPPS_LABEL = AdamsviewNodeManager.getString("adamsview.label.prefs.external.apps"); //$NON-NLS-1$
    private static final String CAE_APPS_LABEL = AdamsviewNodeManager.getString("adamsview.label.prefs.external.cae"); //$NON-NLS-1$

    private static final String GENERAL_LABEL = AdamsviewNodeManager.getString("adamsview.label.prefs.general"); //$NON-NLS-1$
    private static final String ADAMSVIEW_EXE_FILE_LABEL = AdamsviewNodeManager.getString("adamsview.label.prefs.adamsviewexe"); //$NON-NLS-1$

    public static final Icon ICON_PREF = AdamsviewNodeManager.getIcon("adamsview.icon.pref.24"); //$NON-NLS-1$

    // the paths of the preferences
    public static final String[] EXTEAPPS_PATH = { EXTAPPS_LABEL };
    /**
     * Preference node path that nests the Adams/View page under the external-applications and
     * CAE-applications groups; both constructors pass it to the superclass.
     */
    public static final String[] ADAMSVIEW_PATH = { EXTAPPS_LABEL, CAE_APPS_LABEL, ADAMSVIEW_LABEL };

    /**
     * Storage key under which the executable path is saved; changing it orphans values already
     * stored under the old key.
     */
    private static final String ADAMSVIEW_EXE_FILE_KEY = "adamsview.adamsviewexe"; //$NON-NLS-1$
    
    /**
     * Default maximum pool size: one run at a time.
     */
    private static final int ADAMSVIEW_MAX_POOL_SIZE = 1;

    private static AdamsviewUtils instance;

    private FilePropertyImpl adamsviewEXEFileProperty;

    public AdamsviewUtils() {
        super(ADAMSVIEW_PATH);
    }

    public AdamsviewUtils(final OSUtils.OSFamily os, final boolean x64) {
        super(ADAMSVIEW_PATH, os, x64);
    }

    @Override
    protected void createPreferences(final Class<?> storageClass, final String[] nodePath) {
        // Set before the superclass call so that call already runs with the one-run default in
        // place.
        setMaximumPoolSizeDefault(ADAMSVIEW_MAX_POOL_SIZE);

        super.createPreferences(storageClass, nodePath);

        final Category adamsviewGeneral = new Category(nodePath, GENERAL_LABEL);

        // The executable path is kept in a LocalMachineStorage built on the given storage class,
        // under ADAMSVIEW_EXE_FILE_KEY.
        adamsviewEXEFileProperty = new FilePropertyImpl(ADAMSVIEW_EXE_FILE_KEY, new LocalMachineStorage((Class) storageClass, ""), //$NON-NLS-1$
                ADAMSVIEW_EXE_FILE_LABEL);
        adamsviewGeneral.addProperty(adamsviewEXEFileProperty);

        addCategory(adamsviewGeneral);

        // Set node icons
        putPathClosedIcon(nodePath, AdamsviewNode.ICON16);
        putPathOpenIcon(nodePath, AdamsviewNode.ICON16);
        putPathLeafIcon(nodePath, AdamsviewNode.ICON16);
    }

    /**
     * The first call creates the instance with the no-argument constructor, not with an explicit
     * OS family and architecture; every later call returns that same object.
     */
    public static AdamsviewUtils getInstance() {
        if (instance == null) {
            instance = new AdamsviewUtils();
        }

        return instance;
    }

    /**
     * The property field is assigned only in createPreferences, so this dereferences null if that
     * method has not run on the shared instance.
     */
    public static File getAdamsviewEXEFile() {
        return getInstance().adamsviewEXEFileProperty.getValue();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // The event's contents are ignored: every notification resets the pool-size property to
        // maxPoolSizeDefault and re-enables it.
        maxPoolSizeProperty.setValue(maxPoolSizeDefault);
        maxPoolSizeProperty.setEnabled(true);
    }

    /**
     * Builds a new action on each call, bound to this instance and using the Adams/View label and
     * preference icon.
     */
    public Action getPreferencesAction() {
        return new PreferencesAction(this, ADAMSVIEW_LABEL, ICON_PREF);
    }

}
