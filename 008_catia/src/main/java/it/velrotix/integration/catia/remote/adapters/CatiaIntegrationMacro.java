/*
 * Runs one CATIA job from a job bean. It checks the input port values, writes a VBScript CATScript
 * that sets parameters, runs the user's macro, exports, captures the screen and writes output
 * parameters to a "<jobName>.env" file, then starts a driver script as a child process. It waits
 * for that process to end and parses the .env file back into the output ports. The setters must
 * run before a script generator, because the generators read the flag fields. setArgs and
 * setEnvironment must run after a generator, because setEnvironment passes scriptFile to the
 * process. Analysis jobs share the "analysis.sync" lock through getLockService() and hand off with
 * CATIA through a "compute.start" flag file in processDir. The class also runs an introspection
 * and a two-step self test.
 */
package it.velrotix.integration.catia.remote.adapters;

import it.velrotix.integration.catia.job.CatiaJobBean;
import it.velrotix.integration.catia.props.CatiaPort;
import it.velrotix.integration.catia.workflow.CatiaNode;
import it.velrotix.integration.catia.workflow.library.CatiaNodeManager;
import it.velrotix.procint.ProcIntUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * State is held per adapter in fields that startIntegration, createIntrospectionXML and
 * performTest overwrite. A field that one call does not set keeps the value an earlier call left,
 * for example exportSession outside the product branch.
 */
public class CatiaIntegrationMacro extends CatiaIntegrationAdapter {

    /**
     * Evaluated once at class load. It picks Win32Process or NativeProcess for the child and
     * chooses the matching cleanup path in dispose.
     */
    private static final boolean IS_WIN = ShellEnvironment.isWindowsSystem();
    /**
     * Message texts are looked up by key once, at class load, and then reused as exception
     * messages and console labels.
     */
    private static final String CANNOT_FIND_OUTPUT_FILE = CatiaNodeManager.getString("catia.job.error.cannot.find.env.file");
    private static final String INTROSPECTION_DRIVER_LABEL = CatiaNodeManager.getString("catia.intro.label.intro.driver");
    private static final String INTROSPECTION_SCRIPT_LABEL = CatiaNodeManager.getString("catia.intro.label.intro.script");
    private static final String INTROSPECTION_RESULT_LABEL = CatiaNodeManager.getString("catia.intro.label.intro.result");
    private static final String INTROSPECTION_START_LABEL = CatiaNodeManager.getString("catia.intro.message.start");
    /**
     * Classpath resource path of the driver script used when not on Windows; createDriver copies
     * it into a temp file.
     */
    private static final String MACRO_DRIVER_UNIX = CatiaNodeManager.getString("macro.unix.driver");
    /**
     * Log file in jobLogDir that the generated scripts write only in debug mode; runTest and
     * checkVersion read it back as their result.
     */
    private static final String LOGOUTSCRIPT_FILENAME = CatiaNodeManager.getString("catia.logout.script.name");

    /**
     * Names of the files in jobLogDir that receive the child process's stdout and stderr.
     */
    protected static final String STDOUT_FILENAME = ProcIntUtils.getString("job.appl.log.out");
    protected static final String STDERR_FILENAME = ProcIntUtils.getString("job.appl.log.err");

    private static final String NO_INPUT_VALUE = CatiaNodeManager.getString("catia.job.error.no.input.value");
    private static final String CANNOT_CREATE_DRIVER_LABEL = CatiaNodeManager.getString("catia.error.cannot.create.driver");
    private static final String CUSTOM_DRIVER = CatiaNodeManager.getString("catia.intro.warning.driver");
    private static final String ERROR_STARTING_CATIA_LABEL = CatiaNodeManager.getString("catia.job.error.process.start");
    private static final String ERROR_RUNNING_CATIA_LABEL = CatiaNodeManager.getString("catia.job.error.process.run");
    public static final String PART_TYPE = "Part";
    public static final String PRODUCT_TYPE = "Product";
    public static final String ANALYSIS_TYPE = "Analysis";
    public static final String CATIA_PROCESS_NAME = "cnext.exe";
    public static final String CATIA_PARENT_NAME = "svchost.exe";
    public static final int CGM_FORMAT = 0;
    public static final int EMF_FORMAT = 1;
    public static final int TIFF_FORMAT = 2;
    public static final int TIFF_GREY_SCALE_FORMAT = 3;
    public static final int BMP_FORMAT = 4;
    public static final int JPEG_FORMAT = 5;
    /**
     * Thrown by startCatiaProcess once kill has set isKilled, so no new process starts after a
     * kill.
     */
    private static final String ERROR_IS_KILLED = CatiaNodeManager.getString("catia.job.error.kill");
    /** The {@code ProcessBuilder}. */
    private final ProcessBuilder pb = new ProcessBuilder();
    /** The child process running CATIA. */
    private ExtProcess child = null;
    /** The map of the input parameters. */
    private HashMap<String, Object> inputValues = new HashMap<String, Object>();
    /** The Catia Script File. */
    private File scriptFile;
    /** The list of the output variable names. */
    private ArrayList<String> outVariables = new ArrayList<String>();
    /** The check of the debug mode. */
    private boolean debugMode = false;
    /** The Catia Macros. */
    private File macro;
    /** The Catia File. */
    private File documentFile;
    /** The export as 3dmap. */
    private boolean export3dmap;
    /** The export as IGS. */
    private boolean exportIGS;
    /** The export as Model. */
    private boolean exportModel;
    /** The export as STL. */
    private boolean exportSTL;
    /** The export as STP. */
    private boolean exportSTP;
    /** The export as VPS0. */
    private boolean exportVPS0;
    /** The export as WRL. */
    private boolean exportWRL;
    /** The save catia file in a specific directory. */
    private boolean storeInDir;
    /** The export as CGR. */
    private boolean exportCGR;
    /** The caputure as CGM. */
    private boolean captureCGM;
    /** The caputure as TIFF. */
    private boolean captureTIFF;
    /** The caputure as EMF . */
    private boolean captureEMF;
    /** The caputure as TIFF Grey scale. */
    private boolean captureTIFFGS;
    /** The caputure as BMP. */
    private boolean captureBMP;
    /** The caputure as JPEG. */
    private boolean captureJPEG;
    /** The process directory. */
    private File processDir;
    /** The directory to store logs file. */
    private File jobLogDir;
    /** The export as session. */
    private boolean exportSession;
    /** The export as TXT. */
    private boolean exportTXT;
    /** The output file. */
    private File results;
    /** The catia driver. */
    private File catiaCustomDriver;

    /** The stdoutput file writer. */
    private PrintWriter logOutWriter;
    /** The stderror file writer. */
    private PrintWriter logErrWriter;
    /** The default CATIA driver. **/
    private File defaultDriver;
    /** Check if kill has called */
    private boolean isKilled = false;

    /**
     * True holds analysis.sync for the whole CATIA run. False uses the compute.start handshake and
     * holds the lock only for a short window.
     */
    private boolean isAnalysisSequential;
    /**
     * Timer of the pending UnlockTask. Each parallel analysis run replaces it, and UnlockTask
     * reads it on the timer thread, hence volatile.
     */
    private volatile Timer timer;
    /**
     * True while this adapter treats analysis.sync as held. It is set after lock(), cleared by
     * UnlockTask or after a sequential run, and polled before locking again.
     */
    private volatile boolean isLock = false;


    @Override
    public void init(UUID sessionID) throws Exception {
        // The default driver is extracted after super.init. setArgs falls back on it whenever the
        // custom driver cannot be read, so setArgs needs init to have run first.
        super.init(sessionID);
        defaultDriver = createDriver();
    }

