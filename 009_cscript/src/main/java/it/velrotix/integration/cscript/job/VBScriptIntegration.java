/*
 * Runs a user VBScript under cscript as an integration job. Input port values become VBScript
 * assignments placed before the user's script. Generated code appended after the script writes the
 * output variables to a Java properties XML file, which is then read back into the output ports.
 * Calls must come in the order init, setup, start: init makes the temp directory, setup creates
 * the temp files and log paths, and start writes the script, launches the process, polls until it
 * ends, reads results and deletes the temp files. The Win32Process field is shared with kill and
 * dispose, and performTest reuses the same files.
 */
package it.velrotix.integration.cscript.job;

import it.velrotix.integration.cscript.workflow.VBScriptNode;
import it.velrotix.integration.cscript.workflow.library.VBScriptNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a VBScript script using the cscript interpreter.
 */
public class VBScriptIntegration extends IntegrationJob<VBScriptJobBean> {

  /**
   * The label is resolved through Resources.getGlobalFile into the interpreter file; that file may
   * be null, in which case getCommands and shellExists report the label itself.
   */
  private static final String CSCRIPT_SHELL_LABEL =
          VBScriptNodeManager.getString("vbs.job.shell");

  private static final File CSCRIPT_SHELL = Resources.getGlobalFile(CSCRIPT_SHELL_LABEL);

  private static final String VBSCRIPT_TEST_LABEL =
          VBScriptNodeManager.getString("vbs.test.script");

  private static final String SCRIPT_PREFIX =
          VBScriptNodeManager.getString("vbs.job.script.name.prefix");

  private static final String SCRIPT_SUFFIX =
          VBScriptNodeManager.getString("vbs.job.script.name.suffix");

  private static final String OUTFILE_PREFIX =
          VBScriptNodeManager.getString("vbs.job.outfile.name.prefix");

  private static final String OUTFILE_SUFFIX =
          VBScriptNodeManager.getString("vbs.job.outfile.name.suffix");

  private static final String UNSUPPORTED_INPUT_VALUE =
      VBScriptNodeManager.getString("vbs.error.unsupported.input.value");

  private static final String UNSUPPORTED_OUTPUT_VALUE =
      VBScriptNodeManager.getString("vbs.error.unsupported.output.value");

  private static final String NO_INPUT_VALUE =
      VBScriptNodeManager.getString("vbs.error.no.input.value");

  private static final String NO_OUTPUT_VALUE =
      VBScriptNodeManager.getString("vbs.error.no.output.value");

  private static final String FILE_NOT_FOUND =
          VBScriptNodeManager.getString("vbs.error.file.not.found");

  private static final String OUTPUT_FILE_NOT_FOUND =
          VBScriptNodeManager.getString("vbs.error.output.file.not.found");

  private static final String CANNOT_WRITE_SCRIPT =
          VBScriptNodeManager.getString("vbs.error.cannot.write.script");

  private static final String CANNOT_READ_EXIT_VALUE =
          VBScriptNodeManager.getString("vbs.error.cannot.read.exit");

  /**
   * Set by launch and null until then, which is why dispose and cleanUp test it.
   */
  private Win32Process w32process; // The process being launched

  private File jobLogDir;

  private File jobDir;

  private File scriptFile;

  private File outputFile;

  private File stdOutFile;

  private File stdErrFile;

  public void init() throws Exception {
    createTempDir();
  }

  public void setup() throws Exception {
    jobLogDir = resolve(getJobBean().getJobLogDir());
    jobDir = resolve(getJobBean().getJobDir());

    // createTempFile needs the directory made by init, so setup must follow init; deleteOnExit is
    // only a fallback, since cleanUp deletes both files after each run.
    scriptFile = File.createTempFile(SCRIPT_PREFIX, SCRIPT_SUFFIX, getTempDir());
    scriptFile.deleteOnExit();

    outputFile = File.createTempFile(OUTFILE_PREFIX, OUTFILE_SUFFIX, getTempDir());
    outputFile.deleteOnExit();

    // Both files go to the job log directory, are handed to Win32Process at launch, and are read
    // back by checkVersion.
    stdOutFile = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
    stdErrFile = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
  }

