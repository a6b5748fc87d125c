/*
 * Builds the preference tree for the LabView integration: its category path, the executable file
 * and kill-on-exit settings, and the icons for its node. createPreferences must run before
 * getExecutableFile or isKillOnExit, because it creates the two property objects they read. On
 * Windows, the default executable is taken from a registry value when one can be read. Parallel
 * runs are held to one: the inherited pool-size property is removed, and getMaximumPoolSize always
 * answers 1.
 */
package it.velrotix.integration.labview;

import it.velrotix.integration.labview.workflow.LabViewNode;
import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.util.system.windows.Registry;

import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Labels come from LabViewNodeManager string resources, so they are resolved once, when the class
 * loads.
 */
public class LabViewUtils extends IntegrationUtils {

	///////////////////////////////////////////////////////////////////////////
	// MAIN CATEGORIES
	///////////////////////////////////////////////////////////////////////////

	private static final String REGISTRY_LABVIEW_KEY =
			LabViewNodeManager.getString("labviewutils.registry.labview.application");

	public static final String LABVIEW_TASK_KEY = "labview";
    public static final String LABVIEW_LABEL = LabViewNodeManager.getString("labview.prefs.label.labview");

	private static final String GENERAL_LABEL =
			LabViewNodeManager.getString("labview.prefs.label.general");
	private static final String EXTAPPS_LABEL =
			LabViewNodeManager.getString("labview.prefs.label.external.apps");
    private static final String APPLICATION_LABEL =
            LabViewNodeManager.getString("labview.prefs.label.external.application");
	private static final String LABVIEW_EXE_FILE_LABEL =
			LabViewNodeManager.getString("labview.prefs.label.labviewexe");
    private static final String LABVIEW_KILL_ON_EXIT_LABEL =
            LabViewNodeManager.getString("labview.prefs.label.killonexit");

	private static final String PREFERENCES_LABEL =
			LabViewNodeManager.getString("labview.label.preferences");
	public static final Icon ICON_PREF = LabViewNodeManager.getIcon("labview.icon.pref.24");

	/**
	 * The preference paths are built from the localized labels, so they change with the resource
	 * strings.
	 */
	public static final String[] EXTEAPPS_PATH =
			new String[] { EXTAPPS_LABEL };
    public static final String[] LABVIEW_PATH =
            new String[] { EXTAPPS_LABEL, APPLICATION_LABEL, LABVIEW_LABEL };

	///////////////////////////////////////////////////////////////////////////
	// IDENTIFIERS
	///////////////////////////////////////////////////////////////////////////

	private static final String LABVIEW_EXE_FILE_KEY    = "labview.exe";
	/**
	 * Keys under which the two settings are stored by LocalMachineStorage.
	 */
	private static final String LABVIEW_KILL_ON_EXIT_KEY = "killOnExit";

	///////////////////////////////////////////////////////////////////////////
	// PROPERTIES
	///////////////////////////////////////////////////////////////////////////

	// defaults
	private File executableFileDefault = null;

	// properties
    private FilePropertyImpl executableFileProperty;
	/**
	 * Both properties stay null until createPreferences runs.
	 */
	private BooleanProperty killOnExitProperty;

	// constructors

	public LabViewUtils() {
		// Both constructors register the settings under LABVIEW_PATH; the second also passes the
		// target OS family and whether it is 64-bit.
		super(LABVIEW_PATH);
	}

	public LabViewUtils(OSUtils.OSFamily os, boolean x64) {
        super(LABVIEW_PATH, os, x64);
	}

	///////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void createPreferences(Class<?> storageClass, String[] nodePath) {
		super.createPreferences(storageClass, nodePath);

		// Pool size is not offered to the user, because getMaximumPoolSize returns a fixed value.
		getProcessCategory().removeProperty(getMaximumPoolSizeProp());

		// on windows system try to get labview registry key
		if (ShellEnvironment.isWindowsSystem()) {
			// Any failure while reading or parsing the registry value is caught below, and the
			// default executable stays null.
			try {
				String filename = Registry.readRegStr(
						Integer.MIN_VALUE,
						REGISTRY_LABVIEW_KEY,
						"");
				if(filename != null && !filename.isEmpty()){
					// The value is expected to be a quoted path followed by a quoted argument; for
					// "C:\Apps\x.exe" "%1", fistQuote is 1, secondQuote is 14 and the path is
					// C:\Apps\x.exe. A value without the quote-space-quote pattern gives -1,
					// substring throws, and the catch keeps the default.
					int fistQuote = filename.indexOf("\"") + 1;
					int secondQuote = filename.indexOf("\" \"");
					executableFileDefault = new File(filename.substring(fistQuote, secondQuote));
				}
			}
            catch (Throwable ignored) {
            	/* unable to read  key */
            }
		}

		//
		// general application preferences
		//

		Category labViewGeneral = new Category(nodePath, GENERAL_LABEL);

		// The registry result becomes the stored default, so a value the user has saved still
		// takes priority, while a failed lookup leaves a null default.
		executableFileProperty =
				new FilePropertyImpl(
						LABVIEW_EXE_FILE_KEY,
						new LocalMachineStorage(storageClass, executableFileDefault),
						LABVIEW_EXE_FILE_LABEL);

         // Kill-on-exit defaults to true.
         killOnExitProperty =
                new BooleanPropertyImpl(
                        LABVIEW_KILL_ON_EXIT_KEY,
                        new LocalMachineStorage(storageClass, true),
                        LABVIEW_KILL_ON_EXIT_LABEL);

		labViewGeneral.addProperty(executableFileProperty);
		labViewGeneral.addProperty(killOnExitProperty);

		addCategory(labViewGeneral);

		// The same 16-pixel node icon is used whether the path is closed, open or a leaf.
		putPathClosedIcon(nodePath, LabViewNode.ICON16);
		putPathOpenIcon(nodePath, LabViewNode.ICON16);
		putPathLeafIcon(nodePath, LabViewNode.ICON16);
	}

	public File getExecutableFile() {
		// Throws NullPointerException if createPreferences has not run yet.
		return executableFileProperty.getValue();
	}

    public int getMaximumPoolSize() {
        // Fixed at one, whatever the inherited pool-size setting says.
        return 1;
    }

	public Action getPreferencesAction() {
		// A new action object is built on every call.
		return new PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
	}

    public boolean isKillOnExit() {
        return killOnExitProperty.getValue();
    }
}