    @Override
    public int startIntegration() throws Exception {
        int exitValue;
        // processDir and jobLogDir must be resolved first, because every script generator and
        // setEnvironment build paths under them.
        setProcessDir(jobBean.getJobDir());
        setJobLogDir(jobBean.getJobLogDir());
        // input values
        HashMap<String, Object> inputValues = new HashMap<String, Object>();

        ArrayList<String> outVariables = new ArrayList<String>();

        // Debug mode decides whether printVerbose writes the logging lines into the generated
        // script.
        setDebugMode(jobBean.isDebugMode());
        // Every input port needs a value. Null or a Double NaN counts as missing and throws
        // NO_INPUT_VALUE before any script or process is created; for example, a port holding
        // Double.NaN aborts the job.
        for (DataPort dataPort : inputPorts.keySet()) {
            // The cast assumes each port is a CatiaPort; any other type raises ClassCastException.
            CatiaPort stringPort = (CatiaPort) dataPort;
            String variableName = stringPort.getName();
            Object value = inputPorts.get(dataPort);
            if (value != null && (!(value instanceof Double) || !((Double) value).isNaN())) {
                inputValues.put(variableName, value);
            }
            else {
                throw new Exception(NO_INPUT_VALUE);
            }
        }

        // output variables
        for (DataPort port : outputPorts.keySet()) {
            CatiaPort catiaPort = (CatiaPort) port;
            String variableName = catiaPort.getName();
            // Names are collected in the map's iteration order, and that order fixes the
            // outputVar0, outputVar1, ... names in the generated script.
            outVariables.add(variableName);
        }

        // Copies the job settings into the fields the generators read. These calls must precede
        // the switch below.
        setInputValues(inputValues);
        setOutVariables(outVariables);
        setMacro(jobBean.getMacro());
        setDocument(jobBean.getDocument());
        setStoreInDir(jobBean.isStoreInDir());
        setExportCGR(jobBean.isExportCGR());
        setExport3DMAP(jobBean.isExport3DMAP());
        setExportIGS(jobBean.isExportIGS());
        setExportModel(jobBean.isExportModel());
        setExportSTL(jobBean.isExportSTL());
        setExportSTP(jobBean.isExportSTP());
        setExportVPS0(jobBean.isExportVPS0());
        setExportWRL(jobBean.isExportWRL());
        setCaptureCGM(jobBean.isCaptureCGM());
        setCaptureEMF(jobBean.isCaptureEMF());
        setCaptureTIFF(jobBean.isCaptureTIFF());
        setCaptureTIFFGS(jobBean.isCaptureTIFFGS());
        setCaptureBMP(jobBean.isCaptureBMP());
        setCaptureJPEG(jobBean.isCaptureJPEG());
        setAnalysisSequential(jobBean.isAnalysisSequential());

        //setting data model
        switch (jobBean.getFileType()) {
            case CATPart:
                createPartScriptFile(jobBean.getJobName());
                break;
            case CATProduct:
                setExportSession(jobBean.isExportSession());
                setExportTXT(jobBean.isExportTXT());
                createProductScriptFile(jobBean.getJobName());
                break;
            case CATAnalysis:
                // The bean's structure-analysis flag decides whether the analysis script updates
                // linked products and computes the analysis cases.
                createAnalysisScriptFile(jobBean.getJobName(), jobBean.isStructureAnalisys());
                break;
            default:
                break;
        }

        //setting env
        setArgs(jobBean.getDriverFile());
        setEnvironment();
        // Stays -1 if the analysis branch throws. That exception is only printed, and the method
        // still goes on to read the .env file.
        exitValue = -1;
        if (jobBean.getFileType().equals(CatiaJobBean.CATFileType.CATAnalysis)) {
            try {
                // Parallel mode starts CATIA first and waits for its script to create
                // compute.start. It then waits until this adapter's isLock is clear, takes the
                // lock, arms a 5000 ms unlock timer and deletes the flag, which releases the
                // script into computing. The lock therefore covers only about 5 s after the
                // hand-off, not the whole run.
                if (!isAnalysisSequential) {
                    startCatiaProcess();
                    waitForAnalysisCompute();
                    // Polls every 100 ms. An interrupt or a kill ends the wait early.
                    while (isLock && !isKilled)
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            break;
                        }
                    // The lock is taken only after CATIA has reached its compute point, so the
                    // slow start-up happens outside the lock.
                    getLockService().lock("analysis.sync");
                    isLock = true;
                    timer = new Timer();
                    // UnlockTask runs on the timer thread 5000 ms later, releases analysis.sync
                    // and clears isLock.
                    timer.schedule(new UnlockTask(), 5000);
                    // Deleting the flag ends the script's Do While wait loop, letting the first
                    // analysis case compute.
                    File testStart = new File(processDir, "compute.start");
                    if (testStart != null && testStart.exists())
                        testStart.delete();
                    // Returns the process exit code once CATIA quits or exits.
                    exitValue = waitForCatia();
                }
                else {
                    // Sequential mode holds analysis.sync from before launch until after exit, so
                    // only one holder runs at a time.
                    getLockService().lock("analysis.sync");
                    isLock = true;
                    startCatiaProcess();
                    exitValue = waitForCatia();
                    getLockService().unlock("analysis.sync");
                    isLock = false;
                }
            } catch (Exception e) {
                // The error is only printed. exitValue keeps what was last assigned, and output
                // parsing below reports a missing .env file as "Error computing analysis".
                System.err.println(e);
            }
            finally {
                // Removes any leftover flag, so a later run in the same processDir does not treat
                // an old flag as the new hand-off.
                File testStart = new File(processDir, "compute.start");
                if (testStart != null && testStart.exists())
                    testStart.delete();
            }
        }
        else {
            // The launch result is replaced by the exit code from waitForCatia.
            exitValue = startCatiaProcess();
            exitValue = waitForCatia();
        }


        Hashtable<String, String> props = null;
        // The same name that the generator passed to outExtractOutputVariables, for example
        // jobName "j1" gives processDir/j1.env.
        File envFile = new File(processDir, getOutputFileName(jobBean.getJobName()));

        // The .env file is required only when there are output ports. With none, a missing file is
        // not an error.
        if (outputPorts.size() != 0) {
            if (!envFile.canRead()) {
                if (jobBean.getFileType().equals(CatiaJobBean.CATFileType.CATAnalysis)) {
                    throw new Exception("Error computing analysis");
                }
                else {
                    throw new Exception(CANNOT_FIND_OUTPUT_FILE);
                }
            }
            // The script writes lines such as "width=12.5", which load here as key/value string
            // pairs.
            props = IOUtils.getProperties(envFile);

            for (DataPort port : outputPorts.keySet()) {
                CatiaPort stringPort = (CatiaPort) port;
                String variableName = stringPort.getName();
                if (props.get(variableName) != null) {
                    // Ports with a text-like typename keep the raw string. All others are parsed
                    // as Double, so "12.5" becomes 12.5 and non-numeric text throws
                    // NumberFormatException.
                    String attrValue = (String) stringPort.getAttributes().get("typename");
                    if (attrValue != null && (attrValue.equals("Parameter") || attrValue.equals("EnumParam") || attrValue.equals("ListParameter") || attrValue.equals("StrParam") || attrValue.equals("BoolParam"))) {
                        outputPorts.put(stringPort, props.get(variableName));
                    }
                    else {
                        outputPorts.put(stringPort, new Double(props.get(variableName)));
                    }
                }
                else {
                    // An output port whose name is missing from the .env file fails the whole job.
                    throw new Exception("error to extract output  - " + variableName + " : null");
                }
            }
        }