  public int start() throws Exception {
    // The script must be written before launch, and the output file is complete only once the
    // process has ended; the finally block deletes it only after getOutputValues has parsed it,
    // and also on failure.
    try {
      setScriptFile();
      launch();
      waitProcess();
      return getOutputValues();
    }
    finally {
      cleanUp();
    }
  }

  @Override
  public void kill() {
    try {
      w32process.kill();
    }
    catch (Exception e) {
      getIntegrationLogger().log(Level.SEVERE, e.getMessage());
    }
  }

  @Override
  public void dispose() {
    if (w32process != null) {
      w32process.cleanUp();
    }
  }

  @Override
  public boolean isAlive() {
    return true;
  }

  private void cleanUp() {
    if (w32process != null) {
      w32process.cleanUp();
    }
    if (scriptFile != null) {
      scriptFile.delete();
    }
    if (outputFile != null) {
      outputFile.delete();
    }
  }

  public void waitProcess() throws Exception {
    while (!isProcessDone()) {
      // Polls every 80 ms with no timeout of its own, so it returns only once the process reports
      // done.
      Thread.sleep(80);
    }
  }

  public boolean isProcessDone() throws Exception {
    return this.w32process.isDone();
  }

  /**
   * Prepare process builder and start the VBScript process.
   */
  private void launch() throws Exception {
    ProcessBuilder process = new ProcessBuilder();

    // Configure command line arguments
    process.command(getCommands());

    // Configure environment variables
    process.environment().putAll(getEnvironment());

    // Configure the working directory
    process.directory(jobDir);

    // CREATE_NO_WINDOW | CREATE_BREAKAWAY_FROM_JOB | CREATE_NEW_PROCESS_GROUP, with the node's priority class
    int flags = 150995456 | getPriorityClass(getJobBean().getPriority());

    w32process = new Win32Process(process, stdOutFile, stdErrFile, flags, true);
    // A result of 0 means the process was not placed in the process job; only a warning is printed
    // and the run continues.
    int result = w32process.launch();
    if (result == 0) {
      System.err.println("The cmd process isn't started in the process JOB: " +
              "timeout and kill may not function properly.");
    }
  }

  /**
   * @return the Win32 priority class of a node's priority name; NORMAL_PRIORITY_CLASS for any other
   */
  static int getPriorityClass(String priority) {
    // String.valueOf turns a null priority into "null", which matches no case, so null falls to
    // 0x20 like any unknown name.
    switch (String.valueOf(priority)) {
      case VBScriptNode.HIGH: return 0x80;
      case VBScriptNode.ABOVENORMAL: return 0x8000;
      case VBScriptNode.BELOWNORMAL: return 0x4000;
      case VBScriptNode.LOW: return 0x40;
      default: return 0x20;
    }
  }

  /**
   * Converts backslashes (\) to double backslashes (\\) to allow those values
   * to be consumed inside the script.
   */
  public static String escapeVar(String text) {
    // Text without backslashes is returned as the same instance. For C:\tmp the loop finds the
    // backslash at 2, appends "C:" plus two backslashes, resumes at 3, and the tail appends "tmp",
    // giving C:\\tmp.
    if (text.indexOf('\\') >= 0) {
      StringBuffer sb = new StringBuffer();
      int l, i = 0;
      try {
        while ((l = text.indexOf('\\', i)) >= 0) {
          sb.append(text.substring(i, l));
          sb.append('\\');
          sb.append('\\');
          i = l + 1;
        }
        sb.append(text.substring(i));
      }
      catch (Exception ex) {
        Logger
                .getLogger(VBScriptIntegration.class.getName()).log(Level.FINE, ex.getMessage(), ex);
      }
      sb.trimToSize();
      return sb.toString();
    }
    return text;
  }

  private Hashtable<String, String> getEnvironment() throws Exception {
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.putAll(System.getenv());

    return env;
  }

