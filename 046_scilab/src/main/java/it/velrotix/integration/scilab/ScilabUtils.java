/*
 * Supplies the Scilab-specific preferences and process setup used to launch Scilab jobs, on top of
 * the shared integration utilities. createPreferences builds a general category that holds the
 * install directory and the advanced-mode flag. The accessors, getEnvironment and getClassPath all
 * read those two properties, so createPreferences has to run before any of them. getEnvironment
 * and getClassPath branch on the inherited os value: they add the install directory's library
 * folders to the native search path and its javasci and types jars to the class path. The default
 * install directory is derived from where the Scilab executable is found among the global
 * resources.
 */
package it.velrotix.integration.scilab;

import it.velrotix.integration.scilab.workflow.ScilabNode;
import it.velrotix.integration.scilab.workflow.library.ScilabNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.numeric.optimizers.common.OptimizationProblem;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.JFileChooser;

@SuppressWarnings("serial")
public class ScilabUtils extends IntegrationUtils{

	private static final String EXTAPPS_LABEL = ScilabNodeManager
		.getString("scilab.prefs.label.external.apps");
	private static final String GENERAL_LABEL = ScilabNodeManager
		.getString("scilab.prefs.label.general");
	private static final String APPLICATIONS_LABEL = ScilabNodeManager
		.getString("scilab.prefs.label.external.application");
	public static final String SCILAB_LABEL = ScilabNodeManager
		.getString("scilab.prefs.label.scilab");
	private static final String SCILAB_DIRECTORY_LABEL = ScilabNodeManager
		.getString("scilab.prefs.label.directory");
	private static final String SCILAB_DIRECTORY_KEY = "scilab.javasci.directory";
	private static final String SCILAB_ADVANCED_MODE_LABEL = ScilabNodeManager
		.getString("scilab.prefs.label.advanced.mode");
	private static final String SCILAB_ADVANCED_MODE_KEY = "scilab.mode";
	public static final String[] EXTEAPPS_PATH = { EXTAPPS_LABEL };
	/**
	 * Preference tree path of the Scilab node, which both constructors hand to the superclass.
	 */
	public static final String[] SCILAB_PATH = { EXTAPPS_LABEL, APPLICATIONS_LABEL,
		SCILAB_LABEL };
	private static final String SCILAB_WINDOWS_JAVASCI_JAR = ScilabNodeManager
		.getString("scilab.windows.javasci.jar");
	private static final String SCILAB_WINDOWS_TYPES_JAR = ScilabNodeManager
		.getString("scilab.windows.types.jar");
	private static final String SCILAB_UNIX_JAVASCI_JAR = ScilabNodeManager
		.getString("scilab.unix.javasci.jar");
	private static final String SCILAB_UNIX_TYPES_JAR = ScilabNodeManager
		.getString("scilab.unix.types.jar");
	private static final String SCILAB_WINDOWS_APPLICATION = ScilabNodeManager
		.getString("scilab.windows.application");
	private static final String SCILAB_UNIX_APPLICATION = ScilabNodeManager
		.getString("scilab.unix.application");
	private static final String SCILAB_UNIX_SHARE_DIR = ScilabNodeManager
		.getString("scilab.unix.share.dir");
	private static final String SCILAB_HOME_VARIABLE_NAME = ScilabNodeManager
		.getString("scilab.home.variable.name");
	private static final String SCILAB_UNIX_LIBRARYPATH_VARIABLE_NAME = ScilabNodeManager
		.getString("scilab.unix.librarypath.variable.name");
	private static final String SCILAB_WINDOWS_LIB_SCILAB_DIR = ScilabNodeManager
		.getString("scilab.windows.lib.scilab.dir");
	private static final String SCILAB_UNIX_LIB_SCILAB_DIR = ScilabNodeManager
		.getString("scilab.unix.lib.scilab.dir");
	private static final String SCILAB_UNIX_LIB_THIRDPARTY_DIR = ScilabNodeManager
		.getString("scilab.unix.lib.thirdparty.dir");
	private static final String PATH = "PATH";
	/**
	 * Both property fields are assigned only in createPreferences, and getScilabInstallDir,
	 * isScilabAdvancedMode, getEnvironment and getClassPath dereference them.
	 */
	private FilePropertyImpl scilabInstallProperty;
    private BooleanPropertyImpl scilabAdvancedModeProperty;

	public ScilabUtils() {
		super(SCILAB_PATH);
	}

	/**
	 * Fixes the OS family and 64-bit flag passed to the superclass; the inherited os value then
	 * selects the Windows or Unix branches below.
	 */
	public ScilabUtils(OSUtils.OSFamily os, boolean x64) {
		super(SCILAB_PATH, os, x64);
	}

	public Action getPreferencesAction() {
		return new PreferencesAction(this, SCILAB_LABEL,
			IntegrationNodeEditor.getOverlayedIcon(ScilabNode.ICON16, IntegrationNodeEditor.PREFS_OVERLAY_ICON));
	}

