package it.velrotix.integration.matlab;

import it.velrotix.integration.matlab.workflow.MatlabNode;
import it.velrotix.integration.matlab.workflow.library.MatlabNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntProperty;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.props.SelectProperty;
import it.velrotix.util.props.SelectPropertyImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;

/**
 * This class contains various utilities for interacting with Matlab.
 * 
 */
public class MatlabUtils extends IntegrationUtils implements
		PropertyChangeListener {

	/*
	 * Localizing Matlab specific messages
	 */
	private static final String MATLAB_DIRECTORY_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.directory");

	private static final String MATLAB_DIRECTORY_KEY = "matlab.directory";

	private static final String MATLAB_MAX_REUSE_COUNT_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.max.reuse.count");

	private static final String MATLAB_MAX_REUSE_COUNT_KEY = "matlab.max.reuse.count";

	private static final String EXTAPPS_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.external.apps");

	private static final String APPLICATIONS_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.external.application");

	private static final String GENERAL_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.general");

	/*
	 * Matlab version managing
	 */
	private static final String MATLAB_VERSION_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.version");

	private static final String MATLAB_VERSION_51X_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.version.51x");

	private static final String MATLAB_VERSION_52X_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.version.52x");

	private static final String MATLAB_VERSION_53X_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.version.53x");

	private static final String MATLAB_VERSION_60X_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.version.60x");

	private static final String MATLAB_VERSION_61X_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.version.61x");

	private static final String MATLAB_VERSION_65X_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.version.65x");

	private static final String MATLAB_VERSION_7XX_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.version.7xx");

	private static final Icon ICON_PREF = MatlabNodeManager
			.getIcon("matlab.icon.pref.24");

	private static final String MATLAB_VERSION_KEY = "matlab.version";

	/**
	 * Kept parallel to MATLAB_VERSION_LABELS: same length and order, so index i pairs key i with
	 * label i. The stored default 70 must be one of these keys.
	 */
	private static final Integer[] MATLAB_VERSION_KEYS = { 51, 52, 53, 60, 61,
			65, 70 };

	private static final String[] MATLAB_VERSION_LABELS = {
			MATLAB_VERSION_51X_LABEL, MATLAB_VERSION_52X_LABEL,
			MATLAB_VERSION_53X_LABEL, MATLAB_VERSION_60X_LABEL,
			MATLAB_VERSION_61X_LABEL, MATLAB_VERSION_65X_LABEL,
			MATLAB_VERSION_7XX_LABEL, };

	/**
	 * The executable names, from the localized resources
	 */
	public static final String MATLAB_EXECUTABLE_UNIX = MatlabNodeManager
			.getString("matlab.executable.unix");

	public static final String MATLAB_EXECUTABLE_WIN = MatlabNodeManager
			.getString("matlab.executable.win");

	/*
	 * common preferences
	 */
	public static final String MATLAB_LABEL = MatlabNodeManager.MATLAB_LABEL;

	/**
	 * The path for the preferences leading to the matlab properties, which are:
	 * <br>
	 * - {@link #MATLAB_DIRECTORY_KEY} <br>
	 */
	public static final String[] MATLAB_PATH = { EXTAPPS_LABEL,
			APPLICATIONS_LABEL, MATLAB_LABEL };

	private IntProperty matlabMaxReuseCount;

	private FilePropertyImpl matlabInstallProperty;

	private SelectProperty<Integer, String> matlabVersionProperty;

	private File matlabExecutableFile;

	public MatlabUtils() {
		super(MATLAB_PATH);

	}

	/**
	 * Constructs a new MatlabUtils with specified OS and cpu characteristics
	 */
	public MatlabUtils(OSUtils.OSFamily osf, boolean cpu64) {
		super(MATLAB_PATH, osf, cpu64);
	}

	/**
	 * @see IntegrationUtils#createPreferences(Class, String[])
	 */
	@Override
	public void createPreferences(Class<?> storageClass, String[] classPackage) {
		super.createPreferences(storageClass, classPackage);

		/*
		 * create the General category of preferences
		 */
		Category generalCat = new Category(classPackage, GENERAL_LABEL);

		// Stored per local machine, defaulting to key 70 when nothing is saved yet.
		matlabVersionProperty = new SelectPropertyImpl<Integer, String>(
				MATLAB_VERSION_KEY, new LocalMachineStorage<Integer>(
						storageClass, 70), MATLAB_VERSION_KEYS,
				MATLAB_VERSION_LABELS, MATLAB_VERSION_LABEL);

		matlabMaxReuseCount = new IntPropertyImpl(MATLAB_MAX_REUSE_COUNT_KEY,
				new LocalMachineStorage<Integer>(storageClass, 1), 1,
				Integer.MAX_VALUE, MATLAB_MAX_REUSE_COUNT_LABEL);

		matlabInstallProperty = new FilePropertyImpl(MATLAB_DIRECTORY_KEY,
				new LocalMachineStorage<File>(storageClass, null),
				MATLAB_DIRECTORY_LABEL);
		// Only a directory makes sense here, because the bin folder is derived from it.
		matlabInstallProperty.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Listening lets matlabExecutableFile follow edits to the install directory.
		matlabInstallProperty.addPropertyChangeListener(this);

		generalCat.addProperty(matlabInstallProperty);
		generalCat.addProperty(matlabMaxReuseCount);

		// The version choice is shown only on Windows. It is still created on every OS, so
		// getMatlabVersion and setMatlabVersion work anywhere.
		if (os == OSUtils.OSFamily.WIN)
			generalCat.addProperty(matlabVersionProperty);

		addCategory(generalCat);

		// Must run after matlabInstallProperty is created, since it reads that property. It sets
		// the initial executable here, because the listener only fires on later changes.
		updateMatlabExecutableFile();

		// icons
		putPathClosedIcon(classPackage, MatlabNode.ICON16);
		putPathOpenIcon(classPackage, MatlabNode.ICON16);
		putPathLeafIcon(classPackage, MatlabNode.ICON16);
	}

	/**
	 * Recomputes the executable from scratch. Clearing it first means a failed lookup leaves null
	 * rather than a stale file. The matlab bin dir wins over the global resource of the same name.
	 */
	private void updateMatlabExecutableFile() {
		matlabExecutableFile = null;

		String exe = (os == OSUtils.OSFamily.WIN ? MATLAB_EXECUTABLE_WIN
				: MATLAB_EXECUTABLE_UNIX);

		File binDir = getMatlabBinDir();
		if (binDir != null) {
			File file = new File(binDir, exe);
			// Both checks are needed: a directory can pass canExecute, so isFile rules it out.
			if (file.canExecute() && file.isFile()) {
				matlabExecutableFile = file;
			}
		}
		// fall back to the global resource file only if not found in the
		// matlab bin dir
		if (matlabExecutableFile == null) {
			File file = Resources.getGlobalFile(exe);
			if (file != null && file.canExecute() && file.isFile()) {
				matlabExecutableFile = file;
			}
		}
	}

	public Action getPreferencesAction() {
		return new PreferencesAction(this, MATLAB_LABEL, ICON_PREF);
	}

	/**
	 * Returns a file object pointing at the matlab bin directory, computed from
	 * the matlab.directory path preference.
	 * 
	 * @return a file object pointing at the matlab bin directory; null if this
	 *         is not an existing directory.
	 */
	private File getMatlabBinDir() {
		File result = null;

		File matlabDir = matlabInstallProperty.getValue();
		if (matlabDir != null) {
			// For example, an install dir /opt/matlab gives /opt/matlab/bin.
			result = new File(matlabDir, "bin");
		}

		// Null when no install dir is set, or when its bin entry is missing or not a directory.
		return (result != null && result.isDirectory() ? result : null);
	}

	/**
	 * Returns the MATLAB version to use
	 * 
	 * @return the MATLAB version to use
	 */
	public int getMatlabVersion() {
		// first try to read value from properties database
		matlabVersionProperty.load(false);
		// Needs createPreferences to have run first, which is where the property is created.
		return matlabVersionProperty.getSelectedKey();
	}

	/**
	 * Set the MATLAB version to use
	 * 
	 * @param version
	 *            the MATLAB version key
	 */
	public void setMatlabVersion(int version) {
		matlabVersionProperty.setSelectedKey(new Integer(version));
		// Saved at once, so the load in getMatlabVersion reads this key back.
		matlabVersionProperty.save(false);
	}

	/**
	 * Returns the max reuse count for this node.
	 * 
	 * @return the max reuse count for this node.
	 */
	public int getMatlabMaxReuseCount() {
		return matlabMaxReuseCount.getValue();
	}

	/**
	 * Null until a directory is chosen, since its storage defaults to null.
	 */
	public File getMatlabInstallDir() {
		return matlabInstallProperty.getValue();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// check if the property that changed is the matlabinstall
		if (evt.getSource() == matlabInstallProperty
				&& evt.getPropertyName().equals("value")) {
			updateMatlabExecutableFile();
		}
	}

	/**
	 * Null when neither the bin dir nor the global resource holds an executable regular file. It
	 * is also null before createPreferences has run.
	 */
	public File getMatlabExecutableFile() {
		return matlabExecutableFile;
	}

}