  /**
   * Builds a VBScript string literal: printable ASCII up to 127 is kept, quotes are doubled, and
   * codes below 32 or above 127 step out of the literal with & Chr or & ChrW. For a"b followed by
   * a newline the result is "a""b" & Chr(10) & "".
   */
  private String createVBScriptString(String text) {
    StringBuffer result = new StringBuffer("\"");
    for (char ch : text.toCharArray()) {
      if (ch < 32) {
        result.append("\" & Chr(" + (int) ch + ") & \"");
      } else if (ch == '\"') {
        result.append("\"\"");
      } else if (ch > 127) {
        result.append("\" & ChrW(" + (int) ch + ") & \"");
      } else {
        result.append(ch);
      }
    }
    result.append("\"");
    result.trimToSize();
    return result.toString();
  }


  /**
   * A null name means the variable is not configured, so nothing is written; the value must be
   * non-null because createVBScriptString iterates its characters.
   */
  private void setStringValue(StringBuffer sb, String name, String value) {
    if (name != null) {
      sb.append(name + " = " + createVBScriptString(value) + "\n");
    }
  }

  private void setDoubleValue(StringBuffer sb, String name, Double value) {
    if (name != null) {
      // The Double is appended through its Java toString, so 2.5 for variable x gives the line x =
      // 2.5.
      sb.append(name + " = " + value + "\n");
    }
  }

  private void setScriptFile() throws Exception {
    StringBuffer sb = new StringBuffer();
    // Each input port is cast to NamePort, and its name is used as the VBScript variable name.
    for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
      NamePort stringPort = (NamePort) dataPort;
      String variableName = stringPort.getName();
      Class<?> valueType = stringPort.getDataClass();
      Object value = getJobBean().getInputPorts().get(dataPort);

      // A null value is rejected before the type check, so every declared input is assigned in the
      // script.
      if (value == null) {
        throw new Exception(String.format(NO_INPUT_VALUE, variableName));
      } else if (valueType == String.class) {
        setStringValue(sb, variableName, (String)value);
      } else if (valueType == Double.class) {
        setDoubleValue(sb, variableName, (Double)value);
      } else {
        throw new Exception(String.format(UNSUPPORTED_INPUT_VALUE, variableName, valueType.getName()));
      }

    }
    // These assignments come before the user's script so it can read the working directory, design
    // id, user and project names.
    setStringValue(sb, getJobBean().getCwdVar(), jobDir.getCanonicalPath());
    setStringValue(sb, getJobBean().getIdVar(), getJobBean().getDesignId());
    setStringValue(sb, getJobBean().getUserVar(), getJobBean().getUserName());
    setStringValue(sb, getJobBean().getPrjVar(), getJobBean().getProjectName());
    
