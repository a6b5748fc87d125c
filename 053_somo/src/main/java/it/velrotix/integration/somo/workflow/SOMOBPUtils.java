/*
 * Supplies localized strings and icons for the SOMO BP integration, first from its own resource
 * bundle and otherwise from SomoUtils. It also fixes where the integration sits in the preferences
 * tree, gives that tree node its icons and builds the action that opens the preferences.
 * runWsImport runs the JDK's wsimport tool as a child process on a WSDL URL, copies the tool's
 * output to the caller's streams, blocks until it ends and returns its exit code.
 */
package it.velrotix.integration.somo.workflow;

import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.proxy.AutoProxySelector;
import it.velrotix.somo.SomoUtils;
import it.velrotix.util.io.PumpStreamHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ImageIcon;

public class SOMOBPUtils
        extends IntegrationUtils
{
  /**
   * getBundle throws MissingResourceException when the bundle cannot be found, so a missing bundle
   * makes loading this class fail.
   */
  private static final ResourceBundle RESOURCES = ResourceBundle
      .getBundle("it.velrotix.integration.somo.resources.somobp");
  /**
   * Static fields are initialized in textual order, so RESOURCES must stay above this line;
   * otherwise getString would see a null bundle and silently fall back to SomoUtils.
   */
  public static final String SOMOBP_LABEL = getString("somobp.prefs.label.somo");
  /**
   * Preference node path, outermost first; the same array is passed to both superclass
   * constructors.
   */
  private static String[] SOMOBP_PATH = new String[] { EXTAPPS_LABEL, NETWORKING_LABEL, SOMOBP_LABEL };

  /**
   * Returns a new list each call, holding only the system-proxy property from AutoProxySelector.
   */
  public ArrayList<String> getVMOptions()
  {
    final ArrayList<String> options = new ArrayList<String>();
    options.add(AutoProxySelector.getUseSystemProxiesProperty());
    return options;
  }

  /**
   * Any failure, such as a missing key or a value that is not a String, sends the lookup to
   * SomoUtils instead.
   */
  public static String getString(String key)
  {
    try
    {
      return RESOURCES.getString(key);
    }
    catch (Exception e)
    {
      return SomoUtils.getString(key);
    }
  }

  public static ImageIcon getImageIcon(String key)
  {
    try
    {
      // The bundle value is a classpath resource path; a missing key or resource makes this throw,
      // and the SomoUtils icon for the same key is returned instead.
      return new ImageIcon(SOMOBPUtils.class.getClassLoader().getResource(RESOURCES.getString(key)));
    }
    catch (Exception e)
    {
      return SomoUtils.getImageIcon(key);
    }
  }

  public SOMOBPUtils()
  {
    super(SOMOBP_PATH);
  }

  public SOMOBPUtils(OSUtils.OSFamily os, boolean x64)
  {
    super(SOMOBP_PATH, os, x64);
  }

  /**
   * The superclass creates the nodes first, then the same 16-pixel icon is set for the closed,
   * open and leaf states.
   */
  protected void createPreferences(Class<?> storageClass, String[] nodePath)
  {
    super.createPreferences(storageClass, nodePath);
    putPathClosedIcon(nodePath, SOMOBPNode.SOMO_BP_ICON_16);
    putPathOpenIcon(nodePath, SOMOBPNode.SOMO_BP_ICON_16);
    putPathLeafIcon(nodePath, SOMOBPNode.SOMO_BP_ICON_16);
  }

  public Action getPreferencesAction()
  {
    // The preferences overlay is drawn over the node icon so the action is recognizable in menus.
    return new PreferencesAction(this, SOMOBPUtils.SOMOBP_LABEL, IntegrationNodeEditor.getOverlayedIcon(SOMOBPNode.SOMO_BP_ICON_16, IntegrationNodeEditor.PREFS_OVERLAY_ICON));
  }

  public static int runWsImport(final File srcDir, final File classesDir, final String importPackage, URL wsdlURL, OutputStream out, OutputStream err)
      throws IOException, URISyntaxException, InterruptedException
  {
    // The mkdirs results are ignored; if a directory cannot be created, wsimport reports the error
    // and its exit code says so.
    srcDir.mkdirs();
    classesDir.mkdirs();
    List<String> command = new ArrayList<String>();
    String binariesPath = System.getProperty("java.home");
    // If java.home ends in "jre", the tool sits in the JDK's sibling bin directory. For example,
    // /opt/jdk/jre gives /opt/jdk/jre/../bin/wsimport, while /opt/jdk gives /opt/jdk/bin/wsimport.
    File binDir = new File(binariesPath, binariesPath.endsWith("jre") ? "../bin" : "bin");
    File wsImport = new File(binDir, "wsimport");
    command.add(wsImport.getAbsolutePath());
    command.add("-s");
    command.add(srcDir.getAbsolutePath());
    command.add("-p");
    command.add(importPackage);
    // -B passes -XautoNameResolution to the binding compiler so that clashing generated names are
    // renamed, and -extension allows non-standard bindings.
    command.add("-B-XautoNameResolution");
    command.add("-verbose");
    command.add("-extension");
    command.add("-d");
    command.add(classesDir.getAbsolutePath());
    command.add(wsdlURL.toString());
    System.err.println(command);

    ProcessBuilder processBuilder = new ProcessBuilder();
    processBuilder.command(command);
    Process process = processBuilder.start();
    // The pump starts before waitFor so the child's stdout and stderr are drained while it runs; a
    // full pipe buffer could otherwise stall the child, and waitFor would never return.
    PumpStreamHandler pumper = new PumpStreamHandler(out, err);
    pumper.setProcessOutputStream(process.getInputStream());
    pumper.setProcessErrorStream(process.getErrorStream());
    pumper.start();

    int exitCode = process.waitFor();
    // The pump is stopped only after the process has exited.
    pumper.stop();
    return exitCode;
  }  
  /**
   * Checked exception that carries only a message.
   */
  public static class WSImportException
          extends Exception
  {
    public WSImportException(String message)
    {
      super(message);
    }
  }
}
