/*
 * Runs MetaPost through a driver script and turns its results file into either an introspection
 * XML description or values on the job's output ports. init writes a default driver script from a
 * classpath resource. introspect and start both resolve the job's paths from the bean, pick a
 * custom or the default driver, run it in the job directory with the inputs passed as environment
 * variables, wait for it, and parse result.results into response, history and complex lists.
 * introspect renders those lists as XML, saves it as UTF-16 and reads it back to check it; start
 * copies matching values onto the output ports. The isKilled flag, set by kill, is shared with the
 * running job and stops parsing and output.
 */
package it.velrotix.integration.metapost.remote;

import it.velrotix.integration.metapost.MetaPostUtils;
import it.velrotix.integration.metapost.job.MetaPostJobBean;
import it.velrotix.integration.metapost.parser.MetaPostComplex;
import it.velrotix.integration.metapost.parser.MetaPostHistory;
import it.velrotix.integration.metapost.parser.MetaPostParser;
import it.velrotix.integration.metapost.parser.MetaPostResponses;
import it.velrotix.integration.metapost.props.MetaPostPort;
import it.velrotix.integration.metapost.workflow.MetaPostNode;
import it.velrotix.integration.metapost.workflow.library.MetaPostNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.ProcIntUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import nanoxml.XMLElement;

/**
 * Expected use: init once to create the default driver, then introspect or start; kill may arrive
 * while either is running, and its flag is checked at several points.
 */
public class MetaPostIntegration extends IntegrationJob<MetaPostJobBean> {

  private static final String USING_CUSTOM_DRIVER_LABEL = MetaPostNodeManager
      .getString("metapost.job.warning.driver.custom"); //$NON-NLS-1$
  private static final String CANNOT_FIND_EXEFILE_LABEL = MetaPostNodeManager
      .getString("metapost.job.error.launcher.file"); //$NON-NLS-1$
  private static final String CANNOT_FIND_DRIVER_LABEL = MetaPostNodeManager
      .getString("metapost.job.error.driver.file"); //$NON-NLS-1$
  private static final String CHECK_METAPOST_PREFS = MetaPostNode.CHECK_PREFS_LABEL;
  private static final String STDOUT_FILENAME = ProcIntUtils
      .getString("job.appl.log.out"); //$NON-NLS-1$
  private static final String STDERR_FILENAME = ProcIntUtils
      .getString("job.appl.log.err"); //$NON-NLS-1$
  private static final String CANNOT_FIND_EXEC_FILE = MetaPostNodeManager
      .getString("metapost.job.error.exec.file"); //$NON-NLS-1$
  private static final String CANNOT_FIND_SESSION_FILE = MetaPostNodeManager
      .getString("metapost.job.error.session.file"); //$NON-NLS-1$
  private static final String CANNOT_FIND_RESPONSE_FILE = MetaPostNodeManager
      .getString("metapost.job.error.response.file"); //$NON-NLS-1$
  private static final String CANNOT_GET_VALUE = MetaPostNodeManager
      .getString("metapost.job.error.response.value"); //$NON-NLS-1$
  private static final String METAPOST_ERROR_RUN = MetaPostNodeManager
      .getString("metapost.error.run"); //$NON-NLS-1$
  private static final String INTRO_IS_EMPTY_LABEL = MetaPostNodeManager
      .getString("metapost.intro.error.xml.empty"); //$NON-NLS-1$
  /**
   * Names of the environment variables through which configureEnvVars hands paths to the driver
   * script; the script is run with no arguments, so these are its only inputs.
   */
  private static final String METAPOST_BAT_PATH = "METAPOST_BAT_PATH"; //$NON-NLS-1$
  private static final String METAPOST_SESSION_FILE = "METAPOST_SESSION_FILE"; //$NON-NLS-1$
  private static final String METAPOST_RESPONSE_DIR = "METAPOST_RESPONSE_DIR"; //$NON-NLS-1$
  private static final String METAPOST_RESULTS_FILE = "METAPOST_RESULTS_FILE"; //$NON-NLS-1$
  private static final String METAPOST_LOGOUT_FILE = "METAPOST_LOGOUT_FILE"; //$NON-NLS-1$
  private static final String METAPOST_LOGERR_FILE = "METAPOST_LOGERR_FILE"; //$NON-NLS-1$
  private static final String VALUE_ATTR = "value"; //$NON-NLS-1$
  private static final String HISTORY_ATTR = "history"; //$NON-NLS-1$
  private static final String RESPONSE_ATTR = "response"; //$NON-NLS-1$
  private static final String COMPLEX_ATTR = "complex"; //$NON-NLS-1$
  private static final String FREQUENCY_ATTR = "frequency"; //$NON-NLS-1$
  private static final String MAGNITUDE_ATTR = "magnitude"; //$NON-NLS-1$
  private static final String PHASE_ATTR = "phase"; //$NON-NLS-1$
  private static final String X_ATTR = "x"; //$NON-NLS-1$
  private static final String Y_ATTR = "y"; //$NON-NLS-1$
  private static final String BLOCK_ATTR = "block"; //$NON-NLS-1$
  /**
   * Written by the driver into the job directory and read back by MetaPostParser in parseResults.
   */
  private static final String RESULT_FILE_NAME = "result.results"; //$NON-NLS-1$
  private static final String PATH_ATTR = "path"; //$NON-NLS-1$
  private static final String PARENT_NAME_ATTR = "parentname"; //$NON-NLS-1$