	@Override
	public void createPreferences(Class<?> storageClass, String[] nodePath) {
		super.createPreferences(storageClass, nodePath);
		// Must follow super.createPreferences, which sets up the process category that this
		// removal works on; the property returned by getCOMArchProp is dropped from the Scilab
		// preferences.
		getProcessCategory().removeProperty(getCOMArchProp());
		Category generalCategory = new Category(nodePath, GENERAL_LABEL);
		File scilabInstallDir = getDefaultScilabInstallDir();
		// The stored default is the absolute path of the detected install directory, or null when
		// no Scilab executable was found, so the property may start empty.
		scilabInstallProperty = new FilePropertyImpl(SCILAB_DIRECTORY_KEY,
			new LocalMachineStorage(storageClass, scilabInstallDir == null ? null
				: scilabInstallDir.getAbsolutePath()), SCILAB_DIRECTORY_LABEL);
		scilabInstallProperty.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Advanced mode defaults to false; ScilabIntegration.init reads it through
		// isScilabAdvancedMode when it creates its engine.
		scilabAdvancedModeProperty = new BooleanPropertyImpl(SCILAB_ADVANCED_MODE_KEY,
                new LocalMachineStorage(storageClass, false), SCILAB_ADVANCED_MODE_LABEL);
		generalCategory.addProperty(scilabInstallProperty);
		generalCategory.addProperty(scilabAdvancedModeProperty);
		addCategory(generalCategory);
		putPathClosedIcon(nodePath, ScilabNode.ICON16);
		putPathOpenIcon(nodePath, ScilabNode.ICON16);
		putPathLeafIcon(nodePath, ScilabNode.ICON16);
	}
	
	public boolean isScilabAdvancedMode(){
	    return scilabAdvancedModeProperty.getValue();
	}

	public File getScilabInstallDir() {
		return scilabInstallProperty.getValue();
	}

	/**
	 * Returns the default Scilab installation directory, i.e. the grandparent
	 * of the Scilab executable found among the global resources, or
	 * <code>null</code> if the executable is not found.
	 * 
	 * @see it.velrotix.util.Resources#getGlobalFile(String)
	 */
	@SuppressWarnings("deprecation")
	public File getDefaultScilabInstallDir() {
		File scilabExec;
		if (os == OSUtils.OSFamily.WIN) {
			scilabExec = Resources.getGlobalFile(SCILAB_WINDOWS_APPLICATION);
		} else {
			scilabExec = Resources.getGlobalFile(SCILAB_UNIX_APPLICATION);
		}
		if (scilabExec == null) {
			return null;
		}
		// Climbs two levels: for an executable at D/bin/exe the result is D.
		return scilabExec.getParentFile().getParentFile();
	}

	/**
	 * Returns a copy of the current process environment, extended so that Scilab's native
	 * libraries can be found; the real process environment is left unchanged.
	 */
	public HashMap<String, String> getEnvironment() {
		final HashMap<String, String> env = new HashMap<String, String>();
		env.putAll(System.getenv());
		String javaLibraryPath;
		if (os == OSUtils.OSFamily.WIN) {
			javaLibraryPath = new File(getScilabInstallDir(), SCILAB_WINDOWS_LIB_SCILAB_DIR)
				.getAbsolutePath();
			String envKey = null;
			String pathVar = null;
			// the PATH variable name is case insensitive on Windows
			for(String key : env.keySet()){
				if(key.equalsIgnoreCase(PATH)){
					// Keeping the key's existing spelling, such as Path, makes the later put
					// replace that entry instead of adding a second path variable.
					envKey = key;
					pathVar = System.getenv().get(key); 
					break;
				}
			}
			// The Scilab library folder goes first so it is searched before the existing entries:
			// an existing value A becomes L;A, where L is the absolute library folder.
			pathVar = javaLibraryPath + File.pathSeparator + pathVar;
			env.put(envKey, pathVar);
			// On Windows the home variable points at the install directory itself, while the Unix
			// branch points it at the share folder inside it.
			env.put(SCILAB_HOME_VARIABLE_NAME, getScilabInstallDir().getAbsolutePath());
			return env;
		} else { //Unix-like
			javaLibraryPath = new File(getScilabInstallDir(), SCILAB_UNIX_LIB_SCILAB_DIR)
				.getAbsolutePath();
			String thirdPartyLibraryPath = new File(getScilabInstallDir(),
				SCILAB_UNIX_LIB_THIRDPARTY_DIR).getAbsolutePath();
			String libraryPath = System.getenv(SCILAB_UNIX_LIBRARYPATH_VARIABLE_NAME);
			// Both Scilab folders are prepended and any existing value is kept at the end: X
			// becomes L:T:X, and with the variable unset the result is just L:T.
			if (libraryPath != null) {
				libraryPath = javaLibraryPath + File.pathSeparator + thirdPartyLibraryPath
					+ File.pathSeparator + libraryPath;
			} else {
				libraryPath = javaLibraryPath + File.pathSeparator + thirdPartyLibraryPath;
			}
			env.put(SCILAB_UNIX_LIBRARYPATH_VARIABLE_NAME, libraryPath);
			env.put(SCILAB_HOME_VARIABLE_NAME, new File(getScilabInstallDir(),
				SCILAB_UNIX_SHARE_DIR).getAbsolutePath());
			return env;
		}
		}

		@Override
		public ArrayList<File> getClassPath() throws Exception {
			// Superclass entries come first; the two Scilab jars from the install directory and
			// the jar that holds OptimizationProblem are appended after them.
			ArrayList<File> classPath = super.getClassPath();
			if (os == OSUtils.OSFamily.WIN) {
				classPath.add(new File(getScilabInstallDir(), SCILAB_WINDOWS_JAVASCI_JAR));
				classPath.add(new File(getScilabInstallDir(), SCILAB_WINDOWS_TYPES_JAR));
			} else {
				classPath.add(new File(getScilabInstallDir(), SCILAB_UNIX_JAVASCI_JAR));
				classPath.add(new File(getScilabInstallDir(), SCILAB_UNIX_TYPES_JAR));
			}
			classPath.add(IOUtils.getJarFile(OptimizationProblem.class));
			return classPath;
		}

}
