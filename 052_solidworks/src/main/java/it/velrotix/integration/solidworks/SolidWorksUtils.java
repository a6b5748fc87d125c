/*
 * Supplies preferences and environment lookups for a SolidWorks integration under the
 * SOLIDWORKS_PATH node. createPreferences adds a general category whose visibility flag is shown
 * only on Windows, removes the inherited pool size entry and sets the node icons. A lazily created
 * shared instance backs the static isVisible. getSolidWorksExe finds the application executable
 * through the Windows registry and uses no preference state. The COM pool size is fixed at one.
 */
package it.velrotix.integration.solidworks;

import it.velrotix.integration.solidworks.workflow.SolidWorksNode;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.util.system.windows.Registry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.Icon;

public class SolidWorksUtils extends IntegrationUtils implements PropertyChangeListener {

    private static final Icon ICON_PREF = SolidWorksNodeManager.getIcon("solidworks.icon.pref.24");
    private static final String SW_LABEL = SolidWorksNodeManager.getString("solidworks.label.preferences");
    public static final String SOLIDWORKS_LABEL = SolidWorksNodeManager.getString("solidworks.prefs.label.solidworks");
    private static final String GENERAL_LABEL = SolidWorksNodeManager.getString("solidworks.prefs.label.general");
    private static final String SOLIDWORKS_VISIBLE_LABEL = SolidWorksNodeManager.getString("solidworks.prefs.visible");

    public static final String[] EXTEAPPS_PATH =
	    new String[]{IntegrationUtils.EXTAPPS_LABEL};

    public static final String[] SOLIDWORKS_PATH = new String[]{IntegrationUtils.EXTAPPS_LABEL,
	    IntegrationUtils.CAD_APPS_LABEL, SOLIDWORKS_LABEL};
    private static final String SOLIDWORKS_PROCESS_MAX_REUSE_KEY = "solidworks.process.max.reuse";

    private static final String SOLIDWORKS_VISIBLE_KEY = "solidworks.process.visible";
    private static final String SOLIDWORKS_SIMULATION_DLL_KEY = "solidworks.process.simulation.dll";

    private BooleanProperty solidWorksVisible;

    /**
     * Created on the first call to getInstance; isVisible reads its flag through it.
     */
    private static SolidWorksUtils instance;

    /**
     * Returned by both the instance and the static pool size getters.
     */
    private static final int COM_POOL_SIZE = 1;

    public SolidWorksUtils() {
	super(SOLIDWORKS_PATH);
    }

    public SolidWorksUtils(OSUtils.OSFamily os, boolean x64) {
	super(SOLIDWORKS_PATH, os, x64);
    }

    /**
     * Resolves the executable in two registry reads: first the class ID registered for the
     * SldWorks.Application ProgID, then that class's LocalServer32 value. Returns null when either
     * read yields null.
     */
    public static File getSolidWorksExe() throws IOException {
	// Integer.MIN_VALUE is HKEY_CLASSES_ROOT (0x80000000)
	String clsid = Registry.readRegStr(Integer.MIN_VALUE, "SldWorks.Application\\CLSID", "");
	if (clsid == null) {
	    return null;
	}
	String exeString = Registry.readRegStr(Integer.MIN_VALUE, "CLSID\\" + clsid + "\\LocalServer32", "");
	if (exeString == null) {
	    return null;
	}
	// Canonicalization may touch the file system and throw IOException, which propagates to the
	// caller.
	return new File(exeString).getCanonicalFile();
    }

    protected void createPreferences(final Class<?> storageClass, final String[] nodePath) {
	super.createPreferences(storageClass, nodePath);

	Category solidworksGeneral = new Category(nodePath, GENERAL_LABEL);
	solidWorksVisible = new BooleanPropertyImpl(SOLIDWORKS_VISIBLE_KEY,
		new LocalMachineStorage(storageClass, false), SOLIDWORKS_VISIBLE_LABEL);

	// The flag is created on every system but only shown on Windows.
	if (ShellEnvironment.isWindowsSystem()) {
	    solidworksGeneral.addProperty(solidWorksVisible);
	}

	addCategory(solidworksGeneral);

	// Pool size is fixed at COM_POOL_SIZE, so the inherited editable entry is removed.
	getProcessCategory().removeProperty(getMaximumPoolSizeProp());

	putPathClosedIcon(nodePath, SolidWorksNode.ICON16);
	putPathOpenIcon(nodePath, SolidWorksNode.ICON16);
	putPathLeafIcon(nodePath, SolidWorksNode.ICON16);
    }

    public int getMaximumPoolSize() {
	return COM_POOL_SIZE;
    }

    public static SolidWorksUtils getInstance() {
	// Built with the no-argument constructor; later calls return this same object.
	if (instance == null) {
	    instance = new SolidWorksUtils();
	}
	return instance;
    }

    public static boolean isVisible() {
	// Reads the flag from the shared instance, not from any instance the caller built with the
	// OS-specific constructor.
	return getInstance().solidWorksVisible.getValue();
    }

    public static int getSolidWorksMaximumPoolSize() {
	return COM_POOL_SIZE;
    }

    public Action getPreferencesAction() {
	return new PreferencesAction(this, SW_LABEL, ICON_PREF);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {

	// Ignores the event and keeps the pool size control disabled.
	maxPoolSizeProperty.setEnabled(false);
    }

}