    File originalScriptFile = resolve(getJobBean().getScriptFile());    
    sb.append(IOUtils.stringFromFile(originalScriptFile, ""));
    sb.append('\n');
    // Appended after the user's code, so the encoder and the writer code run once the script's
    // top-level code finishes.
    sb.append("Function VELROTIX_ENCODER(text)\n");
    sb.append("  Dim result\n");
    sb.append("  Dim i\n");
    sb.append("  text = \"\" & text\n");
    sb.append("  result = \"\"\n");
    sb.append("  For i = 1 To Len(text)\n");
    sb.append("    ch = AscW(Mid(text, i))\n");
    // Characters that would break the XML become hex references. For example, < (code 60) becomes
    // &#x3C;, so a<b is written as a&#x3C;b.
    sb.append("    If ((ch <= 32) Or (ch > 125) Or (ch = 34) Or (ch = AscW(\"'\")) Or (ch = AscW(\"<\")) Or (ch = AscW(\">\")) Or (ch = AscW(\"&\"))) Then\n");
    sb.append("      result = result & \"&#x\" & Hex(ch) & \";\"\n");
    sb.append("    Else \n");
    sb.append("      result = result & ChrW(ch)\n");
    sb.append("    End If\n");
    sb.append("  Next\n");
    sb.append("  VELROTIX_ENCODER = result\n");
    sb.append("End Function\n");
    sb.append("\n");
    // OpenTextFile with mode 2 and true opens the output file for writing, creating it if needed;
    // the XML wrapper follows the Properties format that getOutputValues loads.
    sb.append("Set VELROTIX_FSO = createObject(\"Scripting.FileSystemObject\")\n");
    sb.append("Set VELROTIX_TSO = VELROTIX_FSO.OpenTextFile(\"" + outputFile.getCanonicalPath() + "\", 2, true)\n");
    sb.append("VELROTIX_TSO.Write \"<?xml version='1.0' encoding='US-ASCII' ?>\"\n");
    sb.append("VELROTIX_TSO.Write \"<!DOCTYPE properties SYSTEM 'http://java.sun.com/dtd/properties.dtd'>\"\n");
    sb.append("VELROTIX_TSO.Write \"<properties>\"\n");
    // Writes String outputs: each entry key is the port name and the value is the VBScript
    // variable of that name as the user's script left it, both passed through the encoder.
    for (DataPort dataPort : getJobBean().getOutputPorts().keySet()) {
      NamePort stringPort = (NamePort) dataPort;
      String variableName = stringPort.getName();
      Class<?> valueType = stringPort.getDataClass();
      if (valueType == String.class) {
        sb.append("VELROTIX_TSO.Write \"<entry key='\" & VELROTIX_ENCODER(\"" + variableName + "\") & \"'>\"\n");
        sb.append("VELROTIX_TSO.Write VELROTIX_ENCODER(" + variableName + ")\n");
        sb.append("VELROTIX_TSO.Write \"</entry>\"\n");
      }
    }
    // Placed between the two loops so that only Double outputs are turned into text under this
    // locale; getOutputValues parses that text with Double.valueOf.
    sb.append("setLocale(1033)\n");
    for (DataPort dataPort : getJobBean().getOutputPorts().keySet()) {
      NamePort stringPort = (NamePort) dataPort;
      String variableName = stringPort.getName();
      Class<?> valueType = stringPort.getDataClass();
      if (valueType == Double.class) {
        sb.append("VELROTIX_TSO.Write \"<entry key='\" & VELROTIX_ENCODER(\"" + variableName + "\") & \"'>\"\n");
        sb.append("VELROTIX_TSO.Write VELROTIX_ENCODER(" + variableName + ")\n");
        sb.append("VELROTIX_TSO.Write \"</entry>\"\n");
      }
    }
    // The exit variable is written as an extra entry, which getOutputValues parses as the integer
    // job result.
    String exitVar = getJobBean().getExitVar();
    if (exitVar != null) {
      sb.append("VELROTIX_TSO.Write\"<entry key='\" & VELROTIX_ENCODER(\"" + exitVar + "\") & \"'>\"\n");
      sb.append("VELROTIX_TSO.Write VELROTIX_ENCODER(" + exitVar + ")\n");
      sb.append("VELROTIX_TSO.Write \"</entry>\"\n");      
    }
    sb.append("VELROTIX_TSO.Write \"</properties>\"\n");
    sb.append("VELROTIX_TSO.Close\n");
    sb.trimToSize();

