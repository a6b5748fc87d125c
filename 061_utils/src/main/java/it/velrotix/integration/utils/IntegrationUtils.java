/*
 * Defines the settings for a forked Java process and the hooks that describe how to launch it. The
 * settings are the java executable, its memory, a timeout, a process reuse count, a pool size and
 * keep-alive, plus a choice between the 32- and 64-bit native library keys on Windows. The
 * constructor works out OS- and bitness-dependent defaults, then calls createPreferences to build
 * one property per setting, each backed by a LocalMachineStorage for the class, and registers the
 * resulting category through addCategory. Getters read the current stored values. Subclasses
 * refine the launch hooks (class path, VM arguments, environment, options), and PreferencesAction
 * opens a preferences dialog for an owner instance.
 */
package it.velrotix.integration.utils;

import it.velrotix.grid.GridUtil;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.gui.swing.PreferencesDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntegrationNodeManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class IntegrationUtils extends AbstractIntegrationUtils {

	/**
	 * The bundles load during class initialization, so a missing bundle makes the class itself
	 * fail to initialize.
	 */
	public static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.utils.resources.integration");
	public static final ResourceBundle INTRO_RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.utils.resources.parameterchooser");
	public static final ResourceBundle MAX_POOL_SIZE_RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.utils.resources.maxconcurrentprocesses");

	protected static final String	VM_PROPS_CATEGORY_LABEL = RESOURCES.getString("integration.label.properties.process.java");

	// constants names
	public static final String	BIT32_KEY		= "jacob.dll.library.x86";
	public static final String	BIT64_KEY		= "jacob.dll.library.x64";

	protected static final String	BIT32_LABEL = RESOURCES.getString("integration.label.properties.32bit");
	protected static final String	BIT64_LABEL = RESOURCES.getString("integration.label.properties.64bit");

	protected static final String JAVA_PATH_KEY = "java.path";
	protected static final String JAVA_MEMORY_KEY = "java.memory";
	protected static final String JACOB_LIBRARY_KEY = "jacob.library";
	protected static final String JAVA_TIMEOUT_KEY = "java.timeout";
	protected static final String PROCESS_MAX_REUSE_KEY = "process.reuse.max";
	protected static final String POOL_MAX_SIZE_KEY = "pool.size.max";
	protected static final String KEEP_ALIVE_KEY = "keep.alive";

	protected static final String JAVA_PATH_LABEL = RESOURCES.getString("integration.label.properties.java.path");
	protected static final String JAVA_MEMORY_LABEL = RESOURCES.getString("integration.label.properties.java.memory");
	protected static final String JACOB_LIBRARY_LABEL = RESOURCES.getString("integration.label.properties.jacob.library");
	protected static final String JAVA_TIMEOUT_LABEL = RESOURCES.getString("integration.label.properties.java.timeout");
	protected static final String PROCESS_MAX_REUSE_LABEL = RESOURCES.getString("integration.label.properties.process.reuse.max");
	protected static final String POOL_MAX_SIZE_LABEL = RESOURCES.getString("integration.label.properties.pool.size.max");
	protected static final String KEEP_ALIVE_LABEL = RESOURCES.getString("integration.label.properties.keep.alive");

	public static final String FORK_LABEL = RESOURCES.getString("integration.label.properties.process.fork");
	public static final String EXTAPPS_LABEL = RESOURCES.getString("integration.label.properties.extapps");
	public static final String APPLICATIONS_LABEL = RESOURCES.getString("integration.label.properties.extapps.applications");
	public static final String SCRIPTS_LABEL = RESOURCES.getString("integration.label.properties.extapps.scripts");
	public static final String CAD_APPS_LABEL = RESOURCES.getString("integration.label.properties.extapps.cad");
	public static final String CAE_APPS_LABEL = RESOURCES.getString("integration.label.properties.extapps.cae");
	public static final String NETWORKING_LABEL = RESOURCES.getString("integration.label.properties.extapps.networking");
	public static final String PLUGINS_LABEL = RESOURCES.getString("integration.label.properties.extapps.plugins");
	public static final String LOGIC_LABEL = RESOURCES.getString("integration.label.properties.extapps.logic");

	public static final String JVM_OUT_FILENAME = RESOURCES.getString("integration.jvm.log.out");
	public static final String JVM_ERR_FILENAME = RESOURCES.getString("integration.jvm.log.err");

	/**
	 * This must stay below MAX_POOL_SIZE_RESOURCES: static initializers run in textual order, and
	 * above it the bundle would still be null.
	 */
	private static final int DEFAULT_MAX_POOL_SIZE = getMaxPoolSize("default.max.pool.size");

	// properties
	protected Category			categoryProcess;
	protected FilePropertyImpl			javaPathProperty;
	protected SelectPropertyImpl<String,String>		comArchProperty;
	protected IntPropertyImpl	javaMemoryProperty;
	protected IntPropertyImpl	maxReuseProperty;
	protected IntPropertyImpl	timeoutProperty;
	protected IntPropertyImpl maxPoolSizeProperty;
	protected BooleanPropertyImpl keepAliveProperty;

	// defaults
	protected File javaPathDefault;
	/**
	 * Field initializers run before the constructor body, so these values are already set when the
	 * constructor calls createPreferences.
	 */
	protected int	javaMemoryDefault	= 256;
	protected String comArchDefault;
	protected int	maxReuseDefault		= 100;
	protected int timeoutDefault = 10;
	protected int maxPoolSizeDefault = DEFAULT_MAX_POOL_SIZE;

	protected boolean x64;
	protected OSUtils.OSFamily os;
	private final String[] nodePath;

	/**
	 * Reads only the parameter-chooser bundle, and an absent key throws MissingResourceException.
	 */
	public static String getString(String key) {
		return INTRO_RESOURCES.getString(key);
	}

	/**
	 * Returns 1, the smallest pool size the preference accepts, when the bundle value is not an
	 * integer, and logs it. A missing key is not caught, so MissingResourceException propagates.
	 */
	private static int getMaxPoolSize(String key) {
		try {
			return Integer.parseInt(MAX_POOL_SIZE_RESOURCES.getString(key));
		} catch (NumberFormatException ex) {
			Logger.getLogger(IntegrationUtils.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			return 1;
		}
	}
	
	/**
	 * Looks up the icon path in the parameter-chooser bundle first and falls back to the
	 * integration bundle, where a key missing from both throws. The path is then resolved as a
	 * classpath resource.
	 */
	public static ImageIcon getIcon(String key) {
		String label;		
		
		try{
			label = INTRO_RESOURCES.getString(key);
		} catch(MissingResourceException ex){
			label = RESOURCES.getString(key);
		}
		
		ClassLoader classLoader = IntegrationUtils.class.getClassLoader();
		
		return new ImageIcon(classLoader.getResource(label));
	}

	/**
	 * The order matters: defaults are derived first because createPreferences passes them into
	 * each storage, and the category is registered last.
	 */
	public IntegrationUtils(String[] nodePath, OSUtils.OSFamily os, boolean x64) {	
		this.nodePath = nodePath;
		this.x64 = x64;
		this.os = os;
		
		// On Windows, for example, the default becomes <java.home>/bin/java.exe, which is the
		// executable of the running JVM.
		String javaName = os==OSUtils.OSFamily.WIN ? "java.exe" : "java";
		javaPathDefault = new File(new File(System.getProperty("java.home"), "bin"),
				javaName);
		// The default library key follows the running JVM's bitness rather than the OS bitness.
		comArchDefault = x64 ? BIT64_KEY : BIT32_KEY;

		createPreferences(getClass(), nodePath);
			
		// A subclass that overrides getProcessCategory to return null keeps this category from
		// being registered.
		if(getProcessCategory() != null) {
			addCategory(getProcessCategory());
		}
	}
	
	public IntegrationUtils(String[] nodePath) {
		this(nodePath, OSUtils.getCurrentOS(), ShellEnvironment.isJRE64bit());
	}

	/**
	 * When called from the base constructor, an override of this method runs before the subclass's
	 * own field initializers, so subclass fields are not yet set. A null class falls back to the
	 * runtime class, which keys every storage.
	 */
	protected void createPreferences(Class<?> c, String[] nodePath) {
		if (c == null)
			c = getClass();
		
		categoryProcess = new Category(nodePath, VM_PROPS_CATEGORY_LABEL);

		javaPathProperty = new FilePropertyImpl(JAVA_PATH_KEY, new LocalMachineStorage(c, javaPathDefault), JAVA_PATH_LABEL);

		String[] comArchKeys = new String[] {BIT32_KEY, BIT64_KEY};
		String[] comArchLabels = new String[] { BIT32_LABEL, BIT64_LABEL };
		
		comArchProperty = new SelectPropertyImpl<String,String>(JACOB_LIBRARY_KEY, new LocalMachineStorage(c, comArchDefault), comArchKeys, comArchLabels, JACOB_LIBRARY_LABEL);

		// Memory accepts values from 64 to 10000, with a default of 256 unless changed through
		// setJavaMemoryDefault.
		javaMemoryProperty = new IntPropertyImpl(JAVA_MEMORY_KEY, new LocalMachineStorage(c, javaMemoryDefault), 64, 10000, JAVA_MEMORY_LABEL);
		// Timeout, reuse count and pool size each accept values from 1 up to Integer.MAX_VALUE.
		timeoutProperty = new IntPropertyImpl(JAVA_TIMEOUT_KEY, new LocalMachineStorage(c, timeoutDefault), 1, Integer.MAX_VALUE, JAVA_TIMEOUT_LABEL);
		maxReuseProperty = new IntPropertyImpl(PROCESS_MAX_REUSE_KEY, new LocalMachineStorage(c, maxReuseDefault), 1, Integer.MAX_VALUE, PROCESS_MAX_REUSE_LABEL);
		maxPoolSizeProperty = new IntPropertyImpl(POOL_MAX_SIZE_KEY, new LocalMachineStorage(c, maxPoolSizeDefault), 1, Integer.MAX_VALUE, POOL_MAX_SIZE_LABEL);
		keepAliveProperty = new BooleanPropertyImpl(KEEP_ALIVE_KEY, new LocalMachineStorage(c, true), KEEP_ALIVE_LABEL);
		
		categoryProcess.addProperty(javaPathProperty);
		// The architecture property exists on every OS but is shown only on Windows, so elsewhere
		// getCOMArch still returns the stored or default key.
		if(os==OSUtils.OSFamily.WIN) categoryProcess.addProperty(comArchProperty);
		categoryProcess.addProperty(javaMemoryProperty);
		categoryProcess.addProperty(timeoutProperty);
		categoryProcess.addProperty(maxReuseProperty);
		categoryProcess.addProperty(maxPoolSizeProperty);
		categoryProcess.addProperty(keepAliveProperty);
	}

	protected Category getProcessCategory() {
		return categoryProcess;
	}

	// gets the properties
	public Property getJavaPathProp() {
		return javaPathProperty;
	}

	public Property getJavaMemoryProp() {
		return javaMemoryProperty;
	}

	public Property getCOMArchProp() {
		return comArchProperty;
	}

	public Property getTimeoutProp() {
		return timeoutProperty;
	}

	public Property getMaxReuseCountProp() {
		return maxReuseProperty;
	}

	public Property getMaximumPoolSizeProp() {
		return maxPoolSizeProperty;
	}

	// gets property value
	public File getJavaPath() {
		return javaPathProperty.getValue();
	}

	public int getJavaMemory() {
		return javaMemoryProperty.getValue();
	}

	/**
	 * Returns BIT32_KEY or BIT64_KEY, not the label shown to the user.
	 */
	public String getCOMArch() {
		return comArchProperty.getSelectedKey();
	}

	public String getCOMArchDefault() {
		return comArchDefault;
	}
	
	public int getTimeout() {
		return timeoutProperty.getValue();
	}

	public int getMaxReuseCount() {
		return maxReuseProperty.getValue();
	}

	public int getMaximumPoolSize() {
		return maxPoolSizeProperty.getValue();
	}

	// sets default
	protected void setJavaPathDefault(File defaultValue) {
		javaPathDefault = defaultValue;
	}

	protected void setJavaMemoryDefault(int defaultValue) {
		javaMemoryDefault = defaultValue;
	}

	protected void setCOMArchDefault(String defaultValue) {
		comArchDefault = defaultValue;
	}

	protected void setTimeoutDefault(int defaultValue) {
		timeoutDefault = defaultValue;
	}

	protected void setMaxReuseCountDefault(int defaultValue) {
		maxReuseDefault = defaultValue;
	}

	protected void setMaximumPoolSizeDefault(int defaultValue) {
		maxPoolSizeDefault = defaultValue;
	}

	/**
	 * Falls back to false when no keep-alive property was created, for example by an override of
	 * createPreferences that omits it.
	 */
	public boolean isKeepAlive() {
		if(keepAliveProperty!=null) {
			return keepAliveProperty.getValue();
		} else {
			return false;
		}
	}

	public BooleanPropertyImpl getKeepAliveProperty() {
		return keepAliveProperty;
	}

	/**
	 * The base class provides no action, so callers must handle null.
	 */
	public Action getPreferencesAction() {
		return null;
	}

	/**
	 * Specific integration classes should refine this method
	 * 
	 * @return the jar files needed on the class path of the forked process
	 * @throws Exception if a jar file cannot be located
	 */
	public ArrayList<File> getClassPath() throws Exception {
		// The first four entries are the jars that hold the named library classes. The last is the
		// jar of the concrete subclass, so each integration ships its own code to the forked
		// process.
		ArrayList<File> classPath = new ArrayList<File>();
		classPath.add(IOUtils.getJarFile(Resources.class));
		classPath.add(IOUtils.getJarFile(GridUtil.class));
		classPath.add(IOUtils.getJarFile(AbstractJob.class));
		classPath.add(IOUtils.getJarFile(IntegrationNodeManager.class));
		classPath.add(IOUtils.getJarFile(getClass()));
		return classPath;
	}

	/**
	 * Specific integration classes should refine this method
	 */
	public ArrayList<String> getVMArguments() {
		// Returns null, not an empty list, unless a subclass overrides it.
		return null;
	}

	/**
	 * Specific integration classes should refine this method
	 */
	public HashMap<String, String> getEnvironment() {
		// Returns null, not an empty map, unless a subclass overrides it.
		return null;
	}

	/**
	 * Specific integration classes should refine this method
	 */
	public ArrayList<String> getVMOptions() {
		return null;
	}

	/**
	 * This method provides the key for setting up the 64 bit version of the DLL
	 * 
	 * @return the key to use to identify the running dll
	 */
	public String get64BitKey() {
		return BIT64_KEY;		
	}
	
	/**
	 * This method provides the key for setting up the 32 bit version of the DLL
	 * 
	 * @return the key to use to identify the running dll
	 */
	public String get32BitKey() {
		return BIT32_KEY; 
	}
	
	public String[] getNodePath() {
		return nodePath;
	}
	
	/**
	 * The label is the last path element, so {"A", "B"} gives "B", and an empty path throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getLabel() {
		return nodePath[nodePath.length-1];
	}
	
	/**
	 * Inner class: each action opens the preferences of its owner, which is the IntegrationUtils
	 * instance that created it unless another owner is given.
	 */
	public class PreferencesAction extends AbstractAction {
		/**
		 * The initializers run after super(...) but before each constructor body, so the
		 * owner-taking constructors can replace the default owner.
		 */
		String key = null;
		IntegrationUtils owner = IntegrationUtils.this;
		public PreferencesAction(String label, Icon icon) {
			super(label, icon);
			this.key = getLabel();
		}
		
		public PreferencesAction(String label, Icon icon, String key) {
			super(label, icon);
			this.key = key;
		}

		/** Callers name the owner first; its preferences and label are the ones the action uses. */
		public PreferencesAction(IntegrationUtils owner, String label, Icon icon) {
			// The key is taken from the given owner's label rather than from the enclosing
			// instance's label.
			this(label, icon, owner.getLabel());
			this.owner = owner;
		}

		public PreferencesAction(IntegrationUtils owner, String label, Icon icon, String key) {
			this(label, icon, key);
			this.owner = owner;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog is built without a parent frame and is loaded with the owner's
			// preferences before the page for this action's key is selected.
			PreferencesDialog propertiesDialog = new PreferencesDialog(null, "");
			propertiesDialog.setExternalApplicationsPreferences(owner);
			propertiesDialog.selectPage(3, key, SwingUtils.actionEventInvoker(e));
		}
	}
}
