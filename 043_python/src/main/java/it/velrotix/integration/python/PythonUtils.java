/*
 * Builds the Python preferences for the integration: under the given node path it adds a general
 * category holding the Python executable setting, writes the COM architecture default back and
 * removes that property from the process category, and sets the path's closed, open and leaf
 * icons. createPreferences must run before getPythonEXEFile, because the file property is only
 * created there and the getter reads it. getPreferencesAction wraps these preferences in an action
 * whose icon is the node icon overlaid with the preferences overlay.
 */
package it.velrotix.integration.python;

import it.velrotix.integration.python.workflow.PythonNode;
import it.velrotix.integration.python.workflow.library.PythonNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.io.File;

import javax.swing.Action;

/**
 * Utility class for python
 */
public class PythonUtils extends IntegrationUtils {

	public static final String PYTHON_LABEL = PythonNodeManager.getString("python.label.prefs.python");

    private static final String EXTAPPS_LABEL = PythonNodeManager.getString("python.label.prefs.external.apps");

    private static final String SCRIPTS_LABEL = PythonNodeManager.getString("python.prefs.label.scripts");

    private static final String GENERAL_LABEL = PythonNodeManager.getString("python.label.prefs.general");

	private static final String PYTHON_EXE_FILE_LABEL = PythonNodeManager.getString("python.label.prefs.pythonexe");

    private static final String PREFERENCES_LABEL = PythonNodeManager.getString("python.label.preferences");

	public static final String[] EXTEAPPS_PATH = new String[] { EXTAPPS_LABEL };

	/**
	 * Node path under which the preferences live: external apps, then scripts, then Python; both
	 * constructors pass it to the superclass.
	 */
	public static final String[] PYTHON_PATH = new String[] { EXTAPPS_LABEL, SCRIPTS_LABEL, PYTHON_LABEL };

	private static final String PYTHON_EXE_FILE_KEY = "python.pythonexe";

    private FilePropertyImpl executableFileProperty;
	
	// Constructors -----------------------------------------------------------
	
	public PythonUtils() {
		super(PYTHON_PATH);
	}

	public PythonUtils(OSUtils.OSFamily os, boolean x64) {
		super(PYTHON_PATH, os, x64);
	}
	
	// ------------------------------------------------------------------------

	@Override
	public void createPreferences(Class<?> storageClass, String[] nodePath) {
		super.createPreferences(storageClass, nodePath);

		Category pythonCategory = new Category(nodePath, GENERAL_LABEL);
		// Writes the current COM architecture default back through its setter, then removes the
		// COM architecture property from the process category.
		setCOMArchDefault(getCOMArchDefault());
		getProcessCategory().removeProperty(getCOMArchProp());

		// Kept in LocalMachineStorage for the given storage class under PYTHON_EXE_FILE_KEY; this
		// is the field getPythonEXEFile reads.
		executableFileProperty = new FilePropertyImpl(PYTHON_EXE_FILE_KEY, new LocalMachineStorage(storageClass, new File("")), PYTHON_EXE_FILE_LABEL);
		pythonCategory.addProperty(executableFileProperty);

		addCategory(pythonCategory);

		putPathClosedIcon(nodePath, PythonNode.ICON16);
		putPathOpenIcon(nodePath, PythonNode.ICON16);
		putPathLeafIcon(nodePath, PythonNode.ICON16);
	}
	
	public File getPythonEXEFile() {
		// Throws a NullPointerException if createPreferences has not run yet, since the property
		// is null until then.
		return executableFileProperty.getValue();
	}

	public Action getPreferencesAction() {
		return new IntegrationUtils.PreferencesAction(this, PREFERENCES_LABEL,
				IntegrationNodeEditor.getOverlayedIcon(PythonNode.ICON16, IntegrationNodeEditor.PREFS_OVERLAY_ICON));
	}
}
