/*
 * Registers a preference category for a SolidWorks flow-simulation integration under the
 * SOLIDWORKS_PATH node and exposes the stored values to callers. createPreferences builds four
 * properties: the executable file, a product API string, an EFD directory and a boolean flag. It
 * groups them in a general category, drops the inherited maximum pool size entry and sets the node
 * icons. The getters and checkFiles then read those properties. Every getter dereferences a field
 * that only createPreferences assigns, so it must have run first, and propertyChange keeps the
 * pool size control disabled.
 */
package it.velrotix.integration.solidworks;

import it.velrotix.integration.solidworks.workflow.SolidWorksFlowNode;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FileProperty;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.props.StringProperty;
import it.velrotix.util.props.StringPropertyImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;

public class SolidWorksFlowUtils extends IntegrationUtils implements PropertyChangeListener {

    private static final Icon ICON_PREF = SolidWorksNodeManager.getIcon("solidworks.icon.pref.24");

    private static final String SW_LABEL = SolidWorksNodeManager.getString("solidworksflow.label.preferences");

    public static final String SOLIDWORKS_LABEL = SolidWorksNodeManager
	    .getString("solidworksflow.prefs.label.solidworksflow");

    private static final String GENERAL_LABEL = SolidWorksNodeManager.getString("solidworksflow.prefs.label.general");

    private static final String SOLIDWORKS_EFD_LABEL = SolidWorksNodeManager.getString("solidworksflow.prefs.efd");

    public static final String[] EXTEAPPS_PATH = { IntegrationUtils.EXTAPPS_LABEL };

    public static final String[] SOLIDWORKS_PATH = { IntegrationUtils.EXTAPPS_LABEL, IntegrationUtils.CAD_APPS_LABEL,
	    SOLIDWORKS_LABEL };

    private static final String SOLIDWORKS_EFD_KEY = "solidworks.process.efd";

    private static final String SOLIDWORKSFLOW_EXE_FILE_KEY = "solidworks.process.flowsimulation.exe";// key

    private static final String SOLIDWORKSFLOW_EXE_FILE_LABEL = SolidWorksNodeManager
	    .getString("solidworksflow.exe.file.label");// label

    private static final String SOLIDWORKSFLOW_VERSION_LABEL = SolidWorksNodeManager
	    .getString("solidworksflow.productapi.label");

    private static final String SOLIDWORKSFLOW_EXE = "SldWorks.Application";

    private static final String VERSION_2012_KEY = "SldWorks.Application.20";

    private StringProperty productAPIProperty;

    private FileProperty executableFileProperty;

    private FileProperty efdProperty;

    private BooleanProperty enableflowSimualtion;

    private String solidWorksFlowVersionDefault = VERSION_2012_KEY;

    private static final String SOLIDWORKS_VISIBLE_KEY = "solidworks.process.visible";

    private static final String SOLIDWORKS_VISIBLE_LABEL = SolidWorksNodeManager
	    .getString("solidworksflow.prefs.visible");

    public SolidWorksFlowUtils() {
	super(SOLIDWORKS_PATH);
    }

    public SolidWorksFlowUtils(OSUtils.OSFamily os, boolean x64) {
	super(SOLIDWORKS_PATH, os, x64);
    }

    @Override
    protected void createPreferences(final Class<?> storageClass, String[] nodePath) {
	super.createPreferences(storageClass, nodePath);

	// A File-typed null makes the compiler pick the LocalMachineStorage constructor taking a File
	// default, so the executable path starts unset.
	File nullFile = null;
	Category solidworksGeneral = new Category(nodePath, GENERAL_LABEL);
	productAPIProperty = new StringPropertyImpl(SOLIDWORKSFLOW_VERSION_LABEL, new LocalMachineStorage(
		storageClass, ""), SOLIDWORKSFLOW_VERSION_LABEL);
	executableFileProperty = new FilePropertyImpl(SOLIDWORKSFLOW_EXE_FILE_KEY, new LocalMachineStorage(
		storageClass, nullFile), SOLIDWORKSFLOW_EXE_FILE_LABEL);
	efdProperty = new FilePropertyImpl(SOLIDWORKS_EFD_KEY,
		new LocalMachineStorage(storageClass, ""), SOLIDWORKS_EFD_LABEL);
	// The EFD entry names a folder, so its chooser only lets the user pick directories.
	efdProperty.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

	enableflowSimualtion = new BooleanPropertyImpl(SOLIDWORKS_VISIBLE_KEY, new LocalMachineStorage(storageClass,
		false), SOLIDWORKS_VISIBLE_LABEL);
	// The flag is created with a stored default of false and then set to true here.
	enableflowSimualtion.setValue(true);
	solidworksGeneral.addProperty(executableFileProperty);
	solidworksGeneral.addProperty(productAPIProperty);
	solidworksGeneral.addProperty(efdProperty);
	solidworksGeneral.addProperty(enableflowSimualtion);

	addCategory(solidworksGeneral);

	// Pool size is fixed at one by getMaximumPoolSize, so the inherited editable entry is removed
	// from the process category.
	getProcessCategory().removeProperty(getMaximumPoolSizeProp());
	putPathClosedIcon(nodePath, SolidWorksFlowNode.ICON16);
	putPathOpenIcon(nodePath, SolidWorksFlowNode.ICON16);
	putPathLeafIcon(nodePath, SolidWorksFlowNode.ICON16);

    }

    /**
     * Returns false when the executable is null or missing, when the product API is null or when
     * the EFD path is null, and TRUE otherwise. All three values are read before any check, so
     * getProductAPI and getEFDPath run even when the executable is missing.
     */
    public Boolean checkFiles() throws Exception {
	Boolean exit = Boolean.TRUE;
	File execFile = getExecutableFile();
	String productAPI = getProductAPI();
	String efdPath = getEFDPath();
	if (execFile == null || !execFile.exists()) {
	    return Boolean.valueOf(false);
	} else {
	    if (productAPI == null) {
		return Boolean.valueOf(false);
	    } else if (efdPath == null | !execFile.exists()) {
		return Boolean.valueOf(false);
	    }
	}
	return exit;
    }

    public int getMaximumPoolSize() {
	return 1;
    }

    /**
     * Same value as getExecutableFileProperty; both read the executable file property.
     */
    public File getExecutableFile() {
	return executableFileProperty.getValue();
    }

    public static int getSolidWorksMaximumPoolSize() {
	return 1;
    }

    public Action getPreferencesAction() {
	return new PreferencesAction(this, SW_LABEL, ICON_PREF);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {

	// Runs on every event regardless of its source or value, keeping the pool size control
	// disabled.
	maxPoolSizeProperty.setEnabled(false);
    }

    public File getExecutableFileProperty() {
	return executableFileProperty.getValue();
    }

    public String getProductAPI() throws IOException {
	return productAPIProperty.getValue();
    }

    public String getEFDPath() {
	// Returns the absolute form of the stored directory; a relative value is resolved against the
	// JVM working directory.
	return efdProperty.getValue().getAbsolutePath();
    }

    public Boolean isFlowEnabled() {
	return enableflowSimualtion.getValue();
    }

}