    // An IOException is rethrown with the script path in the message.
    try {
      IOUtils.saveToFile(sb.toString(), scriptFile);
    } catch (IOException ex) {
      throw new Exception(String.format(CANNOT_WRITE_SCRIPT, scriptFile.getCanonicalPath()), ex);
    }
  }

  /**
   * The command is the interpreter path followed by the script path; it fails before launch if the
   * interpreter is unresolved or missing.
   */
  private List<String> getCommands() throws Exception {
    ArrayList<String> cmdArgs = new ArrayList<String>();

    if (null == CSCRIPT_SHELL) {
      throw new Exception(String.format(FILE_NOT_FOUND, CSCRIPT_SHELL_LABEL));
    }
    else if (!CSCRIPT_SHELL.exists()) {
      throw new Exception(String.format(FILE_NOT_FOUND, CSCRIPT_SHELL.getCanonicalPath()));
    }
    cmdArgs.add(CSCRIPT_SHELL.getCanonicalPath());
    cmdArgs.add(scriptFile.getCanonicalPath());

    return cmdArgs;
  }

  private int getOutputValues() throws Exception {
    // setup creates the output file empty, so a zero length means the writer code produced
    // nothing. That is an error only when output ports are expected; otherwise the process exit
    // value is returned.
    if (outputFile.length() != 0) {
      Properties properties = new Properties();
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
              outputFile));
      try {
        properties.loadFromXML(bis);
      }
      finally {
        IOUtils.safeClose(bis);
      }

      for (DataPort dataPort : getJobBean().getOutputPorts().keySet()) {
        NamePort stringPort = (NamePort) dataPort;
        String variableName = stringPort.getName();
        Class<?> valueType = stringPort.getDataClass();
        String stringValue = properties.getProperty(variableName);

        // Every output port must have an entry. String values are stored as read, and Double
        // values go through Double.valueOf, which throws on text it cannot parse.
        if (stringValue == null) {
          throw new Exception(String.format(NO_OUTPUT_VALUE, variableName));
        } else if (valueType == Double.class) {
          getJobBean().getOutputPorts().put(dataPort, Double.valueOf(stringValue));
        } else if (valueType == String.class) {
          getJobBean().getOutputPorts().put(dataPort, stringValue);
        } else {
          throw new Exception(String.format(UNSUPPORTED_OUTPUT_VALUE, variableName, valueType.getName()));
        }

      }
      // A readable exit entry overrides the process exit code, so "3" returns 3 and "abc" raises
      // the read-exit error; a missing entry falls through to the process exit value.
      String exitVar = getJobBean().getExitVar();
      if (exitVar != null) {
        String exitStr = (String) properties.get(exitVar);
        if (exitStr != null) {
          try {
            return Integer.parseInt(exitStr);
          } catch (Exception ex) {
            throw new Exception(String.format(CANNOT_READ_EXIT_VALUE, exitVar), ex);
          }
        }
      }
    } else if (!getJobBean().getOutputPorts().isEmpty()) {
      throw new FileNotFoundException(String.format(OUTPUT_FILE_NOT_FOUND, outputFile));
    }
    return w32process.getExitValue();
  }

  /**
   * Step numbers match the order of labels in VBScriptIntegrationHelper.getTestSet.
   */
  @Override
  public String performTest(int step) throws Exception {
    switch (step) {
      case 0: // 0 check that the cscript cmd exist
        return shellExists();
      case 1: // 1 Does a cscript basic execution to get version
        return checkVersion();
      default:
        throw new IllegalArgumentException("No such test");
    }
  }

  private String shellExists() throws Exception {
    if (null == CSCRIPT_SHELL) {
      throw new Exception(String.format(FILE_NOT_FOUND, CSCRIPT_SHELL_LABEL));
    }
    else if (!CSCRIPT_SHELL.exists()) {
      throw new Exception(String.format(FILE_NOT_FOUND, CSCRIPT_SHELL.getAbsolutePath()));
    }
    return CSCRIPT_SHELL.getAbsolutePath();
  }

  /**
   * Relies on the script and log paths from setup: it overwrites the script file with the bundled
   * test script, runs it, and returns stdout, a newline, then stderr.
   */
  private String checkVersion() throws Exception {
    try {
      IOUtils.asciiFileFromInputStream(getClass().getClassLoader()
              .getResourceAsStream(VBSCRIPT_TEST_LABEL), scriptFile);
      launch();
      waitProcess();

      FileInputStream fisStdOut = new FileInputStream(stdOutFile);
      String stdOut = IOUtils.stringFromStream(fisStdOut);

      FileInputStream fisStdErr = new FileInputStream(stdErrFile);
      String stdErr = IOUtils.stringFromStream(fisStdErr);

      return stdOut + "\n" + stdErr;
    }
    finally {
      cleanUp();
    }
  }
}
