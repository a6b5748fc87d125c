/*
 * Describes the Flowmaster integration to the node library: node class, editor, help set, icons,
 * license key, integration helper, introspector and preferences. All user-facing text comes from
 * one resource bundle loaded when the class initializes. The many message constants are read from
 * it at that point, so a missing key fails class loading. The integration is Windows-only: local
 * preferences are built only on Windows and handed out only when the current OS passes the check.
 * Remote preferences are built per request for a given OS family and architecture.
 */
package it.velrotix.integration.flowmaster.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.flowmaster.FlowMasterUtils;
import it.velrotix.integration.flowmaster.job.FlowMasterIntegrationHelper;
import it.velrotix.integration.flowmaster.remote.FlowMasterIntegration;
import it.velrotix.integration.flowmaster.workflow.FlowMasterIntrospector;
import it.velrotix.integration.flowmaster.workflow.FlowMasterNode;
import it.velrotix.integration.flowmaster.workflow.gui.swing.FlowMasterGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class FlowMasterNodeManager extends JobAgentIntegrationNodeManager{

  private static final String LICENSE_KEY = "flowmaster";
  
  public static final ClassLoader CLASS_LOADER = FlowMasterNodeManager.class.getClassLoader();
  /**
   * Must stay declared before every constant that calls getString. Static fields initialize in
   * textual order, so an earlier lookup would find this field still null.
   */
  private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.flowmaster.resources.flowmaster");
  /**
   * Null on non-Windows systems, so FlowMasterUtils is never constructed there.
   */
  private static final FlowMasterUtils preferences = ShellEnvironment.isWindowsSystem() ? new FlowMasterUtils() : null;
  
  public static String getString(String key){
    // Throws MissingResourceException for an unknown key. Callers such as the editor's static
    // settings trigger this class's static initialization.
    return RESOURCES.getString(key);
  }
  
  public static ImageIcon getIcon(String key){
    // The key maps to a classpath resource path, not to the image itself; the path is resolved
    // through this class's loader.
    return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
  }

  private static final String TOOLTIP = getString("flowmaster.tooltip");
  private static final String HELPSET = getString("flowmaster.helpset");

  public static final String MESSAGE_DB_LOGON = getString("flowmaster.message.db_logon");
  public static final String MESSAGE_NETWORK_CONNECT = getString("flowmaster.message.network.connect");
  public static final String MESSAGE_SET_INPUT = getString("flowmaster.message.set_input");
  public static final String MESSAGE_RUN_ANALYSIS = getString("flowmaster.message.analysis.run_start");
  public static final String MESSAGE_RUN_ANALYSIS_COMPLETED = getString("flowmaster.message.analysis.run_completed");
  public static final String MESSAGE_RUN_COMPLETED = getString("flowmaster.message.run_completed");
  public static final String MESSAGE_GET_OUTPUT = getString("flowmaster.message.get_output");
  
  public static final String MESSAGE_MISMATCH_DATA_CLASS = getString("flowmaster.error.dataclass");
  public static final String ERROR_PROJECT_NOT_FOUND = getString("flowmaster.error.project.not_found");
  public static final String ERROR_NETWORK_NOT_FOUND = getString("flowmaster.error.network.not_found");
  public static final String RUN_ANALYSYS_FAILED = getString("flowmaster.error.analysis.failed");
  public static final String ERROR_SETINPUT_FIND_COMPONENT= getString("flowmaster.error.set_input.find.component");
  public static final String ERROR_SETINPUT_VALUE_COMPONENT= getString("flowmaster.error.set_input.value.component");
  public static final String ERROR_SETINPUT_FIND_AMBIENT= getString("flowmaster.error.set_input.find.ambient");
  public static final String ERROR_SETINPUT_VALUE_AMBIENT= getString("flowmaster.error.set_input.value.ambient");
  public static final String ERROR_SETINPUT_SAVE_CHANGES= getString("flowmaster.error.set_input.save_changes");
  public static final String ERROR_UNKNOWN_NODE_PARAMETER= getString("flowmaster.error.set_input.node.unknown");
  
  public static final String TOOLTIP_NETFINDER_BTN = getString("flowmaster.tooltip.button.netfinder");
  public static final String TOOLTIP_EDIT_BTN = getString("flowmaster.tooltip.button.edit");
  public static final String TOOLTIP_PREFERENCES_BTN = getString("flowmaster.tooltip.button.preferences");
  public static final String ERROR_INTRO_XML_PARSING = getString("flowmaster.error.intro.parse");

  public static final String MESSAGE_CANNOT_REMOVE_RESULT = getString("flowmaster.error.remove_result");
  
  /**
   * Created lazily on the first request, then reused for this manager instance.
   */
  private NodeConfigurationEditor EDITOR;


  
  @Override
  public NodeConfigurationEditor getNodeConfigurationEditor() {
    if(EDITOR == null) {
      EDITOR = new FlowMasterGNodeEditor();
    }
    return EDITOR;
  }

  @Override
  public HelpSet getHelpSet() throws HelpSetException {
    // The bundle's helpset entry names the help set resource, which is looked up through the same
    // class loader as the icons.
    return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
  }
 
  @Override
  public Class<FlowMasterNode> getNodeClass(){
    return FlowMasterNode.class;
  }
  
  @Override
  public String getDescriptorName(){
    return TOOLTIP;
  }
  
  @Override
  public String getGroupID(){
    return NodeLibrary.GROUP_CAE;
  }
  
  @Override
  public String getLicenseKey(){
    return LICENSE_KEY;
  }
  
  @Override
  public boolean addToToolBar() {
    return true; 
  }
  
  @Override
  public Icon getToolBarNormalIcon() {
    return FlowMasterNode.ICON24;
  }
  
  @Override
  public Icon getToolBarSmallIcon() {
    return FlowMasterNode.ICON16;
  }
  

  @Override
  public IntegrationUtils getPreferences() {
    // Guarded by the inherited OS check, so callers on an invalid OS get null instead of the
    // Windows-only instance.
    return isCurrentOSValid() ? preferences:null;
  }
   
  @Override
  public boolean isOSValid(OSUtils.OSFamily os) {
      // Only WIN is valid, which matches preferences being built only on Windows.
      return os.equals(OSUtils.OSFamily.WIN);
  }  
  
  public static FlowMasterUtils getNodePreferences() {
    // Unlike getPreferences, this skips the OS check and returns null directly on non-Windows
    // systems.
    return preferences;
  }  
  
  
  @Override
  public Class<FlowMasterIntegration> getIntegrationClass(){
    return FlowMasterIntegration.class;
  }
  
  @Override
  public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
    // The cast requires a FlowMasterNode; any other GridApplicationNode throws ClassCastException.
    // A new helper is built on every call.
    FlowMasterNode flowMasterNode = (FlowMasterNode)applicationNode;
    return new FlowMasterIntegrationHelper(flowMasterNode);  
  }

  @Override
  public boolean supportsGrid()
  {
    return true;
  }
  
  @Override
  public Color getGridColor()
  {
    return new Color(48, 77, 218);
  }

  @Override
  public AbstractIntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
    // Built fresh for each request from the target OS family and 64-bit flag, apart from the local
    // preferences field, so it works even where that field is null.
    return new FlowMasterUtils(os,x64);
  }
  
  
  @Override
  public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception{
    // Casts like getIntegrationHelper, so the node must be a FlowMasterNode; a new introspector is
    // made on every call.
    return new FlowMasterIntrospector((FlowMasterNode)node);
  }
  
}
