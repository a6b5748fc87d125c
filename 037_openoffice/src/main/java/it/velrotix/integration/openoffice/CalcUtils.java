/*
 * Defines the OpenOffice Calc integration preferences: the installation directory, the server
 * port, the number of connection attempts and the delay between attempts. All four sit in one
 * general category, each backed by local-machine storage. A lazily created shared instance backs
 * the static getters. Those getters read fields that createPreferences assigns, so
 * createPreferences must have run on that instance first.
 */
package it.velrotix.integration.openoffice;

import it.velrotix.integration.openoffice.workflow.library.CalcNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.openoffice.OpenOfficeUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.io.File;

import javax.swing.Action;
import javax.swing.JFileChooser;

public class CalcUtils extends IntegrationUtils {

	private static final String PREFERENCES_LABEL = CalcNodeManager
			.getString("calc.editor.edit.preferences");

	private FilePropertyImpl installationDir;

	private IntPropertyImpl defaultServerPort;

	private IntPropertyImpl attemptsNumber;

	private IntPropertyImpl attemptTimeout;

	private static CalcUtils instance = null;

	private static final String[] CALC_PATH = { EXTAPPS_LABEL,
			APPLICATIONS_LABEL, OpenOfficeUtils.OPEN_OFFICE_LABEL };

	public CalcUtils() {
		super(CALC_PATH);
	}

	public CalcUtils(OSUtils.OSFamily os, boolean x64) {
		super(CALC_PATH, os, x64);
	}

	/**
	 * Creates the shared instance with the no-argument constructor on first call. The two-argument
	 * constructor never sets it.
	 */
	public static CalcUtils getInstance() {
		if (instance == null)
			instance = new CalcUtils();
		return instance;
	}

	@Override
	protected void createPreferences(Class<?> storageClass, String[] nodePath) {
		super.createPreferences(storageClass, nodePath);

		Category generalCategory = new Category(nodePath, OpenOfficeUtils.GENERAL_CATEGORY_LABEL);
		generalCategory.addAction(new OpenOfficeUtils.TestInstallationAction());

		this.installationDir = new FilePropertyImpl(
				OpenOfficeUtils.OO_INSTALLATION_DIR_KEY,
				new LocalMachineStorage((Class) storageClass,
						OpenOfficeUtils.DEFAULT_INSTALLATION_DIR),
				OpenOfficeUtils.INSTALLATION_LABEL);

		// The storage default is 8100, and the two numbers after the storage bound the allowed
		// value.
		this.defaultServerPort = new IntPropertyImpl(OpenOfficeUtils.OO_SERVER_PORT_KEY,
				new LocalMachineStorage((Class) storageClass,
						8100), 1025, 65536, OpenOfficeUtils.DEFAULT_SERVER_PORT_LABEL);

		this.attemptsNumber = new IntPropertyImpl(OpenOfficeUtils.OO_ATTEMPTS_NUMBER_KEY,
				new LocalMachineStorage((Class) storageClass,
						60), 1, 100, OpenOfficeUtils.ATTEMPTS_NUMER_LABEL);

		// Calc sleeps 1000 times this value in milliseconds between connection attempts. With the
		// defaults of 60 attempts and 2 s, a connection that never succeeds waits about two
		// minutes before failing.
		this.attemptTimeout = new IntPropertyImpl(OpenOfficeUtils.OO_ATTEMPTS_TIMEOUT_KEY,
				new LocalMachineStorage((Class) storageClass,
						2), 0, 300, OpenOfficeUtils.ATTEMPT_DELAY_LABEL + " [s]");

		// Restricts the chooser to folders, since the value is an installation directory rather
		// than an executable.
		this.installationDir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		generalCategory.addProperty(this.installationDir);
		generalCategory.addProperty(this.defaultServerPort);
		generalCategory.addProperty(this.attemptsNumber);
		generalCategory.addProperty(this.attemptTimeout);

		addCategory(generalCategory);

		// Re-applies the inherited COM architecture default, then drops that property from the
		// process category so it is not shown for editing.
		setCOMArchDefault(getCOMArchDefault());

		getProcessCategory().removeProperty(getCOMArchProp());

		// associate the open office logo with the tree nodes
		putPathClosedIcon(nodePath, OpenOfficeUtils.SMALL_ICON);
		putPathOpenIcon(nodePath, OpenOfficeUtils.SMALL_ICON);
		putPathLeafIcon(nodePath, OpenOfficeUtils.SMALL_ICON);
	}

	/**
	 * Each static getter goes through getInstance, so the first call may create the shared
	 * instance.
	 */
	public static File getInstallationDir() {
		return getInstance().installationDir.getValue();
	}

	public static int getAttemptsNumber() {
		return getInstance().attemptsNumber.getValue();
	}

	public static int getAttemptTimeout() {
		return getInstance().attemptTimeout.getValue();
	}

	public static int getDefaultServerPort() {
		return getInstance().defaultServerPort.getValue();
	}

	/**
	 * Builds a new action on each call, with the preferences overlay drawn on the small icon.
	 */
	public Action getPreferencesAction() {
		return new PreferencesAction(this, PREFERENCES_LABEL,
				IntegrationNodeEditor.getOverlayedIcon(OpenOfficeUtils.SMALL_ICON,
						IntegrationNodeEditor.PREFS_OVERLAY_ICON));
	}
}
