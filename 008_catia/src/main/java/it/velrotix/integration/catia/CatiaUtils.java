/*
 * Builds the CATIA entry of the integration preferences under the external apps, CAD apps and
 * CATIA path, and ties the process-pool size to the keep-alive switch. createPreferences must run
 * before isVisible, because it creates the visibility property. It also locks keep-alive off
 * outside the Windows family and registers this object as the keep-alive listener. From then on,
 * keep-alive on pins the pool to one process and disables its setting, and keep-alive off restores
 * the default size and re-enables it.
 */
package it.velrotix.integration.catia;

import it.velrotix.integration.catia.workflow.CatiaNode;
import it.velrotix.integration.catia.workflow.library.CatiaNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.system.ShellEnvironment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;

public class CatiaUtils extends IntegrationUtils implements PropertyChangeListener {

    public final static String CATIA_LABEL = CatiaNodeManager.getString("catia.prefs.label.catia");
    private static final String GENERAL_LABEL = CatiaNodeManager.getString("catia.prefs.label.general");
    private static final String CATIA_VISIBLE_LABEL = CatiaNodeManager.getString("catia.prefs.visible");

    public final static String[] EXTEAPPS_PATH = new String[] {EXTAPPS_LABEL};
    public final static String[] CATIA_PATH = new String[] {EXTAPPS_LABEL, CAD_APPS_LABEL, CATIA_LABEL};

    private static final String CATIA_VISIBLE_KEY = "catia.process.visible";
    private static final String PREFERENCES_LABEL = CatiaNodeManager.getString("catia.prefs.label.catia");
    public static final Icon ICON_PREF = CatiaNodeManager.getIcon("catia.icon.pref.24");

    private BooleanProperty catiaVisible;

    /**
     * Pool size used whenever keep-alive is in force, both for getMaximumPoolSize and for the
     * pinned property value.
     */
    private final static int COM_POOL_SIZE = 1;

    public int getComPool() {
        return COM_POOL_SIZE;
    }

    /**
     * The Windows-host test also lets a non-Windows os setting return the stored value, for
     * example os LINUX on a Windows machine.
     */
    @Override
    public boolean isKeepAlive() {
        // Keep-alive is honoured only for the Windows OS family or on Windows. Otherwise it reads false,
        // whatever value is stored.
        if (os == OSUtils.OSFamily.WIN || ShellEnvironment.isWindowsSystem())
            return super.isKeepAlive();

        return false;
    }

    @Override
    public int getMaximumPoolSize() {
        // With keep-alive on, one pooled process is used whatever the stored maximum says, and
        // otherwise the superclass setting applies.
        if (isKeepAlive())
            return COM_POOL_SIZE;

        return super.getMaximumPoolSize();
    }

    public CatiaUtils() {
        super(CATIA_PATH);
    }

    public CatiaUtils(OSUtils.OSFamily os, boolean x64) {
        super(CATIA_PATH, os, x64);
    }

    @Override
    public void createPreferences(Class<?> storageClass, String[] nodePath) {
        super.createPreferences(storageClass, nodePath);

        Category catiaGeneral = new Category(nodePath, GENERAL_LABEL);

        final LocalMachineStorage catiaVisibleStorage = new LocalMachineStorage(storageClass, false);

        // CATIA visible
        catiaVisible = new BooleanPropertyImpl(CATIA_VISIBLE_KEY, catiaVisibleStorage, CATIA_VISIBLE_LABEL);

        // Outside the Windows family the visibility property is still created, so isVisible works,
        // but it is not listed in the General category.
        if (os == OSUtils.OSFamily.WIN) {
            catiaGeneral.addProperty(catiaVisible);
        } else {
            keepAliveProperty.setEnabled(false);
            keepAliveProperty.setValue(false);
        }

        // Registered after the forced false value above, so that write never reaches
        // propertyChange, and the line after this one sets the initial enabled state instead.
        keepAliveProperty.addPropertyChangeListener(this);

        addCategory(catiaGeneral);

        // Disabled exactly when keep-alive is on, matching what propertyChange keeps up
        // afterwards.
        getMaximumPoolSizeProp().setEnabled(! isKeepAlive());

        // icons
        putPathClosedIcon(nodePath, CatiaNode.ICON16);
        putPathOpenIcon(nodePath, CatiaNode.ICON16);
        putPathLeafIcon(nodePath, CatiaNode.ICON16);
    }

    public Category getProcessCategory() {
        return super.categoryProcess;
    }

    /**
     * Reads the property assigned in createPreferences, and before that call catiaVisible is still
     * null.
     */
    public boolean isVisible() {
        return catiaVisible.getValue();
    }

    public Action getPreferencesAction() {
        return new PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
    }

    /**
     * Ignores the event's contents and recomputes from isKeepAlive, so when that returns false the
     * pool reverts to maxPoolSizeDefault and becomes editable again.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (isKeepAlive()) {
            maxPoolSizeProperty.setValue(COM_POOL_SIZE);
            maxPoolSizeProperty.setEnabled(false);
        } else {
            maxPoolSizeProperty.setValue(maxPoolSizeDefault);
            maxPoolSizeProperty.setEnabled(true);
        }
    }

}