        return exitValue;
    }

    /**
     * Polls every 100 ms for the flag file the analysis script creates. There is no timeout: only
     * the file appearing, a kill or an interrupt ends the loop.
     */
    private void waitForAnalysisCompute() throws Exception {
        try {
            File testStart = new File(processDir, "compute.start");
            while (!testStart.exists() && !isKilled) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    break;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public boolean isIntegrationAlive() {
        // Reports alive regardless of the child process state.
        return true;
    }

    @Override
    public void dispose() {
        // Windows delegates cleanup to Win32Process. Elsewhere the child is destroyed and the log
        // writers opened by startCatiaProcess are closed.
        if (IS_WIN) {
            quitWin();
        }
        else {
            quitUNIX();
        }
    }

    private void quitWin() {
        // cleanup resources
        if (child != null) {
            ((Win32Process) child).cleanUp();
        }
    }

    private void quitUNIX() {
        if (child != null) {
            try {
                child.destroy();
            } catch (Exception e) {
                System.err.println(e);
            }
        }

        // closing stdout and stderr streams
        if (logOutWriter != null) {
            logOutWriter.close();
        }
        if (logErrWriter != null) {
            logErrWriter.close();
        }
    }

    /**
     * Method that kills the job while is running
     */
    @Override
    public void kill() {
        // Set before killing the child so the polling loops in waitForAnalysisCompute and
        // startIntegration stop, and startCatiaProcess refuses to start again.
        isKilled = true;
        if (IS_WIN) {
            try {
                if (child != null) {
                    child.kill();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                if (child != null) {
                    child.kill();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Sets the process directory.
     * @param processURI URI of the process directory
     * @throws Exception
     */
    private void setProcessDir(final URI processURI) throws Exception {
        // Resolved through the inherited uriResolver; the result becomes the working directory and
        // the root for script, output and flag files.
        processDir = uriResolver.resolve(processURI);
    }

    private void setDocument(final URI documentURI) throws Exception {
        documentFile = uriResolver.resolve(documentURI);
    }

    /**
     * Prepare the catia environment and start the catia process for the introspection.
     *
     * @throws IOException
     * @throws Exception
     * */
    private int startCatiaIntro(String signature, URI resultsURI) throws IOException, InterruptedException, Exception {
        // Introspection uses a fixed script name in processDir. results is kept in the field so
        // createIntrospectionXML can transform it after CATIA exits.
        scriptFile = new File(processDir, "introspection.CATScript");
        results = uriResolver.resolve(resultsURI);
        catiaScript.setDocument(documentFile);
        catiaScript.createIntrospectionScript(scriptFile, results, signature);

        // Must follow script creation, for the same scriptFile reason as in startIntegration.
        setArgs(jobBean.getDriverFile());
        setEnvironment();

        System.out.println("");
        // The first command element is the driver path that setArgs just chose.
        System.out.println(INTROSPECTION_DRIVER_LABEL + ": " + pb.command().get(0));
        System.out.println(INTROSPECTION_SCRIPT_LABEL + ": " + scriptFile.getName());
        System.out.println(INTROSPECTION_RESULT_LABEL + ": " + results.getName());
        System.out.println(INTROSPECTION_START_LABEL);
        // A readable custom driver is the one setArgs used, so this message tells the user the
        // custom driver is active.
        if (catiaCustomDriver != null && catiaCustomDriver.canRead()) {
            System.out.println(CUSTOM_DRIVER);
        }
        return startCatiaProcess();
    }

    /**
     * Starts the Catia process.
     * @return the launch result of the process
     * @throws Exception
     */
    private int startCatiaProcess() throws Exception {
        // Refuses to launch once kill has been called, so a kill during setup cannot be undone by
        // a late start.
        if (!isKilled) {
            try {
                // The driver runs in processDir, the directory the generated script and output
                // files live in.
                pb.directory(processDir);
                File logOut = new File(jobLogDir, STDOUT_FILENAME);
                File logErr = new File(jobLogDir, STDERR_FILENAME);
                // On Windows the result is the return value of launch(). Elsewhere it stays 1.
                int result = 1;
                if (IS_WIN) {
                    child = new Win32Process(pb, logOut, logErr);
                    result = ((Win32Process) child).launch();
                }
                else {
                    // Writers from an earlier launch are closed before new ones replace them. The
                    // new writers autoflush and truncate the log files.
                    if (logOutWriter != null) logOutWriter.close();
                    if (logErrWriter != null) logErrWriter.close();
                    logOutWriter = new PrintWriter(new FileOutputStream(logOut), true);
                    logErrWriter = new PrintWriter(new FileOutputStream(logErr), true);
                    child = new NativeProcess(pb, logOutWriter, logErrWriter);

                }
                return result;
            } catch (Throwable th) {
                th.printStackTrace();
                // Any failure, including errors, is wrapped under ERROR_STARTING_CATIA_LABEL with
                // the cause attached.
                throw new Exception(ERROR_STARTING_CATIA_LABEL, th);
            }
        }
        else {
            throw new Exception(ERROR_IS_KILLED);
        }
    }

    /**
     * Waits for the Catia process termination.
     *
     * @return the exit value from the process
     * @throws Exception
     */
    private int waitForCatia() throws Exception {

        try {
            // wait for the process termination
            while (!child.isDone()) {

                try {
                    Thread.sleep(100);
                    if (logOutWriter != null) logOutWriter.flush();
                    if (logErrWriter != null) logErrWriter.flush();
                } catch (InterruptedException ex) {
                    // An interrupt destroys the child before rethrowing, so the process does not
                    // outlive the wait. The outer catch then wraps the exception.
                    child.destroy();
                    throw ex;
                }
            }

            // The exit code of the finished child, returned to callers such as startIntegration.
            return child.getExitValue();
        } catch (Throwable th) {
            th.printStackTrace();
            throw new Exception(ERROR_RUNNING_CATIA_LABEL, th);
        }
    }

    private void setInputValues(HashMap<String, Object> inputValues) {
        this.inputValues = inputValues;
    }

    private void setOutVariables(ArrayList<String> outVariables) {
        this.outVariables = outVariables;
    }

    private void setExport3DMAP(boolean export3dmap) {
        this.export3dmap = export3dmap;
    }

    private void setExportIGS(boolean exportIGS) {
        this.exportIGS = exportIGS;
    }

    private void setExportModel(boolean exportModel) {
        this.exportModel = exportModel;
    }

    private void setExportSTL(boolean exportSTL) {
        this.exportSTL = exportSTL;
    }

    private void setExportSTP(boolean exportSTP) {
        this.exportSTP = exportSTP;
    }

    private void setExportVPS0(boolean exportVPS0) {
        this.exportVPS0 = exportVPS0;
    }

    private void setExportWRL(boolean exportWRL) {
        this.exportWRL = exportWRL;
    }

    private void setStoreInDir(boolean storeInDir) {
        this.storeInDir = storeInDir;
    }

    private void setExportCGR(boolean exportCGR) {
        this.exportCGR = exportCGR;
    }

    private void setCaptureCGM(boolean captureCGM) {
        this.captureCGM = captureCGM;
    }

    private void setCaptureTIFF(boolean captureTIFF) {
        this.captureTIFF = captureTIFF;
    }

    private void setCaptureEMF(boolean captureEMF) {
        this.captureEMF = captureEMF;
    }

    private void setCaptureTIFFGS(boolean captureTIFFGS) {
        this.captureTIFFGS = captureTIFFGS;
    }

    private void setCaptureBMP(boolean captureBMP) {
        this.captureBMP = captureBMP;
    }

    private void setCaptureJPEG(boolean captureJPEG) {
        this.captureJPEG = captureJPEG;
    }

    private void setExportSession(boolean exportSession) {
        this.exportSession = exportSession;
    }

    private void setExportTXT(boolean exportTXT) {
        this.exportTXT = exportTXT;
    }

    /**
     * Sets the environment for the catia subprocess.
     * <p>
     * <ul>
     * <li>cwd is the <code>processDir</code></li>
     * <li>id is the design id</li>
     * <li>project is the project name</li>
     * <li>user is the user name</li>
     * <li>DOCUMENT_NAME and SCRIPT_NAME are the document and script paths</li>
     * </ul>
     * </p>
     */
    private void setEnvironment() {

        // The ProcessBuilder environment starts as a copy of this JVM's environment; these entries
        // are added on top of it. Repeated calls overwrite the same keys.
        final HashMap<String, String> envVariables = new HashMap<String, String>();
        // Set cwd, id, project and user variables
        System.out.println(processDir.getAbsolutePath());
        // Concatenation turns a null design id into the text "null" for this print only; the map
        // below skips a null id.
        System.out.println(jobBean.getDesignId() + "");
        System.out.println(jobBean.getProjectName());
        System.out.println(jobBean.getUserName());

        // Each variable is set only when it is named and has a value.
        if (jobBean.getCwdVar() != null) {
            envVariables.put(jobBean.getCwdVar(), processDir.getAbsolutePath());
        }
        if (jobBean.getIdVar() != null && jobBean.getDesignId() != null) {
            envVariables.put(jobBean.getIdVar(), jobBean.getDesignId() + "");
        }
        if (jobBean.getPrjVar() != null && jobBean.getProjectName() != null) {
            envVariables.put(jobBean.getPrjVar(), jobBean.getProjectName());
        }
        if (jobBean.getUserVar() != null && jobBean.getUserName() != null) {
            envVariables.put(jobBean.getUserVar(), jobBean.getUserName());
        }
        // The configurable names are applied first, so a variable configured as DOCUMENT_NAME or
        // SCRIPT_NAME is overwritten by the fixed entries below.
        pb.environment().putAll(envVariables);
        // documentFile and scriptFile must already be set, or these calls throw
        // NullPointerException.
        pb.environment().put("DOCUMENT_NAME", documentFile.getAbsolutePath());
        pb.environment().put("SCRIPT_NAME", scriptFile.getAbsolutePath());
    }

    /**
     * Sets the driver as the command, falling back to the default driver
     * when the custom one cannot be read.
     * @throws Exception  */
    private void setArgs(URI catiaCustomDriverURI) throws Exception {
        // The resolved custom driver stays in the field because startCatiaIntro checks it again to
        // print its notice.
        catiaCustomDriver = uriResolver.resolve(catiaCustomDriverURI);
        File driverToUse = catiaCustomDriver;
        // Falls back when the custom driver is absent or unreadable. If init has not run,
        // defaultDriver is null too.
        if (catiaCustomDriver == null || !catiaCustomDriver.canRead()) {
            driverToUse = defaultDriver;
        }
        // The boolean result of setExecutable is not checked.
        driverToUse.setExecutable(true);
        // The driver is the whole command, whatever an earlier call on this adapter set.
        pb.command(driverToUse.getAbsolutePath());
    }

    /**
     * Create the driver file.
     * @return the created driver file
     * @throws Exception
     */
    private File createDriver() throws Exception {
        // Creates a unique .bat on Windows or .sh elsewhere in the inherited temp directory, so
        // adapters in one JVM do not share a driver file.
        final File catia_driver = File.createTempFile("catiadriver", ShellEnvironment.isWindowsSystem() ? ".bat" : ".sh", getTempDir());
        try {
            // Copies the platform's driver script from the classpath into the temp file.
            IOUtils.binFileFromInputStream(CatiaNodeManager.CLASS_LOADER.getResourceAsStream(ShellEnvironment.isWindowsSystem() ? CatiaNode.DRIVER_WIN_RESOURCE : CatiaIntegrationMacro.MACRO_DRIVER_UNIX), catia_driver);
            // Executable for the owner only. deleteOnExit removes the file when the JVM ends, not
            // when the adapter is disposed.
            catia_driver.setExecutable(true, true);
            catia_driver.deleteOnExit();
            return catia_driver;
        } catch (Exception ex) {
            // The message is formatted with the temp file path, and the original exception is kept
            // as the cause.
            throw new Exception(String.format(CANNOT_CREATE_DRIVER_LABEL, catia_driver.getAbsolutePath()), ex);
        }
    }

    /**
     * Creates the script for a part.
     * @param jobName the job's name
     * @throws Exception
     */
    private void createPartScriptFile(final String jobName) throws Exception {
        // Writes a VBScript with a single CATMain. It sets inputs on the active part, updates it,
        // runs the user macro, saves or exports as flagged, captures the screen, writes the
        // outputs and quits CATIA.
        PrintWriter writer = null;
        try {

            // The file startIntegration later reads as the .env properties.
            final File resultsFile = new File(processDir, getOutputFileName(jobName));
            final File stdoutFile = new File(jobLogDir, LOGOUTSCRIPT_FILENAME);
            // A unique runScript*.CATScript name in processDir. It is stored in the field so
            // setEnvironment can export it as SCRIPT_NAME.
            scriptFile = File.createTempFile("runScript", ".CATScript", processDir);
            writer = new PrintWriter(new FileWriter(scriptFile));
            writer.println("Language=\"VBSCRIPT\"");
            writer.println("");
            writer.println("Sub" + " " + "CATMain()");
            // Starting log file
            printVerbose(writer, "Dim stdFileSys As FileSystem");
            printVerbose(writer, "Set stdFileSys = CATIA.FileSystem");
            printVerbose(writer, "Dim outFileObj As File");
            printVerbose(writer, "Set outFileObj = stdFileSys.CreateFile(\"" + stdoutFile.getCanonicalPath() + "\", True)");
            printVerbose(writer, "Dim outTextStr As CATIATextSteam");
            printVerbose(writer, "Set outTextStr = outFileObj.OpenAsTextStream(\"ForWriting\")");

            writer.println("Set partDocument = CATIA.ActiveDocument");
            writer.println("Set part = partDocument.Part");
            writer.println("Set parameters = part.Parameters");
            // Set all input parameters in CATIA
            printVerbose(writer, "outTextStr.Write \"Setting input parameters...\" & vbLf");
            // Each input gets its own VBScript variable var0, var1, ... because one Sub cannot Dim
            // the same name twice. For inputs {a=2.0, b="x"}, the lines include var0.Value = 2.0
            // and var1.Value = "x", in map order.
            int vindex = 0;
            for (String variableName : inputValues.keySet()) {
                Object value = inputValues.get(variableName);
                String variable = "var" + vindex;
                writer.println("Dim " + variable + " As Parameter");
                writer.println("Set " + variable + " = parameters.item(\"" + variableName + "\")");
                // scriptValue quotes strings and prints other values as Java text.
                writer.println(variable + ".Value = " + scriptValue(value) + "");
                printVerbose(writer, "outTextStr.Write \"input variable: '" + variableName + "' set as parameter with value: " + value + "\" & vbLf");
                vindex++;
            }
            printVerbose(writer, "outTextStr.Write \"...input parameters set\" & vbLf");
            // Recomputes the part so the user macro and the outputs see the new parameter values.
            writer.println("part.Update");
            outUserMacroCode(writer);
            // Cuts at the first dot: "bracket.CATPart" gives "bracket" and "a.b.CATPart" gives
            // "a". A name with no dot makes substring throw.
            int index = documentFile.getName().indexOf('.');
            String nameWithoutSuffix = documentFile.getName().substring(0, index);
            // Errors in the save and export calls below are ignored, so one failed export does not
            // stop the script before outputs are written.
            writer.println("On Error Resume Next");
            if (storeInDir) {
                // The suffix starts at the first dot, so "bracket.CATPart" is saved as
                // processDir/bracket_copy.CATPart and the input document is left unchanged.
                String suffix = documentFile.getName().substring(nameWithoutSuffix.length());
                writer.println("partDocument.SaveAs " + "\"" + new File(processDir, nameWithoutSuffix + "_copy" + suffix).getAbsolutePath() + "\"");
            }
            if (export3dmap) {
                // Each export passes the base path without extension and the format name, for
                // example processDir/bracket with "stl".
                writer.println("partDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"3dmap\"");
            }
            if (exportCGR) {
                writer.println("partDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"cgr\"");
            }
            if (exportIGS) {
                writer.println("partDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"igs\"");
            }
            if (exportModel) {
                writer.println("partDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"model\"");
            }
            if (exportSTL) {
                writer.println("partDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"stl\"");
            }
            if (exportSTP) {
                writer.println("partDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"stp\"");
            }
            if (exportVPS0) {
                writer.println("partDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"vps0\"");
            }
            if (exportWRL) {
                writer.println("partDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"wrl\"");
            }
            // Restores normal error handling, so errors in output extraction stop the script.
            writer.println("On Error GoTo 0");
            outCaptureScreen(nameWithoutSuffix, writer);
            outExtractOutputVariables(writer, resultsFile);
            // Quitting ends the CATIA session that the Java side waits on in waitForCatia.
            writer.println("CATIA.Quit");
            writer.println("End Sub");

        } finally {

            // Closing flushes the script to disk before the process is started.
            writer.close();
        }
    }

    /**
     * Creates the script for a product.
     *
     * @param jobName the job's name
     * @throws Exception
     */
    private void createProductScriptFile(final String jobName) throws Exception {
        // Same layout as the part script, but parameters come from the active product. Its export
        // set is cgr, igs, session, stp, txt and wrl, with no SaveAs copy.
        PrintWriter writer = null;
        final File resultsFile = new File(processDir, getOutputFileName(jobName));
        try {
            final File stdoutFile = new File(jobLogDir, LOGOUTSCRIPT_FILENAME);
            scriptFile = File.createTempFile("runScript", ".CATScript", processDir);

            writer = new PrintWriter(new FileWriter(scriptFile));
            writer.println("Language=\"VBSCRIPT\"");
            writer.println("");
            writer.println("Sub CATMain()");
            // starting log file
            printVerbose(writer, "Dim stdFileSys As FileSystem");
            printVerbose(writer, "Set stdFileSys = CATIA.FileSystem");
            printVerbose(writer, "Dim outFileObj As File");
            printVerbose(writer, "Set outFileObj = stdFileSys.CreateFile(\"" + stdoutFile.getCanonicalPath() + "\", True)");
            printVerbose(writer, "Dim outTextStr As CATIATextSteam");
            printVerbose(writer, "Set outTextStr = outFileObj.OpenAsTextStream(\"ForWriting\")");

            writer.println("Dim documents1 As Documents");
            writer.println("Set documents1 = CATIA.Documents");
            // The product's Parameters collection is bound to "parameters", the name
            // outExtractOutputVariables later reads outputs from.
            writer.println("    Set productDocument = CATIA.ActiveDocument");
            writer.println("    Set product = productDocument.Product");

            writer.println("    Set parameters = product.Parameters");
            // Set all input parameters in CATIA
            printVerbose(writer, "outTextStr.Write \"Setting input parameters...\" & vbLf");
            int vindex = 0;
            for (String variableName : inputValues.keySet()) {
                Object value = inputValues.get(variableName);
                String variable = "var" + vindex;
                writer.println("Dim " + variable + " As Parameter");
                writer.println("Set " + variable + " = parameters.item(\"" + variableName + "\")");
                writer.println(variable + ".Value = " + scriptValue(value) + "");
                printVerbose(writer, "outTextStr.Write \"input variable: '" + variableName + "' set as parameter with value: " + value + "\" & vbLf");
                vindex++;
            }
            printVerbose(writer, "outTextStr.Write \"...input parameters set\" & vbLf");
            writer.println("    product.Update");
            outUserMacroCode(writer);
            int index = documentFile.getName().indexOf('.');
            String nameWithoutSuffix = documentFile.getName().substring(0, index);
            writer.println("On Error Resume Next");
            if (exportCGR) {
                writer.println("productDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"cgr\"");
            }
            if (exportIGS) {
                writer.println("productDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"igs\"");
            }
            if (exportSession) {
                writer.println("productDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"session\"");
            }
            if (exportSTP) {
                writer.println("productDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"stp\"");
            }
            if (exportTXT) {
                writer.println("productDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"txt\"");
            }
            if (exportWRL) {
                writer.println("productDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"wrl\"");
            }
            writer.println("On Error GoTo 0");
            outCaptureScreen(nameWithoutSuffix, writer);
            outExtractOutputVariables(writer, resultsFile);
            writer.println("CATIA.Quit");
            writer.println("End Sub");

        } finally {

            writer.close();
        }
    }

    /**
     * Creates the script for a analysis.
     * @param jobName the job's name
     * @throws Exception
     */
    private void createAnalysisScriptFile(final String jobName, boolean calculateStructureAnalysis) throws Exception {
        // Writes the analysis script. It updates linked documents and optionally computes every
        // analysis case. In parallel mode the first case waits on the compute.start hand-off with
        // the Java side.
        PrintWriter writer = null;
        final File resultsFile = new File(processDir, getOutputFileName(jobName));
        File stdoutFile = new File(jobLogDir, LOGOUTSCRIPT_FILENAME);
        // Same path startIntegration polls and deletes; the script creates it and loops while it
        // exists.
        File computeFlagFile = new File(processDir, "compute.start");
        File sleepFile = new File(processDir, CatiaNode.SLEEP_SCRIPT_PREFIX + CatiaNode.SLEEP_SCRIPT_SUFFIX);
        // The sleep script is copied into processDir so the generated wait loop can call it
        // between checks of the flag file.
        IOUtils.binFileFromInputStream(CatiaNodeManager.CLASS_LOADER.getResourceAsStream(CatiaNode.SLEEP_SCRIPT), sleepFile);

        try {
            scriptFile = File.createTempFile("runScript", ".CATScript", processDir);
            writer = new PrintWriter(new FileWriter(scriptFile));

            writer.println("Language=\"VBSCRIPT\"");
            writer.println("");
            writer.println("Sub CATMain()");

            // Starting log file
            writer.println("    Dim stdFileSys As FileSystem");
            writer.println("    Set stdFileSys = CATIA.FileSystem");
            printVerbose(writer, "Dim outFileObj As File");
            printVerbose(writer, "Set outFileObj = stdFileSys.CreateFile(\"" + stdoutFile.getCanonicalPath() + "\", True)");
            printVerbose(writer, "Dim outTextStr As CATIATextSteam");
            printVerbose(writer, "Set outTextStr = outFileObj.OpenAsTextStream(\"ForWriting\")");

            printVerbose(writer, "outTextStr.Write \"Loading analysis...\" & vbLf");

            writer.println("    wbID = CATIA.GetWorkbenchId");
            writer.println("    Dim documents1 As Documents");
            writer.println("    Set documents1 = CATIA.Documents");
            writer.println("    Set analysisDocument = CATIA.ActiveDocument");
            writer.println("    Set analysisRoot = analysisDocument.Analysis");

            printVerbose(writer, "outTextStr.Write \"...analysis loaded\" & vbLf");

            writer.println("    Dim wbID As String");
            writer.println("    wbID = CATIA.GetWorkbenchId");

            printVerbose(writer, "outTextStr.Write \"Workbench ID: \" & wbID & vbLf");
            printVerbose(writer, "outTextStr.Write \"Setting input parameters...\" & vbLf");

            // Bound to "parameters", the name both the input loop and outExtractOutputVariables
            // use.
            writer.println("    Set parameters = analysisRoot.Parameters");

            // Set all input parameters in CATIA
            int vindex = 0;
            for (String variableName : inputValues.keySet()) {
                Object value = inputValues.get(variableName);
                String variable = "var" + vindex;
                writer.println("Dim " + variable + " As Parameter");
                writer.println("Set " + variable + " = parameters.item(\"" + variableName + "\")");
                writer.println(variable + ".Value = " + scriptValue(value) + "");
                printVerbose(writer, "outTextStr.Write \"input variable: '" + variableName + "' set as parameter with value: " + value + "\" & vbLf");
                vindex++;
            }

            printVerbose(writer, "outTextStr.Write \"...input parameters set\" & vbLf");

            writer.println("Dim analysisManager As AnalysisManager");
            writer.println("Set analysisManager = analysisDocument.Analysis");
            writer.println("Dim analysisLinkedDocuments As AnalysisLinkedDocuments");
            writer.println("Set analysisLinkedDocuments = analysisManager.LinkedDocuments");

            // Each linked part document is updated. Linked products are updated only when the
            // structure analysis is computed.
            writer.println("For Each linkedDocument in analysisManager.LinkedDocuments");
            printVerbose(writer, "outTextStr.Write TypeName(linkedDocument) & vbLf");
            writer.println("    Select Case TypeName(linkedDocument)");
            writer.println("        Case \"PartDocument\"");
            writer.println("            linkedDocument.Part.Update");
            if (calculateStructureAnalysis) {
                writer.println("        Case \"ProductDocument\"");
                writer.println("            linkedDocument.Product.Update");
            }
            writer.println("    End Select");
            writer.println("Next");

            // Without the structure flag, no case is computed and the script goes on to the macro,
            // exports and outputs.
            if (calculateStructureAnalysis) {
                printVerbose(writer, "outTextStr.Write \"Computing Analysis\" & vbLf");
                writer.println("Dim analysisModels As AnalysisModels");
                writer.println("Set analysisModels = analysisManager.AnalysisModels");
                writer.println("Dim isFirst");
                writer.println("isFirst = true");
                writer.println("For Each analysisModel in analysisModels");
                writer.println("    Dim analysisCases As AnalysisCases");
                writer.println("    Set analysisCases = analysisModel.AnalysisCases");
                writer.println("    For Each analysisCase in analysisCases");
                // Cases in the LMSDynWorkbench compute their dynamic solution set with processDir
                // as working directory and skip the flag-file hand-off.
                writer.println("        If wbID = \"LMSDynWorkbench\" Then");
                writer.println("            Set analysisSets = analysisCase.AnalysisSets");
                writer.println("            Set dynSolutionSet = analysisSets.ItemByType(\"LMSDynSolutionSet\")");
                writer.println("            On Error Resume Next");
                writer.println("            dynSolutionSet.WorkingDirectory = \"" + processDir.toString() + "\"");
                writer.println("            On Error GoTo 0");
                writer.println("            dynSolutionSet.Compute");
                writer.println("        Else");

                // Only in parallel mode does the first case create compute.start and then loop,
                // calling the sleep script, until the Java side deletes the file after taking
                // analysis.sync. Later cases compute without waiting.
                if (!isAnalysisSequential) {
                    // The first case signals through the flag file and waits until it is removed
                    writer.println("            If (isFirst) Then");
                    writer.println("            \tOn Error Resume Next");
                    writer.println("            \tDim computeFlagFileObj As File");
                    writer.println("            \tSet computeFlagFileObj = stdFileSys.CreateFile(\"" + computeFlagFile.getCanonicalPath() + "\", True)");
                    writer.println("            \tDim computeFlagTextStr As CATIATextSteam");
                    writer.println("            \tSet computeFlagTextStr = computeFlagFileObj.OpenAsTextStream(\"ForWriting\")");
                    writer.println("            \tcomputeFlagTextStr.Close");
                    writer.println("            \tDo While (stdFileSys.FileExists(\"" + computeFlagFile.getCanonicalPath() + "\"))");
                    writer.println("            \t\tDim strPath As String");
                    writer.println("            \t\tDim strModule As String");
                    writer.println("            \t\tDim strProcedure As String");
                    writer.println("            \t\tDim varArgs");
                    writer.println("            \t\tvarArgs = Array()");
                    writer.println("            \t\tstrPath = \"" + sleepFile.getCanonicalPath() + "\"");
                    writer.println("            \t\tstrModule = \"Module1\"");
                    writer.println("            \t\tstrProcedure = \"CATMain\"");
                    writer.println("            \t\tCall CATIA.SystemService.ExecuteScript(strPath, 2, strModule, strProcedure, varArgs)");
                    writer.println("            \tLoop");
                    // Errors from the wait block are logged in debug mode and then cleared by On
                    // Error GoTo 0.
                    writer.println("        \t\tIf Err.Number <> 0 Then");
                    printVerbose(writer, "\t\t\t\t\toutTextStr.Write \"Error Code: \" & Err.Number & vbLf");
                    printVerbose(writer, "\t\t\t\t\toutTextStr.Write \"Error Source: \" & Err.Source & vbLf");
                    printVerbose(writer, "\t\t\t\t\toutTextStr.Write \"Error Description: \" & Err.Description & vbLf");
                    writer.println("            \tEnd If");
                    writer.println("            \tOn Error GoTo 0");
                    writer.println("            \tisFirst = false");
                    writer.println("            End If");
                }

                // A failed case compute is logged in debug mode, and Exit Sub then skips the
                // macro, the output file and CATIA.Quit. With output ports, startIntegration then
                // finds no .env file.
                writer.println("            On Error Resume Next");
                writer.println("            analysisCase.Compute");
                writer.println("            If Err.Number <> 0 Then");
                printVerbose(writer, "\t\t\t\toutTextStr.Write \"Error Code: \" & Err.Number & vbLf");
                printVerbose(writer, "\t\t\t\toutTextStr.Write \"Error Description: \" & Err.Description & vbLf");
                writer.println("            \tExit Sub");
                writer.println("            End If");

                writer.println("            On Error GoTo 0");
                writer.println("        End If");
                writer.println("    Next");
                writer.println("Next");
                printVerbose(writer, "outTextStr.Write \"Analysis Computed\" & vbLf");
            }
            // The user macro runs after the analysis is computed.
            outUserMacroCode(writer);

            int index = documentFile.getName().indexOf('.');
            String nameWithoutSuffix = documentFile.getName().substring(0, index);
            // CGR is the only export offered for analyses.
            if (exportCGR) {
                printVerbose(writer, "outTextStr.Write \"Exporting CGR...\" & vbLf");
                writer.println("On Error Resume Next");
                writer.println("analysisDocument.ExportData " + "\"" + new File(processDir, nameWithoutSuffix).getAbsolutePath() + "\", \"cgr\"");
                writer.println("On Error GoTo 0");
                printVerbose(writer, "outTextStr.Write \"...CGR exported\" & vbLf");
            }
            outCaptureScreen(nameWithoutSuffix, writer);
            outExtractOutputVariables(writer, resultsFile);
            printVerbose(writer, "outTextStr.Write \"Quitting\" & vbLf");
            // Closes the debug log before quitting so its content reaches disk.
            printVerbose(writer, "outTextStr.Close");
            writer.println("CATIA.Quit");
            writer.println("End Sub");
        } finally

        {

            writer.close();
        }
    }

    /**
     * Captures the first viewer of the first window. On Error Resume Next covers the lookups and
     * the captures, so a missing window does not stop the script.
     */
    private void outCaptureScreen(String nameWithoutSuffix, PrintWriter writer) throws IOException {
        writer.println("");
        writer.println("On Error Resume Next");
        writer.println("Dim ThisWindow As Window");
        writer.println("Set ThisWindow = CATIA.Windows.Item(1)");
        writer.println("Dim viewers As Viewers");
        writer.println("Set viewers = ThisWindow.Viewers");
        writer.println("Dim MyViewer As Viewer");
        writer.println("Set MyViewer = viewers.Item(1)");
        if (captureCGM) {
            printVerbose(writer, "outTextStr.Write \"Capturing Screen in CGM format...\" & vbLf");
            // Each format writes processDir/<name>.<ext>, for example bracket.cgm.
            writer.println("MyViewer.CaptureToFile catCaptureFormatCGM, \"" + new File(processDir, nameWithoutSuffix + ".cgm").getAbsolutePath() + "\"");
        }
        if (captureEMF) {
            printVerbose(writer, "outTextStr.Write \"Capturing Screen in EMF format...\" & vbLf");
            writer.println("MyViewer.CaptureToFile catCaptureFormatEMF, \"" + new File(processDir, nameWithoutSuffix + ".emf").getAbsolutePath() + "\"");
        }
        if (captureTIFF) {
            printVerbose(writer, "outTextStr.Write \"Capturing Screen in TIFF format...\" & vbLf");
            writer.println("MyViewer.CaptureToFile catCaptureFormatTIFF, \"" + new File(processDir, nameWithoutSuffix + ".tiff").getAbsolutePath() + "\"");
        }
        if (captureTIFFGS) {
            printVerbose(writer, "outTextStr.Write \"Capturing Screen in TIFF GreyScale format...\" & vbLf");
            // The _gs suffix keeps the grey-scale TIFF from overwriting the colour TIFF written
            // just above.
            writer.println("MyViewer.CaptureToFile catCaptureFormatTIFFGreyScale, \"" + new File(processDir, nameWithoutSuffix + "_gs.tiff").getAbsolutePath() + "\"");
        }
        if (captureBMP) {
            printVerbose(writer, "outTextStr.Write \"Capturing Screen in BMP format...\" & vbLf");
            writer.println("MyViewer.CaptureToFile catCaptureFormatBMP, \"" + new File(processDir, nameWithoutSuffix + ".bmp").getAbsolutePath() + "\"");
        }
        if (captureJPEG) {
            printVerbose(writer, "outTextStr.Write \"Capturing Screen in JPEG format...\" & vbLf");
            writer.println("MyViewer.CaptureToFile catCaptureFormatJPEG, \"" + new File(processDir, nameWithoutSuffix + ".jpeg").getAbsolutePath() + "\"");
        }
        // Error handling is restored so that output extraction errors are not hidden.
        writer.println("On Error GoTo 0");
        writer.println("");
    }

    /** Gets the filename for the output parameters.
     * @param jobName the job's name
     * @return the output file's name
     */
    private String getOutputFileName(final String jobName) {
        // Shared by the generators that write the file and by startIntegration, which reads it, so
        // the two always agree on the name.
        return jobName + ".env";
    }

    private void setMacro(final URI macroURI) throws Exception {
        // A null URI result leaves macro null, and the generated scripts then contain no macro
        // call.
        macro = uriResolver.resolve(macroURI);
    }

    /**
     * Output the user's macro code.
     * @param writer output
     * @throws IOException
     */
    private void outUserMacroCode(PrintWriter writer) throws IOException {
        // A relative macro path is replaced by the file of the same name in processDir, dropping
        // its directories; for example "macros/run.CATScript" becomes processDir/run.CATScript.
        // The field is overwritten, so later calls see the absolute file.
        if (macro != null && !macro.isAbsolute()) {
            macro = new File(processDir, macro.getName());
        }
        if (macro != null) {
            printVerbose(writer, "outTextStr.Write \"Invoking user's macro...\" & vbLf");
            String macroDir = macro.getParentFile().getCanonicalPath();
            String macroFile = macro.getName();
            writer.println("'Invoke user's macro");
            writer.println("Dim systemService As SystemService");
            writer.println("Set systemService = CATIA.SystemService");
            writer.println("Dim params()");
            // Runs the macro's CATMain from its directory as a script library, with an empty
            // argument array.
            writer.println("systemService.ExecuteScript " + "\"" + macroDir + "\"" + ", catScriptLibraryTypeDirectory, \"" + macroFile + "\"" + ", \"CATMain\", params");
            writer.println("");
            printVerbose(writer, "outTextStr.Write \"...user's macro ended\" & vbLf");
        }
    }

    private void outExtractOutputVariables(PrintWriter writer, File f) throws IOException {
        // With no output variables, no .env file is written.
        if (this.outVariables.size() > 0) {
            writer.println("");

            // Relies on "parameters" having been set earlier in the same CATMain by the generator
            // that calls this.
            writer.println("Dim FileSys As FileSystem");
            writer.println("Set FileSys = CATIA.FileSystem");

            writer.println("Dim FileObj As File");
            printVerbose(writer, "outTextStr.Write \"Creating file: " + f.getCanonicalPath() + "\" & vbLf");
            writer.println("Set FileObj = FileSys.CreateFile(\"" + f.getCanonicalPath() + "\", True)");

            printVerbose(writer, "outTextStr.Write \"Opening file: " + f.getCanonicalPath() + "\" & vbLf");
            writer.println("Dim TextStr As CATIATextSteam");
            writer.println("Set TextStr = FileObj.OpenAsTextStream(\"ForWriting\")");

            // Write all output parameters from CATIA
            for (int i = 0; i < outVariables.size(); i++) {
                String variableName = outVariables.get(i);
                // outputVarN names cannot collide with the varN names used for inputs.
                String variable = "outputVar" + i;
                writer.println("Dim " + variable + " As Parameter");
                writer.println("Set " + variable + " = parameters.item(\"" + variableName + "\")");
                // Concatenating with "" turns the parameter value into a string before the
                // separator is replaced.
                writer.println("strVariable = \"\" & " + variable + ".Value");
                printVerbose(writer, "outTextStr.Write \"Output variable: '" + variableName + "' with value: \" & strVariable & vbLf");
                // Turns a decimal comma into a dot so the Java side can parse the value as Double;
                // for example "12,5" becomes "12.5".
                writer.println("strVariable = Replace(strVariable, \",\", \".\")");
                // Each line reads name=value, the format startIntegration loads as properties.
                writer.println("TextStr.Write \"" + variableName + "=\" & strVariable & vbLf");
            }

            printVerbose(writer, "outTextStr.Write \"Closing file\" & vbLf");
            writer.println("TextStr.Close");
        }
    }

    /**
     * Prints a string in the writer if the debug mode is activated
     * @param writer
     * @param message
     */
    private void printVerbose(final PrintWriter writer, final String message) {
        // Writes nothing when debug mode is off, so the debug log and every line that uses
        // outTextStr appear only in debug mode.
        if (debugMode) writer.println(message);
    }

    private static String scriptValue(final Object value) {
        if (value instanceof String) {
            // VBScript escapes a quote by doubling it, so the text He said "hi" becomes "He said
            // ""hi""".
            return "\"" + ((String) value).replace("\"", "\"\"") + "\"";
        }
        // Non-strings use Java's text form, for example Double 15 becomes 15.0.
        return String.valueOf(value);
    }

    /**
     * Sets if the debug mode is on.
     * @param debugMode <code>true</code> if the mode is on, <code>false</code> otherwise.
     */
    private void setDebugMode(final boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Sets the directory where the logs will be stored
     **/
    private void setJobLogDir(final URI relativize) throws Exception {
        // Resolved through uriResolver. The log files for the child process and the debug script
        // both go here.
        jobLogDir = uriResolver.resolve(relativize);
    }

    /**
     * Runs the introspection and writes the transformed result.
     * @param resultFile
     * @return the exit value of the process
     * @throws Exception
     */
    @Override
    public int createIntrospectionXML(URI resultFile) throws Exception {
        int exitValue;
        setProcessDir(jobBean.getJobDir());
        // Introspection writes its logs into the job directory, not the job log directory.
        setJobLogDir(jobBean.getJobDir());

        setDocument(jobBean.getDocument());
        // The launch result is not used; only the exit code from waitForCatia decides success.
        startCatiaIntro(jobBean.getIntrospectionSignature(), resultFile);
        exitValue = waitForCatia();
        // On exit code 0 the raw introspection result is transformed and written back over the
        // same file. Any other code leaves it as CATIA wrote it.
        if (exitValue == 0) {
            Document introDoc = transformIntrospection(results);
            XMLUtils.write(introDoc, results);
        }
        return exitValue;
    }

    /**
     * Runs the test for the given step: 0 checks the version, 1 runs the test part.
     * @throws Exception
     */
    @Override
    public String performTest(int step) throws Exception {
        setProcessDir(jobBean.getJobDir());
        setJobLogDir(jobBean.getJobLogDir());
        // Forced on because both test scripts report only through printVerbose lines in the debug
        // log, which is what they return.
        setDebugMode(true);
        setMacro(jobBean.getMacro());
        // The test document is copied from the classpath into processDir, in place of the job's
        // document.
        documentFile = new File(processDir, TEST_FILE_NAME);
        IOUtils.binFileFromInputStream(this.getClass().getClassLoader().getResourceAsStream(TEST_FILE), documentFile);

        setStoreInDir(jobBean.isStoreInDir());
        setExportCGR(jobBean.isExportCGR());
        setExport3DMAP(jobBean.isExport3DMAP());
        setExportIGS(jobBean.isExportIGS());
        setExportModel(jobBean.isExportModel());
        setExportSTL(jobBean.isExportSTL());
        setExportSTP(jobBean.isExportSTP());
        setExportVPS0(jobBean.isExportVPS0());
        setExportWRL(jobBean.isExportWRL());
        setCaptureCGM(jobBean.isCaptureCGM());
        setCaptureEMF(jobBean.isCaptureEMF());
        setCaptureTIFF(jobBean.isCaptureTIFF());
        setCaptureTIFFGS(jobBean.isCaptureTIFFGS());
        setCaptureBMP(jobBean.isCaptureBMP());
        setCaptureJPEG(jobBean.isCaptureJPEG());
        // Step 0 writes the version log that step 1 parses, so step 0 must run first against the
        // same log directory.
        switch (step) {
            case 0:
                return checkVersion();
            case 1:
                return runTest();
            default:
                throw new IllegalArgumentException("No such test");
        }
    }

    private String runTest() throws Exception {
        // verifica versione catia
        String out = "";
        File stdoutFile = new File(jobLogDir, LOGOUTSCRIPT_FILENAME);
        BufferedReader br = null;
        Integer version = 0, release = 0;
        try {
            // Parses the last space-separated token of the first two log lines, so "Version: 5"
            // gives 5 and "Release: 21" gives 21. A missing file or non-numeric text returns
            // CHECK_VERSION_ERROR.
            br = new BufferedReader(new FileReader(stdoutFile.getAbsolutePath()));
            String versionLine = br.readLine();
            String[] versionArray = versionLine.split(" ");
            version = new Integer(versionArray[versionArray.length - 1]);
            String releaseLine = br.readLine();
            String[] releaseArray = releaseLine.split(" ");
            release = new Integer(releaseArray[releaseArray.length - 1]);
        } catch (Exception e) {
            return CHECK_VERSION_ERROR;
        } finally {
            if (br != null) br.close();
        }
        System.out.println("version: " + version);
        System.out.println("release: " + release);

        // Both numbers are checked separately: 5 and 21 pass, while 5 and 19 return
        // NOT_SUPPORTED_VERSION.
        if (version >= 5 && release >= 20) {
            // creazione dello script
            HashMap<String, Object> inputValues = new HashMap<String, Object>();
            ArrayList<String> outVariables = new ArrayList<String>();
            // A fixed test part has input "input" set to 15.0 and reads back "output"; the part
            // script recreates the log file.
            inputValues.put("input", new Double(15));
            outVariables.add("output");
            setInputValues(inputValues);
            setOutVariables(outVariables);
            createPartScriptFile(jobBean.getJobName());

            setArgs(jobBean.getDriverFile());
            setEnvironment();

            startCatiaProcess();
            waitForCatia();

            StringWriter sw = new StringWriter();
            PrintWriter buffer = new PrintWriter(sw);
            try {
                br = new BufferedReader(new FileReader(stdoutFile.getAbsolutePath()));
                String line = br.readLine();
                // Returns the non-empty lines of the new debug log, each ending with a line
                // separator.
                while (line != null) {
                    if (!line.equals("")) {
                        buffer.println(line);
                    }
                    line = br.readLine();
                }
                out += sw.toString();
            } finally {
                if (br != null) {
                    br.close();
                }
                if (buffer != null) {
                    buffer.close();
                }
                if (sw != null) {
                    sw.close();
                }
            }
        }
        else {
            out = NOT_SUPPORTED_VERSION;
        }
        return out;
    }

    private String checkVersion() throws Exception {
        // verifica versione catia
        String out = "";
        PrintWriter writer = null;
        File stdoutFile = null;
        BufferedReader br = null;
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        try {
            stdoutFile = new File(jobLogDir, LOGOUTSCRIPT_FILENAME);
            // The script only queries the system configuration, writes Version, Release and
            // ServicePack lines, runs any macro and quits.
            scriptFile = File.createTempFile("runScript", ".CATScript", processDir);
            writer = new PrintWriter(new FileWriter(scriptFile));
            writer.println("Language=\"VBSCRIPT\"");
            writer.println("");
            writer.println("Sub CATMain()");
            // Starting log file
            printVerbose(writer, "Dim stdFileSys As FileSystem");
            printVerbose(writer, "Set stdFileSys = CATIA.FileSystem");
            printVerbose(writer, "Dim outFileObj As File");
            printVerbose(writer, "Set outFileObj = stdFileSys.CreateFile(\"" + stdoutFile.getCanonicalPath() + "\", True)");
            printVerbose(writer, "Dim outTextStr As CATIATextSteam");
            printVerbose(writer, "Set outTextStr = outFileObj.OpenAsTextStream(\"ForWriting\")");

            writer.println("Set systemConfiguration = CATIA.SystemConfiguration");
            // Writes lines in the "Label: value" form that runTest parses by last token.
            printVerbose(writer, "outTextStr.Write(\"Version: \" & systemConfiguration.Version & vbLf)");
            printVerbose(writer, "outTextStr.Write(\"Release: \" & systemConfiguration.Release & vbLf)");
            printVerbose(writer, "outTextStr.Write(\"ServicePack: \" & systemConfiguration.ServicePack & vbLf)");

            outUserMacroCode(writer);

            writer.println("CATIA.Quit");
            writer.println("End Sub");
        } finally {
            writer.close();
        }

        // setting env
        setArgs(jobBean.getDriverFile());
        setEnvironment();

        startCatiaProcess();
        waitForCatia();

        try {
            br = new BufferedReader(new FileReader(stdoutFile.getAbsolutePath()));
            String line = br.readLine();
            // Blank lines are dropped and the remaining log is returned as the step-0 report.
            while (line != null) {
                if (!line.equals("")) {
                    buffer.println(line);
                }
                line = br.readLine();
            }
            out = sw.toString();
        } finally {
            if (br != null) {
                br.close();
            }
            if (buffer != null) {
                buffer.close();
            }
            if (sw != null) {
                sw.close();
            }
        }
        return out;
    }

    public void setAnalysisSequential(boolean isAnalysisSequential) {
        this.isAnalysisSequential = isAnalysisSequential;
    }

    class UnlockTask extends TimerTask {
        @Override
        public void run() {
            // Reads the timer field when it runs, releases analysis.sync, clears isLock and
            // cancels that timer so its thread ends. If unlock throws, isLock stays true and a
            // later parallel run waits until kill.
            Timer ownTimer = timer;
            try {
                getLockService().unlock("analysis.sync");
                isLock = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            ownTimer.cancel();
        }
    }
}
