/*
 * Supplies the SimulationX section of the integration preferences: class-wide constants, a default
 * executable found through the Windows registry, and per-instance executable and version
 * properties. createPreferences builds these properties after the inherited preferences exist, so
 * getExecutableFile and getSimulationXVersion work only once it has run. The instance listens to
 * the keep-alive property and, on each change, pins the maximum pool size to one or restores the
 * inherited default. The default executable is resolved once at class initialization, so a later
 * install is not seen by an already loaded class.
 */
package it.velrotix.integration.simulationx;

import it.velrotix.integration.simulationx.workflow.SimulationXNode;
import it.velrotix.integration.simulationx.workflow.library.SimulationXNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.util.system.windows.Registry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * This class defines IntegrationUtils for SimulationX mostly all constants
 * and a storage instance are defined in this class
 *
 * @see IntegrationUtils
 */
public class SimulationXUtils extends IntegrationUtils implements
    PropertyChangeListener {
  public static final String SIMULATIONX_TASK_KEY = "simulationx";

  public static final String SIMULATIONX_LABEL = SimulationXNodeManager.getString("simulationx.prefs.label.simulationx");
  public static final Icon ICON_PREF = SimulationXNodeManager.getIcon("simulationx.icon.pref.24");

  /** The simulation X application path */
  public static final String[] SIMULATIONX_PATH = { EXTAPPS_LABEL, CAE_APPS_LABEL,
          SIMULATIONX_LABEL };

  /**
   * Single-slot pool size: getMaximumPoolSize returns it whatever the stored preference holds, and
   * propertyChange writes it into the pool property while keep-alive is on.
   */
  private static final int COM_POOL_SIZE = 1;

  /* Label keys */
  private static final String GENERAL_LABEL       = SimulationXNodeManager.getString("simulationx.prefs.label.general");
  private static final String SIMULATIONX_EXE_FILE_LABEL = SimulationXNodeManager.getString("simulationx.prefs.label.simulationxexe");
  private static final String PREFERENCES_LABEL   = SimulationXNodeManager.getString("simulationx.label.preferences");

  private static final String SIMULATIONX_VERSION_LABEL = SimulationXNodeManager.getString("simulationx.version.label.preferences");

  private static final String SIMULATIONX_EXE_FILE_KEY = "simulationx.exe";

  /**
   * Stored keys of the two selectable versions, with VERSION_3X_KEY also serving as the default
   * selection; the labels below follow the same order.
   */
  private static final String VERSION_3X_KEY = "iti.simx3";
  private static final String VERSION_36_KEY = "iti.simx36.1";

  private static final String VERSION_3X_LABEL = SimulationXNodeManager.getString("simulationx.version.3x.label");
  private static final String VERSION_36_LABEL = SimulationXNodeManager.getString("simulationx.version.36.label");
  
  /**
   * Computed once when the class initializes and null on non-Windows systems or when the registry
   * yields no existing file; it is both the storage default and the fallback in getExecutableFile.
   */
  private static final File executableFileDefault = getDefaultExecutableFile();

  /* Preferences */
  private FilePropertyImpl executableFileProperty;
  private SelectPropertyImpl<String, String> versionProperty;

  // static: createPreferences reads it from the super constructor, before instance fields are set
  private static final String simulationXVersionDefault = VERSION_3X_KEY;

  public SimulationXUtils() {
    super(SIMULATIONX_PATH);
  }
  
  public SimulationXUtils(OSUtils.OSFamily familyOS, boolean os64) {
    super(SIMULATIONX_PATH, familyOS, os64);
  }
  
  /**
   * Returns the registry-resolved path only when it names an existing regular file, so a stale
   * registry entry pointing at a removed install yields null.
   */
  public static File getDefaultExecutableFile() {
    if (!ShellEnvironment.isWindowsSystem()) {
      return null;
    }
    String simxExe = getSimX3Exe();
    if (simxExe == null) {
      return null;
    }
    File f = new File(simxExe);
    if (f.exists() && f.isFile()) {
      return f;
    } else {
      return null;
    }
  }
  
  /**
   * Resolves the executable in two hops: first the CLSID registered under iti.simX3, then that
   * class's LocalServer32 value, trying the Wow6432Node branch before the plain CLSID branch.
   * Stripping quotes turns a value such as "C:\SimX\simx.exe" into C:\SimX\simx.exe.
   */
  private static String getSimX3Exe() {
    // Integer.MIN_VALUE is the HKEY_CLASSES_ROOT root key
    String clsid = Registry.readRegStr(Integer.MIN_VALUE, "iti.simX3\\CLSID", "");
    // Without a CLSID under that key there is nothing further to look up.
    if (clsid == null) {
      return null;
    }
    String exeString = Registry.readRegStr(Integer.MIN_VALUE, "Wow6432Node\\CLSID\\" + clsid + "\\LocalServer32", "");
    if (exeString == null) {
      exeString = Registry.readRegStr(Integer.MIN_VALUE, "CLSID\\" + clsid + "\\LocalServer32", "");
    }
    if (exeString == null) {
      return null;
    } else {
      // Remove quotes if defined
      return exeString.replace("\"", "");
    }
  }

  /**
   * Creates a set of preferences related to this category.
   */
  @Override
  public void createPreferences(Class<?> storageClass, String[] nodePath) {
    // Call super
    super.createPreferences(storageClass, nodePath);
    // Define the general category of preferences
    Category simulationxGeneral = new Category(nodePath, GENERAL_LABEL);

    // Each SimulationXUtils instance keeps its own file property.
    executableFileProperty = new FilePropertyImpl(SIMULATIONX_EXE_FILE_KEY,
        new LocalMachineStorage(storageClass, executableFileDefault),
        SIMULATIONX_EXE_FILE_LABEL);

    // Parallel arrays: the entry at index i of versionKey is what gets stored, and the entry at
    // the same index of versionLabel is what the user sees.
    String[] versionKey = { VERSION_3X_KEY, VERSION_36_KEY };
    String[] versionLabel = { VERSION_3X_LABEL, VERSION_36_LABEL };


    // Storage default is the static simulationXVersionDefault, so a machine with no saved choice
    // selects the 3.x key.
    versionProperty = new SelectPropertyImpl<String, String>(SIMULATIONX_VERSION_LABEL,
            new LocalMachineStorage(storageClass, simulationXVersionDefault),
             versionKey, versionLabel, SIMULATIONX_VERSION_LABEL);

    // After registration, later keep-alive changes run propertyChange; the keep-alive value
    // current at this point is not applied until the first change event.
    keepAliveProperty.addPropertyChangeListener(this);
    simulationxGeneral.addProperty(executableFileProperty);
    simulationxGeneral.addProperty(versionProperty);
    
    this.addCategory(simulationxGeneral);
    // Removes the inherited pool-size setting from the process category; getMaximumPoolSize in
    // this class returns COM_POOL_SIZE regardless of that property.
    getProcessCategory().removeProperty(getMaximumPoolSizeProp());
    // use custom SimulationX icons for the configuration tree
    this.putPathClosedIcon(nodePath, SimulationXNode.ICON16);
    this.putPathOpenIcon(nodePath, SimulationXNode.ICON16);
    this.putPathLeafIcon(nodePath, SimulationXNode.ICON16);
  }

  public int getMaximumPoolSize() {
    return COM_POOL_SIZE;
  }

  /**
   * @return the SimulationX executable file
   */
  public File getExecutableFile() {
    // An empty preference is filled from the registry default and saved, so later reads come from
    // storage; when both are null the method returns null and saves nothing.
    File f = executableFileProperty.getValue();
    if (f == null && executableFileDefault != null) {
      f = executableFileDefault;
      executableFileProperty.setValue(f);
      executableFileProperty.save();
    }
    return f;
  }

  /**
   * @return the action opening the SimulationX preferences
   */
  public Action getPreferencesAction() {
    // Builds a new action on each call, bound to this instance.
    return new PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
  }

  /*
   * (non-Javadoc)
   *
   * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
   */
  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // If keep alive is true the maximum pool size will be forced to 1,
    // otherwise the default value
    // is restored
    if (isKeepAlive()) {
      // A pool size entered before keep-alive was turned on is not remembered, so switching
      // keep-alive off yields maxPoolSizeDefault rather than the earlier value.
      maxPoolSizeProperty.setValue(COM_POOL_SIZE);
      maxPoolSizeProperty.setEnabled(false);
    } else {
      maxPoolSizeProperty.setValue(maxPoolSizeDefault);
      maxPoolSizeProperty.setEnabled(true);
    }
  }

  /**
   * Returns the stored key, such as iti.simx3, not its display label.
   */
  public String getSimulationXVersion() {
    return versionProperty.getSelectedKey();
  }
}
