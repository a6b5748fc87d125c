/*
 * Sets up the preferences for the PowerShell integration. It places its node under the
 * external-applications, scripts and PowerShell label path. After the base class builds the
 * preferences, it hides the COM architecture setting and gives the node its PowerShell icon.
 * getPreferencesAction returns an action that opens these preferences, shown with an overlaid
 * icon.
 */
package it.velrotix.integration.powershell;

import it.velrotix.integration.powershell.workflow.PowerShellNode;
import it.velrotix.integration.powershell.workflow.library.PowerShellNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;

public class PowerShellUtils extends IntegrationUtils {

  public static final String POWERSHELL_LABEL =
      PowerShellNodeManager.getString("powershell.prefs.label.powershell");

  private static final String PREFERENCES_LABEL =
      PowerShellNodeManager.getString("powershell.label.edit.prefs");
  /**
   * Label path handed to IntegrationUtils, outermost first, so the order sets the nesting of the
   * preferences node.
   */
  private final static String POWERSHELL_PATH[]=  {
      EXTAPPS_LABEL,
      SCRIPTS_LABEL,
      POWERSHELL_LABEL,
      
  };
  
  
  
  public PowerShellUtils() {
    super( POWERSHELL_PATH);
  }
  
  public PowerShellUtils(OSUtils.OSFamily os, boolean x64) {
    super( POWERSHELL_PATH,os,x64);
  }
  
  

  @Override
  public void createPreferences(Class<?> storageClass, String[] nodePath) {
    super.createPreferences(storageClass, nodePath);

    setCOMArchDefault(getCOMArchDefault());
    // Takes the COM architecture property off the process category so it is not offered for
    // PowerShell. Its default is fixed on the line above first.
    getProcessCategory().removeProperty(getCOMArchProp());
    putPathClosedIcon(nodePath, PowerShellNode.ICON16);
    putPathOpenIcon(nodePath, PowerShellNode.ICON16);
    putPathLeafIcon(nodePath, PowerShellNode.ICON16);
    
  }

  public Action getPreferencesAction() {
    return new PreferencesAction(this, PREFERENCES_LABEL, 
            IntegrationNodeEditor.getOverlayedIcon(PowerShellNode.ICON16, IntegrationNodeEditor.PREFS_OVERLAY_ICON));
  }

}
