/*
 * Registers the PowerShell script node with the workflow node library and supplies its editor,
 * help set, icons, license key, group and grid settings. Display strings and icon paths come from
 * a resource bundle that is loaded when the class initializes, and the tooltip and help-set
 * constants are read later in that same step. The node is offered only on the Windows OS family,
 * and both its local and remote preferences are null everywhere else. For grid runs, the manager
 * wraps the node being executed in a PowerShellIntegrationHelper.
 */
package it.velrotix.integration.powershell.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.powershell.PowerShellUtils;
import it.velrotix.integration.powershell.job.PowerShellIntegration;
import it.velrotix.integration.powershell.job.PowerShellIntegrationHelper;
import it.velrotix.integration.powershell.workflow.PowerShellNode;
import it.velrotix.integration.powershell.workflow.gui.swing.PowerShellGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Class managing exposed integration node.
 */
public class PowerShellNodeManager extends JobAgentIntegrationNodeManager {

  /**
   * Shared loader that resolves both the icon resources and the help set.
   */
  private static final ClassLoader CLASS_LOADER = PowerShellNodeManager.class
      .getClassLoader();
  private static final ResourceBundle RESOURCES = ResourceBundle
      .getBundle("it.velrotix.integration.powershell.resources.powershell");
  private static final String LICENSE_KEY = "powershell";
  private static final PowerShellUtils PREFERENCES = new PowerShellUtils();

  /**
   * Returns a string from the resource bundle.
   */
  public static String getString(String propertyName) {
    // ResourceBundle throws MissingResourceException when the key is absent.
    return RESOURCES.getString(propertyName);
  }

  /**
   * Returns an ImageIcon whose resource path is read from the resource bundle
   * under the given key.
   */
  public static ImageIcon getIcon(String iconFileName) {
    // The key is first resolved to a resource path through the bundle, and that path is then
    // looked up on the class loader.
    return new ImageIcon(CLASS_LOADER.getResource(getString(iconFileName)));
  }

  /*
   * Constants
   */
  private static final String TOOLTIP = getString("powershell.tooltip");
  private static final String HELPSET = getString("powershell.helpset");

  /**
   * One editor shared by every manager instance, created on the first request and reused
   * afterwards.
   */
  private static NodeConfigurationEditor EDITOR;

  public NodeConfigurationEditor getNodeConfigurationEditor() {
    if (EDITOR == null)
      EDITOR = new PowerShellGNodeEditor();
    return EDITOR;
  }

  public HelpSet getHelpSet() throws HelpSetException {
    // findHelpSet turns the bundle-supplied help-set name into a URL through the same class
    // loader.
    return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER,
        HELPSET));
  }

  public Class<PowerShellNode> getNodeClass() {
    return PowerShellNode.class;
  }

  public String getDescriptorName() {
    return TOOLTIP;
  }

  public String getGroupID() {
    return NodeLibrary.GROUP_SCRIPTS;
  }

  public String getLicenseKey() {
    return LICENSE_KEY;
  }

  public boolean addToToolBar() {
    return true;
  }

  public Icon getToolBarNormalIcon() {
    return PowerShellNode.ICON24;
  }

  public Icon getToolBarSmallIcon() {
    return PowerShellNode.ICON16;
  }

  public boolean isOSValid(OSUtils.OSFamily os) {
    // Only the WIN family is accepted, so every other family is rejected.
    return os.equals(OSUtils.OSFamily.WIN);
  }

  @Override
  public IntegrationUtils getPreferences() {
    // The shared PREFERENCES instance is returned only when the running OS passes the inherited
    // check.
    return isCurrentOSValid() ? PREFERENCES : null;
  }

  public boolean supportsGrid() {
    return true;
  }

  public Color getGridColor() {
    return new Color(0x3e67ee);
  }

  @Override
  public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
    // Each call builds a new PowerShellUtils for the requested OS and bitness.
    if (isOSValid(os))
      return new PowerShellUtils(os, x64);
    return null;
  }

  public Class<PowerShellIntegration> getIntegrationClass() {
    return PowerShellIntegration.class;
  }

  public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
      GridApplicationNode applicationNode) {
    // The cast requires the grid node to be a PowerShellNode, and any other type throws
    // ClassCastException.
    return new PowerShellIntegrationHelper((PowerShellNode) applicationNode);
  }
}