  private static final boolean IS_WIN = ShellEnvironment.isWindowsSystem();

  /**
   * Volatile because kill sets it while start or introspect is still running; once true it is
   * never reset here.
   */
  private volatile boolean isKilled = false;
  
  /**
   * Set by startMetaPostProcess; it is a Win32Process on Windows and a NativeProcess elsewhere,
   * and kill, waitForMetaPost, parseResults and dispose all act on it.
   */
  private volatile ExtProcess child;
  /**
   * Opened only on non-Windows systems, in startMetaPostProcess, and closed in dispose; on Windows
   * both writers stay null.
   */
  private PrintWriter logOutWriter;
  private PrintWriter logErrWriter;
  private File responseFile;
  private File sessionFile;
  private File execFile;
  private File defaultDriverFile;
  private File driverFile;
  private File procDir;
  private File logErr = null;
  private File logOut = null;
  private ProcessBuilder process;
  private File resultFile;
  /**
   * Filled by parseResults and null until then; createXMLIntro, getScalarValue and the vector
   * getters treat null as no data.
   */
  private ArrayList<MetaPostResponses> responses = null;
  private ArrayList<MetaPostHistory> history = null;
  private ArrayList<MetaPostComplex> complex = null;
  private File jobLogDir;
  /**
   * Built by createXMLIntro, then replaced in parseXMLIntro by the tree read back from the saved
   * file.
   */
  private XMLElement xmlIntrospection;
  private static final Logger LOGGER = Logger
      .getLogger(MetaPostIntegration.class.getName());

  @Override
  public void init() throws Exception {

    // create a default driver for this integration
    defaultDriverFile = createDefaultDriver();
  }

  /**
   * Copies the platform's driver resource into a new temp file with a .bat or .sh suffix; the file
   * is removed when the JVM exits.
   */
  private File createDefaultDriver() throws Exception {
    File driver;

    if (ShellEnvironment.isWindowsSystem()) {
      driver = File.createTempFile("metapostdriver", ".bat", getTempDir()); //$NON-NLS-1$ //$NON-NLS-2$
      getDriver(driver, MetaPostNode.DRIVER_RESOURCE_WIN);
    } else {
      driver = File.createTempFile("metapostdriver", ".sh", getTempDir()); //$NON-NLS-1$ //$NON-NLS-2$
      getDriver(driver, MetaPostNode.DRIVER_RESOURCE_UNIX);
    }

    return driver;
  }

