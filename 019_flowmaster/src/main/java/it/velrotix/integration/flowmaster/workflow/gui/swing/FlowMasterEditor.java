/*
 * Writes a VBScript into a new temp directory and runs it with the configured script host. The
 * script logs in to the Flowmaster database with the given properties, opens the named project and
 * network, and shows their graphics. Property values are quote-escaped before they go into string
 * literals, and stored passwords are Base64-decoded and decrypted first. The script deletes its
 * own file when it starts; the Java side deletes it only if the launch fails.
 */
package it.velrotix.integration.flowmaster.workflow.gui.swing;

import com.jidesoft.utils.Base64;

import it.velrotix.integration.flowmaster.props.FlowMasterDatabaseProperties;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.IOUtils;
import it.velrotix.util.system.NativeProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class FlowMasterEditor {

  
  private static final String EDIT_SCRIPT_NAME = FlowMasterNodeManager.getString("flowmaster.edit.script.name");
  private static final String CSCRIPT_EXE = FlowMasterNodeManager.getString("flowmaster.edit.cscript");  

  public void launchEditor(FlowMasterDatabaseProperties databaseProperties,String networkName, File tempDir) throws Exception  {
    File editDir = IOUtils.createTempDir(tempDir, "edit", true);
    File script = new File(editDir, EDIT_SCRIPT_NAME);
    String serverName = escape(databaseProperties.getServerName());
    String databaseName = escape(databaseProperties.getDatabase());
    String projectName = escape(databaseProperties.getProjectName());
    String username = escape(databaseProperties.getUserName());
    // An empty stored password stays empty. Otherwise it is Base64-decoded, decrypted, and made
    // into a String with the platform default charset before escaping.
    String password =!databaseProperties.getPassword().isEmpty()? escape(new String(VelrotixPassport.decrypt(Base64.decode(databaseProperties.getPassword())))):"";    
    String role = ""; 
    int licenseID = databaseProperties.getLicenseID();
    String providerType = escape(databaseProperties.getDbProviderType());
    String dbUsername = escape(databaseProperties.getDbUserName());
    String dbPassword = !databaseProperties.getDbPassword().isEmpty()?escape(new String(VelrotixPassport.decrypt(Base64.decode(databaseProperties.getDbPassword())))):"";
    boolean isWinAuthentication = databaseProperties.isWinAuthentication();
    long portNumber = databaseProperties.getPortNumber();
    // The network name is escaped because it goes both into a Network call and into a MsgBox
    // literal.
    networkName = escape(networkName);
    
    
    
    PrintWriter pw = new PrintWriter(new FileOutputStream(script));
    // The script deletes its own file once loaded, so the credentials do not stay on disk.
    pw.println("ON ERROR RESUME NEXT");
    pw.println("CreateObject(\"Scripting.FileSystemObject\").DeleteFile WScript.ScriptFullName");
    pw.println("ON ERROR GOTO 0");
    pw.println("SET fmapp = CreateObject(\"Application\")");
    // Errors are suppressed during login, so a failure sets Err instead of stopping the script,
    // and the IF below checks Err.
    pw.println("ON ERROR RESUME NEXT");
    // Oracle uses the twelve-argument DatabaseLogin_4, with every value quoted as a string. Any
    // other provider uses the five-argument DatabaseLogin. The comparison uses the unescaped
    // provider type, which must not be null.
    if (databaseProperties.getDbProviderType().equals("Oracle")){
    pw.println("result = fmapp.DatabaseLogin_4 (\""+serverName+"\", \""+databaseName+"\", \""+projectName+"\", \""+username+"\", \""+password+"\", \""+role+"\", \""+licenseID+"\", \""+providerType+"\", \""+dbUsername+"\", \""+dbPassword+"\", \""+isWinAuthentication+"\", \""+portNumber+"\")");
    }else{
    pw.println("result = fmapp.DatabaseLogin (\""+serverName+"\", \""+databaseName+"\", \""+projectName+"\", \""+username+"\", \""+password+"\")");
    }
    pw.println("IF Err.number <> 0 THEN");
    pw.println("   MsgBox \"Error: \" & Err.Description, 0, \"Open Flowmaster Network\"");
    pw.println("ELSE");
    pw.println("ON ERROR GOTO 0");
    // Only a result of 1 counts as a successful login; any other value ends the script with no
    // message.
    pw.println("   IF result = 1 THEN");
    pw.println("      fmapp.visible = 1");
    pw.println("      set projectObject = fmapp.Project (\""+projectName+"\")");
    pw.println("      IF projectObject IS NOTHING THEN");
    pw.println("         MsgBox \"Error: cannot open project "+projectName+"\", 0 , \"Open Flowmaster Project\"");
    pw.println("      ELSE");
    pw.println("         SET network = projectObject.Network (\""+networkName+"\")");
    pw.println("         IF network IS NOTHING THEN");
    pw.println("            MsgBox \"Error: cannot open network "+networkName+"\", 0 , \"Open Flowmaster Project\"");
    pw.println("         ELSE");
    pw.println("            network.GraphicsVisible  = TRUE");
    // Polls every 10 ms while fmapp.Visible is 1, so the script host process stays alive until the
    // Flowmaster window stops being visible.
    pw.println("            DO WHILE (true)");
    pw.println("            IF fmapp.Visible = 1 THEN");
    pw.println("               WScript.Sleep(10)");
    pw.println("            ELSE");
    pw.println("               EXIT DO");
    pw.println("            END IF");
    pw.println("            LOOP");
    pw.println("         END IF");
    pw.println("      END IF");
    pw.println("   END IF");
    pw.println("END IF");
    
    // Closing flushes the writer, so the whole script is on disk before the script host reads it.
    pw.close();
    try {
      runScript(script);
    } catch (Exception e) {
      // A failed launch never reaches the script's self-delete, so the file holding credentials is
      // removed here before rethrowing.
      script.delete();
      throw e;
    }
  }
  
  // Doubles quotes so the value stays inside a VBScript string literal
  private static String escape(String value) {
    return value == null ? null : value.replace("\"", "\"\"");
  }
  
  private void runScript(File script) throws Exception{
    ProcessBuilder pb = new ProcessBuilder();
    // Runs the script host in the edit directory, with the script's absolute path as its only
    // argument.
    pb.directory(script.getParentFile());
    pb.command().add(CSCRIPT_EXE);
    pb.command().add(script.getAbsolutePath());
    new NativeProcess(pb, null,null);    
  }
  

  
}