  /**
   * The steps must run in this order: setupJob resolves the paths that initLogs and setupProcess
   * need, setupProcess needs the log files and driver, and createXMLIntro needs the lists from
   * parseResults.
   */
  @Override
  public int introspect() throws Exception {

    xmlIntrospection = null;

    setupJob();
    initLogs();
    createDriverFiles();
    setupProcess();
    startMetaPostProcess();
    waitForMetaPost();
    parseResults();
    createXMLIntro();

    // The XML is written to disk as UTF-16 and parseXMLIntro reads it back with the same charset,
    // so the saved file itself is checked for content, not only the tree in memory.
    File introFile = getUriHandler().resolve(
        getJobBean().getIntrospectionFile());

    IOUtils.saveToFile(xmlIntrospection, introFile, "UTF-16");//$NON-NLS-1$
    
    parseXMLIntro();

    dispose();

    return 0;
  }

  
  /**
   * Builds INTROSPECTION with one OUTPUT_INTRO child: a scalar PARAMETER for each response entry,
   * and an ELEMENT with vector PARAMETER children for each history (x, y) or complex (frequency,
   * magnitude, phase) item. getOutputValues later reads back the id, name, parentname and block
   * attributes set here.
   */
  public void createXMLIntro() throws RemoteException {

    xmlIntrospection = new XMLElement("INTROSPECTION"); //$NON-NLS-1$
    xmlIntrospection.setStringAttribute("signature",
        getJobBean().getIntrospectionSignature());
    xmlIntrospection.setStringAttribute(PATH_ATTR,
        "INTROSPECTION".toLowerCase());
    // These locals keep the last element created in each block and serve as presence flags for the
    // name chosen at the end; history and complex shadow the fields, hence this.history and
    // this.complex below.
    XMLElement resp = null;
    XMLElement complex = null;
    XMLElement history = null;
    XMLElement intro = new XMLElement("OUTPUT_INTRO");
    intro.setStringAttribute(PATH_ATTR, "xmloutputintro.");
    intro.setStringAttribute("icon", "metapost");

    
    if (responses != null) {
      for (MetaPostResponses mpr : responses) {
        Map<String, String[]> response = mpr.getResponse();
        for (String element : response.keySet()) {

          resp = new XMLElement("PARAMETER");
          resp.setStringAttribute(BLOCK_ATTR, RESPONSE_ATTR);
          resp.setStringAttribute(PATH_ATTR, "xmloutputintro.response."
              + element);

          String[] value = response.get(element);

          resp.setAttribute("id", element);
          resp.setStringAttribute("name", value[0]);
          // value[0] is the response name and value[1] its text value; for example key "12" mapped
          // to {"mass", "3.5"} gives path "xmloutputintro.response.12" and value 3.5. A value that
          // is not numeric makes Double.valueOf throw NumberFormatException.
          resp.setDoubleAttribute(VALUE_ATTR, Double.valueOf(value[1]));
          resp.setStringAttribute("datatype", "scalar");
          resp.setStringAttribute("icon", RESPONSE_ATTR);

          intro.addChild(resp);
        }
      }
    }

    if (this.history != null) {
      for (MetaPostHistory mph : this.history) {
        history = new XMLElement("ELEMENT");
        history.setStringAttribute(BLOCK_ATTR, HISTORY_ATTR);
        history.setAttribute("id", mph.getId());
        history.setAttribute("name", mph.getName());
        history.setAttribute("icon", HISTORY_ATTR);
        // For id "3" this gives "xmloutputintro.history.3", and the children below get
        // "xmloutputintro.history.3x." and "xmloutputintro.history.3y.", with no dot between id
        // and component.
        history.setStringAttribute(PATH_ATTR, "xmloutputintro."
            + HISTORY_ATTR + "." + mph.getId());

        XMLElement historyX = new XMLElement("PARAMETER");
        XMLElement historyY = new XMLElement("PARAMETER");

        historyX.setStringAttribute(PATH_ATTR, "xmloutputintro."
            + HISTORY_ATTR + "." + mph.getId() + "x" + ".");
        historyX.setStringAttribute(BLOCK_ATTR, HISTORY_ATTR);
        historyX.setStringAttribute("name", X_ATTR);
        historyX.setStringAttribute(PARENT_NAME_ATTR, mph.getName());
        historyX.setAttribute("id", mph.getId());
        historyX.setAttribute("icon", X_ATTR);
        historyX.setStringAttribute("datatype", "vector");

        historyY.setStringAttribute(PATH_ATTR, "xmloutputintro."
            + HISTORY_ATTR + "." + mph.getId() + "y" + ".");
        historyY.setStringAttribute(BLOCK_ATTR, HISTORY_ATTR);
        historyY.setStringAttribute("name", Y_ATTR);
        historyY.setStringAttribute(PARENT_NAME_ATTR, mph.getName());
        historyY.setAttribute("id", mph.getId());
        historyY.setAttribute("icon", Y_ATTR);
        historyY.setStringAttribute("datatype", "vector");

        history.addChild(historyX);
        history.addChild(historyY);

        intro.addChild(history);
      }
    }

    if (this.complex != null) {
      for (MetaPostComplex mpc : this.complex) {
        complex = new XMLElement("ELEMENT");
        complex.setStringAttribute(BLOCK_ATTR, COMPLEX_ATTR);
        complex.setAttribute("id", mpc.getId());
        complex.setAttribute("name", mpc.getName());
        complex.setAttribute("icon", COMPLEX_ATTR);
        complex.setStringAttribute(PATH_ATTR, "xmloutputintro."
            + COMPLEX_ATTR + "." + mpc.getId());

        XMLElement frequencyNode = new XMLElement("PARAMETER");
        XMLElement magnitudeNode = new XMLElement("PARAMETER");
        XMLElement phaseNode = new XMLElement("PARAMETER");

        // As with history, for id "5" the paths become "xmloutputintro.complex.5frequency.",
        // "...5magnitude." and "...5phase.".
        frequencyNode.setStringAttribute(PATH_ATTR, "xmloutputintro."
            + COMPLEX_ATTR + "." + mpc.getId() + FREQUENCY_ATTR + ".");
        frequencyNode.setStringAttribute(BLOCK_ATTR, COMPLEX_ATTR);
        frequencyNode.setStringAttribute("name", FREQUENCY_ATTR);
        frequencyNode.setStringAttribute(PARENT_NAME_ATTR, mpc.getName());
        frequencyNode.setAttribute("id", mpc.getId());
        frequencyNode.setStringAttribute("icon", FREQUENCY_ATTR);
        frequencyNode.setStringAttribute("datatype", "vector");

        magnitudeNode.setStringAttribute(PATH_ATTR, "xmloutputintro."
            + COMPLEX_ATTR + "." + mpc.getId() + MAGNITUDE_ATTR + ".");
        magnitudeNode.setStringAttribute(BLOCK_ATTR, COMPLEX_ATTR);
        magnitudeNode.setStringAttribute("name", MAGNITUDE_ATTR);
        magnitudeNode.setStringAttribute(PARENT_NAME_ATTR, mpc.getName());
        magnitudeNode.setAttribute("id", mpc.getId());
        magnitudeNode.setStringAttribute("icon", MAGNITUDE_ATTR);
        magnitudeNode.setStringAttribute("datatype", "vector");

        phaseNode.setStringAttribute(PATH_ATTR, "xmloutputintro."
            + COMPLEX_ATTR + "." + mpc.getId() + PHASE_ATTR + ".");
        phaseNode.setStringAttribute(BLOCK_ATTR, COMPLEX_ATTR);
        phaseNode.setStringAttribute("name", PHASE_ATTR);
        phaseNode.setStringAttribute(PARENT_NAME_ATTR, mpc.getName());
        phaseNode.setAttribute("id", mpc.getId());
        phaseNode.setStringAttribute("icon", PHASE_ATTR);
        phaseNode.setStringAttribute("datatype", "vector");

        complex.addChild(frequencyNode);
        complex.addChild(magnitudeNode);
        complex.addChild(phaseNode);

        intro.addChild(complex);
        
      }
    }

    // The label lists the blocks that produced at least one element; if all three are absent no
    // branch matches and OUTPUT_INTRO gets no name. The last branch is reached only with responses
    // absent, since every case with responses present is handled earlier.
    if ((resp != null) & (history == null) & (complex == null)) {
      intro.setAttribute("name", "Responses");
    } else if ((resp == null) & (history != null) & (complex == null)) {
      intro.setAttribute("name", "History");
    } else if ((resp == null) & (history == null) & (complex != null)) {
      intro.setAttribute("name", "Complex History");
    } else if ((resp != null) & (history != null) & (complex == null)) {
      intro.setAttribute("name", "Responses, History");
    } else if ((resp != null) & (history != null) & (complex != null)) {
      intro.setAttribute("name",
          "Responses, History, Complex History");
    } else if ((resp != null) & (history == null) & (complex != null)) {
      intro.setAttribute("name", "Responses, Complex History");
    } else if ((history != null) & (complex != null)) {
      intro.setAttribute("name", "History, Complex History");
    }

    xmlIntrospection.addChild(intro);
  }

  
  /**
   * Replaces the in-memory tree with the one parsed from the saved file and throws if that tree
   * has no children; the reader is closed in finally whether or not parsing succeeds.
   */
  private void parseXMLIntro() throws Exception {

    xmlIntrospection = new XMLElement();
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(getUriHandler().resolve(
            getJobBean().getIntrospectionFile())), "UTF-16"));//$NON-NLS-1$

    try {
      xmlIntrospection.parseFromReader(reader);

      if (xmlIntrospection == null || xmlIntrospection.countChildren() == 0) {
        throw new Exception(INTRO_IS_EMPTY_LABEL);
      }
    } finally {
      IOUtils.safeClose(reader);
    }

  }

  /**
   * Returns 0. Any exception is logged here and thrown on to the caller; after a kill during the
   * run that is the RemoteException of parseResults.
   */
  public int start() throws Exception {

    // Unlike introspect, start skips running MetaPost when kill came first, and it does not call
    // dispose.
    try {

      setupJob();
      createDriverFiles();

      if (isKilled == false) {

        exec();

        parseResults();

        getOutputValues();
      }

    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw e;
    }

    return 0;
  }

  /**
   * The flag is set before the child is killed, so a process started after this call is killed by
   * startMetaPostProcess, and parseResults and getOutputValues skip their work. Failures while
   * killing are only logged.
   */
  public void kill() throws Exception {

    isKilled = true;
    
    try {
      if (child != null) {
        child.kill();
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }

  }

  /**
   * On Windows the child's cleanUp is called; elsewhere the two log writers opened in
   * startMetaPostProcess are closed.
   */
  public void dispose() throws Exception {

    if (IS_WIN) {
      child.cleanUp();
    } else {
      IOUtils.safeClose(logOutWriter);
      IOUtils.safeClose(logErrWriter);
    }
  }

  public boolean isAlive() {
    return true;
  }

  /**
   * The job directory, log directory, response and session paths are resolved from the bean's URIs
   * through the setters below; the executable comes from MetaPostUtils rather than the bean.
   */
  private void setupJob() throws Exception {

    // get inputs from bean

    setProcDir(getJobBean().getJobDir());
    setJobLogDir(getJobBean().getJobLogDir());
    setResponseFile(getJobBean().getResponseFile());
    setSessionFile(getJobBean().getSessionFile());

    // get the MetaPost bat file
    execFile = MetaPostUtils.getMetaPostExeFile();
  }

  /**
   * Resolves driverFile, preferring a readable custom driver from the bean over the default from
   * init. A missing executable is only logged here; checkFiles in setupProcess throws for it
   * later. A missing driver throws at once.
   */
  private void createDriverFiles() throws Exception {
    
    // get custom driver
    driverFile = getUriHandler().resolve(getJobBean().getDriverFile());

    if (driverFile == null || driverFile.canRead() == false) {
      // No custom driver -> use default
      driverFile = defaultDriverFile;
    } else {
      // custom driver file does exist, log it
      LOGGER.log(Level.INFO, String.format(USING_CUSTOM_DRIVER_LABEL,
          driverFile.getAbsolutePath()));
    }

    // check executable file
    File exeFile = MetaPostUtils.getMetaPostExeFile();
    // Here readability is tested, while checkFiles only requires that the executable exists.
    if (exeFile == null || exeFile.canRead() == false) {

      LOGGER.log(Level.INFO, CANNOT_FIND_EXEFILE_LABEL);
      LOGGER.log(Level.INFO, CHECK_METAPOST_PREFS);
    }

    // ... and driver
    if (driverFile == null || driverFile.canRead() == false) {
      throw new FileNotFoundException(String.format(CANNOT_FIND_DRIVER_LABEL,
          driverFile));
    }
  }

  /**
   * IO and security failures while copying are logged and not thrown, so the caller still receives
   * the file object.
   */
  private synchronized void getDriver(File driverFile, String resourceString) {

    try {
      IOUtils.binFileFromInputStream(this.getClass().getClassLoader()
          .getResourceAsStream(resourceString), driverFile);

      // Executable for the owner only, so a .sh driver can be started directly as the process
      // command.
      driverFile.setExecutable(true, true);

      driverFile.deleteOnExit();
    } catch (SecurityException secExc) {

      LOGGER.log(Level.SEVERE, String.format(CANNOT_FIND_DRIVER_LABEL,
          driverFile));
    } catch (IOException ioe) {

      LOGGER.log(Level.SEVERE, String.format(CANNOT_FIND_DRIVER_LABEL,
          driverFile));
    }
  }

  /**
   * Same sequence as the middle of introspect; returns only after MetaPost has finished or waiting
   * has failed.
   */
  private void exec() throws Exception {

    initLogs();
    setupProcess();
    startMetaPostProcess();
    waitForMetaPost();
  }

  /**
   * Only sets the File fields; no file is created here. If a log file name is null or empty the
   * matching field stays null.
   */
  public void initLogs() throws Exception {

    System.out.println("MetaPostServer.initLogs() " + jobLogDir);

    if (STDOUT_FILENAME != null && "".equals(STDOUT_FILENAME) == false) {
      logOut = new File(jobLogDir, STDOUT_FILENAME);
    }

    if (STDERR_FILENAME != null && "".equals(STDERR_FILENAME) == false) {
      logErr = new File(jobLogDir, STDERR_FILENAME);
    }
  }

  /**
   * The driver is started in procDir, the directory where result.results is expected, and the
   * command is the driver path alone.
   */
  private void setupProcess() throws Exception {
    // check all files
    checkFiles();
    // preparing the process
    resultFile = new File(procDir, RESULT_FILE_NAME);
    process = new ProcessBuilder();
    process.directory(procDir);
    configureEnvVars();
    process.command(driverFile.getCanonicalPath());
  }

  /**
   * Starts from a copy of the system environment and overrides the METAPOST_* entries, then puts
   * all of them into the builder's environment.
   */
  private void configureEnvVars() throws IOException {

    TreeMap<String, String> environment = new TreeMap<String, String>();
    // all our environment variables + system ones
    environment.putAll(System.getenv());
    environment.put(METAPOST_BAT_PATH, execFile.getCanonicalPath());
    environment.put(METAPOST_SESSION_FILE, sessionFile.getCanonicalPath());
    // A directory is passed as is, a file passes its parent directory; if the path is neither,
    // METAPOST_RESPONSE_DIR is not set here.
    if (responseFile.isDirectory()) {
      environment.put(METAPOST_RESPONSE_DIR, responseFile.getCanonicalPath());
    } else if (responseFile.isFile()) {
      environment.put(METAPOST_RESPONSE_DIR, responseFile.getParent());
    }
    environment.put(METAPOST_RESULTS_FILE, resultFile.getCanonicalPath());
    environment.put(METAPOST_LOGOUT_FILE, logOut.getCanonicalPath());
    environment.put(METAPOST_LOGERR_FILE, logErr.getCanonicalPath());

    // Set Environment
    process.environment().putAll(environment);
  }

  /**
   * Session and response paths must be readable, the executable must only exist; each failure
   * throws FileNotFoundException with its own message.
   */
  private void checkFiles() throws Exception {

    if (sessionFile == null || sessionFile.canRead() == false) {
      throw new FileNotFoundException(CANNOT_FIND_SESSION_FILE);
    }
    if (responseFile == null || responseFile.canRead() == false) {
      throw new FileNotFoundException(CANNOT_FIND_RESPONSE_FILE);
    }
    if (execFile == null || execFile.exists() == false) {
      throw new FileNotFoundException(CANNOT_FIND_EXEC_FILE);
    }
  }

  /**
   * On Windows the result is the value returned by launch; on other systems it stays 1. Any
   * failure is wrapped in a RemoteException carrying METAPOST_ERROR_RUN.
   */
  public int startMetaPostProcess() throws RemoteException {

    try {

      int result = 1;
      
      if(IS_WIN) {
        child = new Win32Process(process);
        result = ((Win32Process) child).launch();
      } else {
        // log out file

        logOutWriter = new PrintWriter(new FileOutputStream(logOut), true);
        // err file
        logErrWriter = new PrintWriter(new FileOutputStream(logErr), true);

        child = new NativeProcess(process, logOutWriter, logErrWriter);
      }

      // Handles a kill that arrived while the child was being created: the flag is read only after
      // child is assigned, so a kill that found child null is still applied.
      if (isKilled) {
        child.kill();
      }
      
      return result;
    } catch (Exception th) {
      throw new RemoteException(METAPOST_ERROR_RUN, th);
    }
  }

  /**
   * Polls the child every 100 ms until it reports done and returns its exit value; exec and
   * introspect do not use that value.
   */
  public int waitForMetaPost() throws RemoteException {

    try {

      while (!child.isDone()) {
        try {
          Thread.sleep(100);
          if (logOutWriter != null) {
            logOutWriter.flush();
          }
          if (logErrWriter != null) {
            logErrWriter.flush();
          }
        } catch (InterruptedException ex) {
          child.destroy();
          throw ex;
        }
      }
      return child.getExitValue();
    } catch (Exception th) {
      throw new RemoteException("", th); //$NON-NLS-1$
    }
  }

  /**
   * Reads result.results into the three lists; after a kill it throws a bare RemoteException
   * instead, which is what start passes on to its caller.
   */
  public void parseResults() throws Exception {

    if (isKilled == false) {
      
      // On Windows the child is cleaned up before the results file is opened.
      if(IS_WIN) {
        child.cleanUp();
      }
      
      MetaPostParser parser = new MetaPostParser(resultFile);
      try {
        parser.open();
        parser.parse();
        responses = parser.getResponses();
        history = parser.getHistory();
        complex = parser.getComplex();
      } finally {
        // The parser is closed even when parse fails, and the lists keep their old values in that
        // case.
        parser.close();
      }
    } else {
      throw new RemoteException();
    }
  }

  /**
   * For each output port, reads the id and name attributes written by createXMLIntro and stores
   * the matching value on that port: a Double for ports whose data class is Double, otherwise a
   * double array.
   */
  private void getOutputValues() throws Exception {

    if (isKilled == false) {

      for (DataPort port : getJobBean().getOutputPorts()
          .keySet()) {
        // Every output port must be a MetaPostPort and carry a numeric "id" attribute; otherwise
        // the cast or Integer.parseInt throws.
        MetaPostPort metapostPort = (MetaPostPort) port;

        int identification = Integer.parseInt((String) metapostPort
            .getAttributes().get("id"));

        String component = metapostPort.getName();

        if (Double.class.equals(metapostPort.getDataClass())) {

          String variableName = (String) metapostPort.getAttributes().get(
              "name");
          getJobBean().getOutputPorts().put(metapostPort,
              getScalarValue(identification, variableName));
        } else {

          // For vector ports the lookup name is the parent element's name, and the port's own name
          // (for example "x" or "phase") selects the component.
          String variableName = (String) metapostPort.getAttributes().get(
              PARENT_NAME_ATTR);
          getJobBean().getOutputPorts().put(
              metapostPort,
              getVectorValues(identification, variableName, component,
                  (String) metapostPort.getAttributes().get(BLOCK_ATTR)));
        }
      }
    }
  }

  /**
   * This method is used to get scalar values of Response block.
   */
  public Double getScalarValue(int identification, String name)
      throws Exception {
    // Falls back to 0.0 when no entry matches. Every response list is searched and the last
    // matching entry wins; for example id 12 and name "mass" against {"12" -> {"mass", "3.5"}}
    // returns 3.5.
    Double scalar = 0.0;
    String[] value;

    if (responses != null) {
      for (MetaPostResponses mpr : responses) {
        Map<String, String[]> response = mpr.getResponse();

        value = response.get(String.valueOf(identification));

        if (value != null && value[0].equals(name)) {
          scalar = Double.valueOf(value[1]);
        }
      }
    }
    return scalar;
  }

  /**
   * Returns the vector values of a History or Complex History component.
   */
  public double[] getVectorValues(int identification, String name,
      String component, String block) throws Exception {

    // A block other than history or complex returns null.
    double[] value = null;

    if (HISTORY_ATTR.equals(block)) {
      value = getHistory(identification, name, component);
    } else if (COMPLEX_ATTR.equals(block)) {
      value = getComplex(identification, name, component);
    }
    return value;
  }

  /**
   * Get X,Y component for given elements in the History.
   */
  private double[] getHistory(int identification, String name,
      String component) {
    // Returns at the first entry whose id and name both match; each non-matching entry visited
    // before that is logged, and null comes back if none matches.
    double[] value = null;

    if (history != null) {
      for (MetaPostHistory mph : history) {

        if (mph.getId().equals(String.valueOf(identification))
            && mph.getName().equals(name)) {

          // Only "x", ignoring case, selects the X values; any other component returns the Y
          // values.
          if (X_ATTR.equalsIgnoreCase(component)) {
            value = mph.getHistoryX();
          } else {
            value = mph.getHistoryY();
          }
          return value;
        } else {
          LOGGER.log(Level.SEVERE, "not able to extract component : " + name);
        }
      }
    }

    return value;
  }

  /**
   * Get Frequency,Phase,Magnitude component for given elements in the Complex History.
   */
  private double[] getComplex(int identification, String name,
      String component) {
    // Same search as getHistory: first match on id and name returns, and each miss before it is
    // logged at WARNING.
    double[] value = null;

    if (complex != null) {
      for (MetaPostComplex mpc : complex) {

        if (mpc.getId().equals(String.valueOf(identification))
            && mpc.getName().equals(name)) {

          if (FREQUENCY_ATTR.equalsIgnoreCase(component)) {
            value = mpc.getFrequency();
          } else if (MAGNITUDE_ATTR.equalsIgnoreCase(component)) {
            value = mpc.getMagnitude();
          } else {
            // Any component other than frequency or magnitude returns the phase values.
            value = mpc.getPhase();
          }
          return value;

        } else {

          LOGGER.log(Level.WARNING, String.format(CANNOT_GET_VALUE, name));
        }
      }
    }
    return value;
  }

  /**
   * Each of these setters resolves a URI from the job bean to a local File through the URI
   * handler.
   */
  public void setJobLogDir(URI jobLogDir) {
    this.jobLogDir = getUriHandler().resolve(jobLogDir);
  }

  public void setResponseFile(URI responseFile) {
    this.responseFile = getUriHandler().resolve(responseFile);
  }

  public void setSessionFile(URI sessionFile) {
    this.sessionFile = getUriHandler().resolve(sessionFile);
  }
  
  public void setProcDir(URI procDir) {
    this.procDir = getUriHandler().resolve(procDir);
  }
}
