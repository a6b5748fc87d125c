/*
 * Runs one job of an external modelling tool through a driver script, and also serves
 * introspection and a staged installation check. init writes the bundled driver script to a temp
 * file and builds version_key. setup chooses the driver and the stdout/stderr logs, so it must
 * come after init and before start, introspect, performTest or kill. Every run is the driver
 * script alone, told what to do through environment variables, chiefly AVL_COMMAND and
 * AVL_PARAMETERS. start runs an "evaluate" pass fed by an XML file built from the input ports,
 * reads the output XML back into the output ports, then runs a "deleteDesign" pass. Each blocking
 * wait polls child and the shared isKilled flag, which kill sets before it launches a "terminate"
 * run.
 */
package it.velrotix.integration.avl.remote;

import it.velrotix.integration.avl.AVLUtils;
import it.velrotix.integration.avl.job.AVLJobBean;
import it.velrotix.integration.avl.workflow.library.AVLNodeManager;
import it.velrotix.jobagent.dispatcher.HostInfo;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.ProcIntUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nanoxml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wrapper to AVL modeFRONTIER integration.
 * The user must specify the model file and the initial values.
 * <p/>
 * To implement such an integration it is needed to have an AVL installation.
 */
public class AVLIntegration extends IntegrationJob<AVLJobBean> {

    /**
     * Name of the config file that the check run writes next to the unpacked test project;
     * checkXMLConfigFile compares it token by token with the reference config.xml written from
     * resources into the same directory.
     */
    public static final String CONFIG_AVL_FILE_NAME = "configAVL.xml";


//----------------------------------------------------------------------
// XML tags and keys
//----------------------------------------------------------------------

    private static final String VARIATION_INPUT_TAG = "variation_input";
    /**
     * Tag of each child element of the variation_input root in the input file that createInputFile
     * writes; it carries the name and value attributes below.
     */
    private static final String INPUT_PARAMETER_TAG = "input";
    /**
     * Tag that getDoubleValueFromElement looks for among the children of the output file's root,
     * matching its name attribute against the output port names.
     */
    private static final String OUTPUT_PARAMETER_TAG = "output";
    private static final String NAME_ATTR = "name";
    private static final String VALUE_ATTR = "value";
    /**
     * These three tags form the path model_parameters/input_parameters/parameter (or
     * output_parameters) that createXMLIntrospectionFile walks in config.xml.
     */
    private static final String MODEL_PARAMETERS_TAG = "model_parameters";
    private static final String PARAMETER_TAG = "parameter";
    private static final String INPUT_PARAMETERS_TAG = "input_parameters";
    private static final String OUTPUT_PARAMETERS_TAG = "output_parameters";
    /**
     * Name of the file in the job directory that the setupInterface run writes and
     * createXMLIntrospectionFile reads; the installation check also uses it for the reference copy
     * taken from resources.
     */
    private static final String CONFIG_FILE_NAME = "config.xml";
    /**
     * Name of the log file in the job directory, passed to the evaluate run after -l and exported
     * as AVL_LOG_FILE.
     */
    private static final String LOG_FILE_NAME = "avl.log";
    /**
     * These values become the icon attributes of the INPUT_INTRO and OUTPUT_INTRO elements and of
     * the input and output parameters in the introspection document.
     */
    private static final String INPUT_INTRO_KEY = "input_intro";
    private static final String OUTPUT_INTRO_KEY = "output_intro";
    private static final String ATTRIBUTE_KEY = "attribute";
    private static final String RESULT_KEY = "result";

//----------------------------------------------------------------------
// Errors labels
//----------------------------------------------------------------------
    private static final String NO_DRIVER_FOR_AVL =
            AVLNodeManager.getString("avl.job.error.driver.file");
    /**
     * Error and message labels are looked up once, when the class is loaded, through
     * AVLNodeManager.getString.
     */
    private static final String CANNOT_CREATE_INPUT_FILE =
            AVLNodeManager.getString("avl.job.error.input.file");
    private static final String CANNOT_READ_OUTPUT_FILE =
            AVLNodeManager.getString("avl.job.error.output.file");
    private static final String INPUT_VARIABLE_IS_NAN_LABEL =
            AVLNodeManager.getString("avl.job.error.input.isnan");
    private static final String NO_OUTPUT_VALUE_LABEL =
            AVLNodeManager.getString("avl.job.error.output.value");
    private static final String RUN_PROCESS_ERROR_LABEL =
            AVLNodeManager.getString("avl.job.error.process.run");
    private static final String KILL_PROCESS_ERROR_LABEL =
            AVLNodeManager.getString("avl.job.error.kill");

//----------------------------------------------------------------------
// Message labels
//----------------------------------------------------------------------
    private static final String KILL_PROCESS_LABEL =
            AVLNodeManager.getString("avl.job.error.process.kill");
    private static final String PROCESS_EXIT_STATUS_LABEL =
            AVLNodeManager.getString("avl.job.message.process.exit.value");
    /**
     * Exported as APPL_STDOUT and APPL_STDERR for the terminate run, keeping its output apart from
     * the evaluate run's logs.
     */
    private static final String KILL_LOGOUT_FILENAME =
            AVLNodeManager.getString("avl.kill.logout.name");
    private static final String KILL_LOGERR_FILENAME =
            AVLNodeManager.getString("avl.kill.logerr.name");
    /**
     * Exported as APPL_STDOUT and APPL_STDERR for the deleteDesign run.
     */
    private static final String DELETE_LOGOUT_FILENAME =
            AVLNodeManager.getString("avl.delete.logout.name");
    private static final String DELETE_LOGERR_FILENAME =
            AVLNodeManager.getString("avl.delete.logerr.name");
    /**
     * Exported as APPL_STDOUT for the evaluate and introspection runs; these differ from
     * IntegrationServer.STDOUT_FILENAME, which names the logOut file that every exec call also
     * writes to.
     */
    private static final String STDOUT_FILENAME =
            ProcIntUtils.getString("job.appl.log.out");
    private static final String STDERR_FILENAME =
            ProcIntUtils.getString("job.appl.log.err");

    //WINDOWS SPECIFIC
    public static final String DRIVER_FILE_WIN_PREFIX =
            AVLNodeManager.getString("avl.driver.file.win.prefix");
    /**
     * Prefix and suffix are passed to File.createTempFile; DRIVER_FILE_WIN is the classpath
     * resource copied into that temp file.
     */
    public static final String DRIVER_FILE_WIN_SUFFIX =
            AVLNodeManager.getString("avl.driver.file.win.suffix");
    public static final String DRIVER_FILE_WIN =
            AVLNodeManager.getString("avl.driver.win");
    /**
     * Used as a String.format pattern with the absolute path of the temp driver file that could
     * not be written.
     */
    public static final String ERR_DRIVER_FILE_CREATE =
            AVLNodeManager.getString("avl.job.error.file.driver.create");
    //LINUX SPECIFIC
    public static final String DRIVER_FILE_LINUX_PREFIX =
            AVLNodeManager.getString("avl.driver.file.linux.prefix");
    public static final String DRIVER_FILE_LINUX_SUFFIX =
            AVLNodeManager.getString("avl.driver.file.linux.suffix");
    /**
     * Classpath resource of the Linux driver; createDriver chooses between it and DRIVER_FILE_WIN
     * by platform.
     */
    public static final String DRIVER_FILE_LINUX =
            AVLNodeManager.getString("avl.driver.linux");
    //Dummy Avl project constants
    public static final String PRJ_FILE =
            AVLNodeManager.getString("avl.prj.name");
    /**
     * Classpath resource of the reference config that getFileFromResources writes out for
     * comparison.
     */
    public static final String CONFIG_FILE =
            AVLNodeManager.getString("avl.prj.config.xml");
    public static final String CONFIG_FILE_ERROR =
            AVLNodeManager.getString("avl.error.config.file");
    public static final String LOAD_AVL_PROJECT_ERROR =
            AVLNodeManager.getString("avl.error.avlproject.file");
    /**
     * Relative names exported as APPL_STDOUT and APPL_STDERR for the check run against the test
     * project.
     */
    public static final String STDOUT_AVL_FILENAME = "job_avl_out.log";
    public static final String STDERR_AVL_FILENAME = "job_avl_err.log";
    /**
     * Name under which the bundled project archive is written; its name without ".zip" is the
     * first segment of the path that unzipAVLProject builds to the project file inside.
     */
    public static final String AVL_ZIP_NAME = "141_ShaftModeler_cs4_1.zip";
    /**
     * Subdirectory of the job directory that getAVLProject tries to use for the test project,
     * falling back to the job directory itself.
     */
    public static final String DIRECTORY_NAME = "test";
    private static final String CONFIG_FILES_EQUAL =
            AVLNodeManager.getString("avl.config.files.equal");
    private static final String CONFIG_FILES_NOT_EQUAL =
            AVLNodeManager.getString("avl.config.files.not.equal");
    private static final String NO_DELETE_BLOCKING_FILES =
            AVLNodeManager.getString("avl.no.delete.blocking.files");
    private static final String OUTPUT_FILE_NOT_EXIST=
            AVLNodeManager.getString("avl.output.file.not.exist");
    /**
     * String.format pattern with one argument, always filled with text that has first passed
     * through getHTMLFormattedString.
     */
    private static final String CHECK_ERROR=
            AVLNodeManager.getString("avl.test.error");
    /**
     * Sentinel returned by checkAVLVersion when no installation directory or version is known;
     * performTest step 2 compares AVLVersion against it.
     */
    protected static final String NO_AWS_VERSION_FILE_AVAILABLE=
            AVLNodeManager.getString("avl.no.aws.file.available");
    private static final String NO_INTROSPECTION_IF_WRONG_AVL_VERSION =
            AVLNodeManager.getString("avl.wrong.avl.version");
    /**
     * Step 2 of performTest runs the config check only when step 1 returned exactly this version.
     */
    private static final String AVL_2013_1_VERSION_STRING = "2013.1";
    /**
     * Driver argument used when the node preferences report no installation; checkAVLVersion
     * detects that case by comparing with this exact string.
     */
    protected static final String NO_AVL_VERSION_DRIVER_ARGUMENT_STRING = "-e aws";


    /**
     * Set by copyProjectFile; the input, output and model names derived later all come from its
     * file name.
     */
    private File modelFile;
    /**
     * Set by setEnv for evaluation and by setEnvIntrospect for introspection;
     * createXMLIntrospectionFile reads the value left by the latter.
     */
    private File configFile;
    private File inputFile;
    private File outputFile;
    private File logFile;
    /**
     * Set in setup and handed to every exec call as the stdout and stderr targets of the launched
     * process.
     */
    private File logOut;
    private File logErr;
    /**
     * Temp driver written by init; getDriver falls back to it when no custom driver is given, and
     * cleanUpFiles deletes it.
     */
    private File defaultAVLDriver;

    /**
     * Passed after -d to the tool; setEnv builds it per design, while the introspection setups use
     * the _introspect suffix.
     */
    private String avlDesignID;
    /**
     * Volatile so that a write by kill is seen by the polling loop in waitProcess and by the
     * checks in start, introspect and checkXMLConfigFile.
     */
    private volatile boolean isKilled = false;

    /**
     * Stays -1 unless preRunProcess completes, so start returns -1 when the evaluate run was
     * skipped or failed.
     */
    private int nativeExit = -1;

    /**
     * The run currently in progress; each exec replaces it, and kill and dispose destroy whatever
     * it holds at that moment.
     */
    private ExtProcess child = null;
    private File driver = null;
    /**
     * Set on the first copy into the temp project directory; while it stays readable, later calls
     * to copyProjectFile do not copy again.
     */
    private File destinationProjectDirectory = null;
    /**
     * Filled by step 1 of performTest and read by step 2, so the steps must run in order on the
     * same instance.
     */
    private String AVLVersion;
    /**
     * Computed once in init and placed at the front of every AVL_PARAMETERS value built below.
     */
    private String version_key;

    /**
     * We create the driver script for the directory manager,
     * the initialization is done here.
     *
     * @throws Exception if the driver script cannot be created
     */
    public void init() throws Exception {
        defaultAVLDriver = createDriver();
        // version_key keeps the preference read here; checkAVLVersion reads the preference again
        // on each call instead.
        version_key = extractVersionFromNodePreferences();
    }

    /**
     * Turns the preference into the -e argument; substring(1) drops its first character, so a
     * preference of R1.2 gives -e "aws 1.2". Expects a non-null value with at least one character.
     */
    protected String extractVersionFromNodePreferences() {
            String avlVersion = getNodePreferencesAvlVersion();
        if (AVLUtils.AVL_NO_INSTALLATION_FOUND_STRING.equals(avlVersion)){
                return NO_AVL_VERSION_DRIVER_ARGUMENT_STRING;
            } else {
            return "-e \"aws " + avlVersion.substring(1)+"\"";
            }
    }

    /**
     * Reads the preference on each call; extractVersionFromNodePreferences goes through this
     * method rather than AVLNodeManager directly.
     */
    protected String getNodePreferencesAvlVersion() {
        return AVLNodeManager.getNodePreferences().getAVLVersion();
    }

    private File createDriver() throws Exception {
        // Only the driver resource and its temp name differ by platform; getDefaultDriver also
        // picks the matching line separator.
        if (ShellEnvironment.isWindowsSystem()) {
            return getDefaultDriver(DRIVER_FILE_WIN_PREFIX, DRIVER_FILE_WIN_SUFFIX, DRIVER_FILE_WIN);
        }
        return getDefaultDriver(DRIVER_FILE_LINUX_PREFIX, DRIVER_FILE_LINUX_SUFFIX, DRIVER_FILE_LINUX);
    }

    private File getDefaultDriver(String driverFilePrefix, String driverFileSuffix, String driverFile) throws Exception {
        // The temp file is created in getTempDir() with the given prefix and suffix, so each
        // instance gets its own driver copy.
        File cmd_driver = File.createTempFile(driverFilePrefix, driverFileSuffix, getTempDir());
        try {
            // The resource is written with DOS line separators for the Windows driver, UNIX ones
            // for the Linux driver.
            IOUtils.asciiFileFromInputStream(
                    this.getClass().getClassLoader().getResourceAsStream(driverFile),
                    cmd_driver,
                    (ShellEnvironment.isWindowsSystem() ? LineSeparator.DOS : LineSeparator.UNIX).getSeparator());
            // Executable for the owner only, while getDriver makes a custom driver executable for
            // everyone.
            cmd_driver.setExecutable(true, true);
            return cmd_driver;
        } catch (Exception ex) {
            // Any failure in copying the resource is rethrown with the temp file's path formatted
            // into the message and the cause kept.
            throw new Exception(String.format(ERR_DRIVER_FILE_CREATE, cmd_driver.getAbsolutePath()), ex);
        }
    }

    /**
     * Setup is called before the run method.
     * We use the setup method to setup the process.
     *
     * @throws Exception that causes a job failure.
     */
    public void setup() throws Exception {
        // Must run after init, because without a custom driver getDriver returns the
        // defaultAVLDriver that init created.
        driver = getDriver();

        // Both logs go into the job log directory under the names that IntegrationServer defines.
        logOut = new File(resolve(getJobBean().getJobLogDir()),
                          IntegrationServer.STDOUT_FILENAME);
        logErr = new File(resolve(getJobBean().getJobLogDir()),
                          IntegrationServer.STDERR_FILENAME);
    }



    /**
     * With the temp copy option, the project is copied only when destinationProjectDirectory is
     * not yet a readable directory; otherwise modelFile keeps the value from the earlier copy.
     * Without the option, the model is used in place.
     */
    protected void copyProjectFile() throws Exception{
        boolean isDirectoryExisting = getIfDirectoryExists(destinationProjectDirectory);
        boolean isCopyPrjInTempDir = getJobBean().isPrjInTempDir();
        if (isCopyPrjInTempDir) {
            if(!isDirectoryExisting) {
                modelFile = copyProjectInJobDir();
            }
        } else {
            modelFile = resolve(getJobBean().getModelFile());
        }
    }

    /**
     * A null directory counts as missing, which is the state before the first copy.
     */
    private boolean getIfDirectoryExists(File directory) {
        return directory != null && directory.canRead();
    }

    /**
     * Assumes the model sits two levels below its project directory: for /w/Proj/sub/m.ex the
     * whole of /w/Proj is copied into <temp>/Proj, and <temp>/Proj/sub/m.ex is returned as the new
     * model.
     */
    private File copyProjectInJobDir() throws Exception {
        File model = resolve(getJobBean().getModelFile());
        File projectDirectory = getParentFile(model, 2);
        destinationProjectDirectory
                = new File(resolve(getJobBean().getTempProjectDirectory()),
                           projectDirectory.getName());
        // The destination is created first so that copyDirectory has a target directory.
        destinationProjectDirectory.mkdirs();
        IOUtils.copyDirectory(projectDirectory, destinationProjectDirectory);
        // Only the model's parent folder name and file name are carried over, rebuilding the same
        // relative path under the copy.
        String[] dir = {model.getParentFile().getName(), model.getName()};
        return getFile(destinationProjectDirectory.getAbsolutePath(), dir);
    }

    /**
     * Walks up times levels by recursion; times 2 on /a/b/c returns /a. A path with fewer
     * ancestors reaches a null parent, and new File with a null String throws
     * NullPointerException.
     */
    private File getParentFile(File file, int times) {
        if(times == 0) {
            return file;
        }
        return getParentFile(new File(file.getParent()), --times);
    }


    /**
     * The method that start the process.
     * The process is call asynchronously and we check status untill the end of the process.
     *
     * @return exitValue of the process.
     * @throws Exception that causes a job failure.
     */
    public int start() throws Exception {
        // Must come first, because setEnv and the name helpers read modelFile.
        copyProjectFile();
        ProcessBuilder pb = new ProcessBuilder();
        // setEnv runs after setArgs and sets avlDesignID, inputFile, outputFile and logFile, which
        // modifyRunEnv and modifyDeleteDesignEnv then use. Its deleteBlockingFiles step may throw
        // and stop the job before anything is launched.
        setDir(pb);
        setArgs(pb);
        setEnv(pb);

        // isKilled is checked again between the passes, so a kill during the evaluate run skips
        // reading outputs and the deleteDesign run.
        if (!isKilled) {
            preRunProcess(pb);
        }
        if (!isKilled){
            runProcess(pb);
        }
        return nativeExit;
    }

    /**
     * Reads the outputs before the deleteDesign pass, so a missing or incomplete output file fails
     * the job with that design still in place. The same builder is reused: modifyDeleteDesignEnv
     * overwrites the command, parameters and log names, while variables such as AVL_INPUT_FILE
     * from setEnv remain set.
     */
    private void runProcess(ProcessBuilder pb) throws Exception {
        try {
            getOutputVars(new File(resolve(getJobBean().getJobDir()), getOutputEnvFileName()));
            // With the no-deletion option the outputs are still read, but no deleteDesign run is
            // started.
            if (!getJobBean().isNoDeletion()){
                modifyDeleteDesignEnv(pb);
                child = exec(pb);
                waitProcess();
            }
        } catch (Exception e) {
            // Logged here and rethrown unchanged, unlike preRunProcess, which wraps the failure in
            // a new exception.
            Logger.getLogger(AVLIntegration.class.getName()).log(Level.SEVERE, e.getMessage(),e);
            throw e;
        } finally {
            if (child != null) {
                child.destroy();
                child.cleanUp();
            }
        }
    }

    /**
     * The exit value is stored only when the run ends without an exception; any failure, including
     * a NaN input from createInputFile, is rethrown wrapped with RUN_PROCESS_ERROR_LABEL.
     */
    private void preRunProcess(ProcessBuilder pb) throws Exception {
        try {
            modifyRunEnv(pb);
            child = exec(pb);
            waitProcess();
            // Read after waitProcess, which also returns early once isKilled is set.
            nativeExit = child.getExitValue();
            System.out.println(PROCESS_EXIT_STATUS_LABEL + " " + nativeExit);
        } catch(Exception e) {
            throw new Exception(RUN_PROCESS_ERROR_LABEL, e);
        } finally {
            if (child != null) {
                child.destroy();
                child.cleanUp();
            }
        }
    }

    private void setDir(ProcessBuilder pb) {
        pb.directory(getUriHandler().resolve(getJobBean().getJobDir()));
    }

    /**
     * Staged installation check: step 0 returns the tool's version output, step 1 stores and
     * returns the version, and step 2 needs the value from step 1. Any other step number throws
     * IllegalArgumentException.
     */
    public String performTest(int step) throws Exception {
        switch(step) {
            case 0:
                return checkDVIVersion();
            case 1:
                AVLVersion = checkAVLVersion();
                return AVLVersion;
            case 2:
                // Only AVL_2013_1_VERSION_STRING leads to the config check; any other version,
                // including the no-installation sentinel, returns the
                // NO_INTROSPECTION_IF_WRONG_AVL_VERSION message.
                if (!(AVLVersion.equals(NO_AWS_VERSION_FILE_AVAILABLE)) && AVLVersion.equals(AVL_2013_1_VERSION_STRING)){
                    return checkXMLConfigFile();
                }
                return NO_INTROSPECTION_IF_WRONG_AVL_VERSION;
            default:
                throw new IllegalArgumentException("No such test");
        }
    }

    /**
     * Returns the sentinel when the installation directory is null or unreadable, or when the
     * preference maps to the no-version argument; otherwise it cuts the version out of the -e
     * argument.
     */
    protected String checkAVLVersion() throws Exception {
        File installationAVLDirectory = getNodePreferencesAvlPathDir();
        if (installationAVLDirectory == null || !installationAVLDirectory.canRead()){
            return NO_AWS_VERSION_FILE_AVAILABLE;
        } else {
            String avlVersion = extractVersionFromNodePreferences();
            if (avlVersion == null || NO_AVL_VERSION_DRIVER_ARGUMENT_STRING.equals(avlVersion)){
                return NO_AWS_VERSION_FILE_AVAILABLE;
            } else {
                // Takes the text after the last space and drops the closing quote: -e "aws 1.2"
                // gives 1.2.
                return avlVersion.substring(avlVersion.lastIndexOf(" ")+1, avlVersion.length()-1);
            }
        }
    }

    /**
     * Read on each call; the environment setters call it both for the null check and again for the
     * path.
     */
    protected File getNodePreferencesAvlPathDir() {
        return AVLNodeManager.getNodePreferences().getAVLPathDir();
    }

    /**
     * Writes the bundled test project, unpacks it, runs setupInterface on it so that configAVL.xml
     * is written next to the archive, then writes the reference config.xml there and compares the
     * two. A kill at any stage returns the CONFIG_FILE_ERROR message instead.
     */
    private String checkXMLConfigFile() throws Exception {
        File avlZIPPrj = getAVLProject();
        if (avlZIPPrj == null){
            return String.format(CHECK_ERROR , getHTMLFormattedString(LOAD_AVL_PROJECT_ERROR));
        }
        File avlPrj = unzipAVLProject(avlZIPPrj);
        ProcessBuilder pb = new ProcessBuilder();
        setArgs(pb);
        // The archive's parent directory holds both the file the tool writes and the reference
        // copy, so the comparison reads two files from the same folder.
        setEnvCheckXMLConfigFile(pb, avlZIPPrj.getParent(), avlPrj);
        pb.directory(resolve(getJobBean().getJobDir()));
        if (!isKilled) {
            child = exec(pb);
            waitProcess();
            if (child != null) {
                child.destroy();
                child.cleanUp();
                if (!isKilled) {
                    // Written after the run so that the reference copy reflects the resource as it
                    // stands on the current platform.
                    File config = getFileFromResources(avlZIPPrj.getParent(), CONFIG_FILE_NAME, CONFIG_FILE);
                    File configAVL = new File(avlZIPPrj.getParent(), CONFIG_AVL_FILE_NAME);
                    return compareConfigFiles(config, configAVL);
                } else {
                    return String.format(CHECK_ERROR , getHTMLFormattedString(CONFIG_FILE_ERROR));
                }
            } else {
                return String.format(CHECK_ERROR , getHTMLFormattedString(CONFIG_FILE_ERROR));
            }
        } else {
            return String.format(CHECK_ERROR , getHTMLFormattedString(CONFIG_FILE_ERROR));
        }
    }

    /**
     * Copies a text resource into parent/fileName using the platform's line separator, and returns
     * the written file.
     */
    private File getFileFromResources(String parent, String fileName, String path) throws IOException {
        File file = new File(parent, fileName);
        if(ShellEnvironment.isWindowsSystem()){
            IOUtils.asciiFileFromInputStream(
                    this.getClass().getClassLoader().getResourceAsStream(path),
                    file,
                    LineSeparator.DOS.getSeparator());
        } else {
            IOUtils.asciiFileFromInputStream(
                    this.getClass().getClassLoader().getResourceAsStream(path),
                    file,
                    LineSeparator.UNIX.getSeparator());
        }
        return file;
    }

    /**
     * A match returns a message, while a mismatch throws, so performTest reports a failure instead
     * of a result.
     */
    private String compareConfigFiles(File config, File configAVL) throws Exception {
        if (compareTwoFiles(config,configAVL)){
            return CONFIG_FILES_EQUAL;
        } else {
            throw new Exception(CONFIG_FILES_NOT_EQUAL);
        }
    }

    /**
     * Compares the two files as whitespace-separated tokens and returns false at the first pair
     * that differs, so line separators and indentation do not affect the result.
     */
    private boolean compareTwoFiles(File config, File configAVL) throws IOException {
        Scanner sc1 = new Scanner(config);
        Scanner sc2 = new Scanner(configAVL);
        while (sc1.hasNext() && sc2.hasNext()) {
            String str1 = sc1.next();
            String str2 = sc2.next();
            if (!str1.equals(str2)) {
                sc1.close();
                sc2.close();
                return false;
            }
        }
        sc1.close();
        sc2.close();
        return true;
    }

    /**
     * IOUtils.unzip is given the archive path, and the project is then looked up under the
     * archive's directory at <archive name without .zip>/excite/cs4_1.ex. The path is built, not
     * checked for existence.
     */
    private File unzipAVLProject(File avlZIPPrj) throws Exception {
        String directory = avlZIPPrj.getAbsolutePath();
        IOUtils.unzip(directory);
        directory = avlZIPPrj.getParent();
        String[] dir = {AVL_ZIP_NAME.substring(0,AVL_ZIP_NAME.lastIndexOf(".")), "excite", "cs4_1.ex"};
        return getFile(directory, dir);
    }

    /**
     * Joins the path segments one at a time: ("/a", {"b", "c"}) gives /a/b/c. An empty array
     * returns null.
     */
    private File getFile(String currentDirectory, String[] dir) {
        File file = null;
        for (String aDir : dir) {
            file = new File(currentDirectory, aDir);
            currentDirectory = file.getAbsolutePath();
        }
        return file;
    }

    /**
     * Sets the environment used to introspect the dummy AVL project.
     */
    private void setEnvCheckXMLConfigFile(ProcessBuilder pb, String parent, File avlPrj) throws Exception {
        // The _introspect suffix gives the check run its own design id, separate from the
        // per-design ids built in setEnv.
        avlDesignID = getJobBean().getProjectName() + "_" +
                      getJobBean().getJobName() + "_introspect";
        File introspectionDir = new File(parent);
        File configAVLFile = new File(introspectionDir, CONFIG_AVL_FILE_NAME);
        String avlCommandParams;

        // On Windows, paths are wrapped in double quotes; on other systems each space is escaped
        // with a backslash, so a path like /my dir/p.ex becomes /my\ dir/p.ex.
        if(ShellEnvironment.isWindowsSystem()) {
            avlCommandParams = version_key+" -m \"" + avlPrj.getAbsolutePath() + "\"" +
                               " -v modeFRONTIER -c \"" + configAVLFile.getAbsolutePath() + "\"";
            if (getNodePreferencesAvlPathDir() != null) {
                pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath());
            }
        } else {
            avlCommandParams = version_key+" -m " +
                               avlPrj.getAbsolutePath().replace(" ", "\\ ") +
                               " -v modeFRONTIER -c " +
                               configAVLFile.getAbsolutePath().replace(" ", "\\ ");
            System.out.println(AVLNodeManager.getNodePreferences());
            System.out.println(getNodePreferencesAvlPathDir());
            if (getNodePreferencesAvlPathDir() != null) {
                pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath().replace(" ", "\\ "));
            }
        }
        pb.environment().put("APPL_PWD", introspectionDir.getAbsolutePath());
        pb.environment().put("AVL_COMMAND", "setupInterface");
        pb.environment().put("AVL_PARAMETERS", avlCommandParams);
        pb.environment().put("AVL_MODEL_FILE", avlPrj.getAbsolutePath());
        // Drops the extension, so the name must contain a dot; cs4_1.ex gives cs4_1.
        pb.environment().put("AVL_MODEL_NAME", avlPrj.getName().substring(0, avlPrj.getName().lastIndexOf('.')));
        pb.environment().put("AVL_CONFIG_FILE", configAVLFile.getAbsolutePath());
        pb.environment().put("APPL_STDOUT", STDOUT_AVL_FILENAME);
        pb.environment().put("APPL_STDERR", STDERR_AVL_FILENAME);

        if(ShellEnvironment.isWindowsSystem()) {
            // APPL_PRIORITY takes a different value on each platform: /NORMAL on Windows and 0
            // elsewhere.
            pb.environment().put("APPL_PRIORITY", "/NORMAL");
        } else {
            pb.environment().put("APPL_PRIORITY", "0");
        }
    }

    /**
     * Tries to create the test subdirectory and falls back to the job directory when it is not
     * readable. The bundled archive is copied as binary, and any failure returns null, which
     * checkXMLConfigFile turns into the LOAD_AVL_PROJECT_ERROR message.
     */
    private File getAVLProject() throws Exception {
        File testDirectory = new File(resolve(getJobBean().getJobDir()), DIRECTORY_NAME);
        testDirectory.mkdir();
        String directory;
        if (testDirectory.canRead()){
            directory =  testDirectory.getAbsolutePath();
        } else {
            directory = resolve(getJobBean().getJobDir()).getAbsolutePath();
        }

        File prjFile = new File(directory, AVL_ZIP_NAME);

        try {
            IOUtils.binFileFromInputStream(
                    this.getClass().getClassLoader().getResourceAsStream(PRJ_FILE),
                    prjFile);
            return prjFile;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs the driver with version_key followed by --version and no AVL_COMMAND, sending its
     * output to two files in the job directory. A non-empty stdout file is returned as is when the
     * exit status is 0, and wrapped in CHECK_ERROR otherwise. An empty or missing stdout file
     * makes the stderr content the message.
     */
    private String checkDVIVersion() throws Exception {
        File checkVersionFile = new File(resolve(getJobBean().getJobDir()).getAbsolutePath(), "checkDVIVersion.log");
        File checkVersionFileErr = new File(resolve(getJobBean().getJobDir()).getAbsolutePath(), "checkDVIVersionFileErr.log");
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(resolve(getJobBean().getJobDir()));
        setArgs(pb);
        setCheckVersionEnv(pb, checkVersionFile, checkVersionFileErr);
        child = exec(pb);
        waitProcess();
        int exitStatus = child.getExitValue();
        if (checkVersionFile.canRead() && (checkVersionFile.length() != 0)) {
            String avlOutput = readFileToString(checkVersionFile);
            if (exitStatus == 0) {
                return avlOutput;
            } else {
                return String.format(CHECK_ERROR , getHTMLFormattedString(avlOutput));
            }
        } else {
            // A missing stderr file makes FileInputStream throw FileNotFoundException, which
            // propagates out of performTest.
            String avlError = readFileToString(checkVersionFileErr);
            avlError = getHTMLFormattedString(avlError);
            return String.format(CHECK_ERROR , avlError);
        }
    }

    private String getHTMLFormattedString(String notFormattedString) {
        // Angle brackets are escaped before any <br> is inserted, so the inserted tags are kept.
        // \r\n is handled before a lone \r or \n, so a Windows line break becomes a single <br>:
        // a<b\r\nc gives a&#60b<br>c.
        notFormattedString = notFormattedString.replaceAll("<", "&#60");
        notFormattedString = notFormattedString.replaceAll(">", "&#62");
        notFormattedString = notFormattedString.replaceAll("\r\n", "<br>");
        notFormattedString = notFormattedString.replaceAll("\r", "");
        notFormattedString = notFormattedString.replaceAll("\n", "<br>");
        return notFormattedString;
    }

    /**
     * Sizes the buffer from available(), reads once and decodes the bytes as UTF-8.
     */
    private String readFileToString(File readFile) throws IOException {
        FileInputStream input = new FileInputStream(readFile);
        byte[] fileData = new byte[input.available()];
        input.read(fileData);
        input.close();
        return new String(fileData, "UTF-8");
    }

    /**
     * Unlike the other runs, the log targets here are absolute paths, so the two files land in the
     * job directory that checkDVIVersion later reads.
     */
    private void setCheckVersionEnv(ProcessBuilder pb, File checkVersionFile, File checkVersionFileErr) throws Exception {
        String avlCommandParams;
        avlCommandParams = version_key + " --version";
        if(ShellEnvironment.isWindowsSystem()) {
            if (getNodePreferencesAvlPathDir() != null) {
                pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath());
            }
        }else if (getNodePreferencesAvlPathDir() != null) {
            pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath().replace(" ", "\\ "));
        }
        pb.environment().put("APPL_PWD", resolve(getJobBean().getJobDir()).getAbsolutePath());
        pb.environment().put("AVL_PARAMETERS", avlCommandParams);
        pb.environment().put("APPL_STDOUT", checkVersionFile.getAbsolutePath());
        pb.environment().put("APPL_STDERR", checkVersionFileErr.getAbsolutePath());
    }
    /**
     * Ask the status of process every 250 ms until it ends or is killed.
     *
     * @throws Exception that causes an exception during exec of the process.
     */
    private void waitProcess() throws Exception {
        // A null child counts as done, and a kill ends the wait within one 250 ms poll even while
        // the process is still running.
        while (!isProcessDone() && !isKilled) {
            Thread.sleep(250);
        }
    }

    private void waitKillProcess(final ExtProcess terminate) throws Exception {
        TimerTask killer = new TimerTask()        {

            public void run() {
                try {
                    terminate.destroy();
                    terminate.cleanUp();
                } catch (Exception ex) {
                    getIntegrationLogger().log(Level.SEVERE, ex.getMessage());
                }
            }
        };
        // A named Timer with its own thread fires the destroy task once, after the delay.
        Timer timer = new Timer("kill");
        // If the terminate run has not ended after 30000 ms (30 s), the timer thread destroys it.
        // The timer is cancelled once the run has ended, whatever the outcome.
        timer.schedule(killer, 30000);
        // Blocks the caller of kill until the terminate run ends, either by itself or after the
        // timer destroys it.
        terminate.waitFor();
        timer.cancel();
        terminate.cleanUp();
    }

    /**
     * Reports done when no child exists, so waitProcess does not loop when no run is in progress.
     */
    private boolean isProcessDone() throws Exception {
        if (child != null) {
            return child.isDone();
        } else {
            return true;
        }
    }

    /**
     * Derives the output name from the model file name: engine.ex gives engine_out.xml. A model
     * name without a dot makes substring throw.
     */
    private String getOutputEnvFileName() {
        final String modelName = modelFile.getName();
        return modelName.substring(0, modelName.lastIndexOf('.')) + "_out.xml";
    }

    /**
     * Parameters are the model and the design id only; the same ones are used by modifyKillEnv
     * with a different command.
     */
    private void modifyDeleteDesignEnv(ProcessBuilder pb) {
        String avlCommandParams = "";
        if(ShellEnvironment.isWindowsSystem()) {
            avlCommandParams = version_key+" -m \"" + this.modelFile.getPath() + "\"" +
                               " -d " + this.avlDesignID;
            if (getNodePreferencesAvlPathDir() != null) {
                pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath());
            }
        }else{
            avlCommandParams = version_key+" -m "
                               + this.modelFile.getPath().replace(" ", "\\ ") +
                               " -d " + this.avlDesignID;
            if (getNodePreferencesAvlPathDir() != null) {
                pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath().replace(" ", "\\ "));
            }
        }

        pb.environment().put("AVL_PARAMETERS", avlCommandParams);
        pb.environment().put("AVL_COMMAND", "deleteDesign");
        pb.environment().put("APPL_STDOUT", DELETE_LOGOUT_FILENAME);
        pb.environment().put("APPL_STDERR", DELETE_LOGERR_FILENAME);
    }

    /**
     * Reads the output values from the AVL output file into the output ports.
     *
     * @param outputEnvFile the XML file written by AVL
     * @throws Exception if the file is missing, empty or lacks an output value
     */
    private void getOutputVars(File outputEnvFile) throws Exception {
        // The file must be readable and its root must have at least one child. Every output port
        // is then filled from the output element of the same name, and the first port with no
        // match fails the job with its name in the message.
        final XMLElement xml = new XMLElement();

        if (!outputEnvFile.canRead()){
            throw new Exception(OUTPUT_FILE_NOT_EXIST);
        }

        final FileInputStream fis = new FileInputStream(outputEnvFile);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

        try {
            xml.parseFromReader(reader);
            if (xml.countChildren() == 0) {
                throw new IOException(CANNOT_READ_OUTPUT_FILE);
            }

            for (DataPort port : getJobBean().getOutputPorts().keySet()) {

                final NamePort namePort = (NamePort) port;

                try {
                    final Double value = getDoubleValueFromElement(xml, namePort.getName());
                    getJobBean().getOutputPorts().put(namePort, value);

                } catch (Exception e) {
                    // The underlying exception is dropped; the message names only the label and
                    // the port.
                    throw new Exception(NO_OUTPUT_VALUE_LABEL + ' ' + namePort.getName());
                }
            }
        } finally {
            // Closing the reader also closes the FileInputStream beneath it.
            reader.close();
        }
    }

    /**
     * Retrieve the value of specified variable from the XML file
     */
    private Double getDoubleValueFromElement(XMLElement xml, String varName) throws Exception {

        // The first output element with the matching name wins; any later duplicates are ignored.
        for (XMLElement child : xml.getChildrenByTagName(OUTPUT_PARAMETER_TAG)) {
            if (child.getStringAttribute(NAME_ATTR).equals(varName)) {
                // An element that has the name but no value attribute yields NaN instead of an
                // error.
                return child.getDoubleAttribute(VALUE_ATTR, Double.NaN);
            }
        }

        // This bare exception is caught by getOutputVars and reported as a missing value for the
        // port.
        throw new Exception();
    }

    /**
     * Writes the input file and sets the environment for the evaluation run.
     */
    private void modifyRunEnv(ProcessBuilder pb) throws Exception {
        // Recomputes the same paths that setEnv set; logFile, however, is only set in setEnv, so
        // setEnv must run before this method.
        inputFile = new File(resolve(getJobBean().getJobDir()), getInputXMLFileName());
        outputFile = new File(resolve(getJobBean().getJobDir()), getOutputEnvFileName());
        // An IOException (a NaN input among them) ends the run before the driver is started.
        try {
            createInputFile();
        } catch (IOException ex) {
            System.err.println(CANNOT_CREATE_INPUT_FILE + " " + ex);
            throw ex;
        }
        String avlCommandParams;

        if(ShellEnvironment.isWindowsSystem()) {
            // Passes the model, the input and output files, the design id and the log file, with
            // the same quoting and escaping rules per platform as the other setters.
            avlCommandParams = version_key+" -m \"" + this.modelFile.getPath() + "\"" +
                    " -v modeFRONTIER" +
                    " -i \"" + this.inputFile.getAbsolutePath() + "\"" +
                    " -o \"" + this.outputFile.getAbsolutePath() + "\"" +
                    " -d " + this.avlDesignID +
                    " -l \"" + this.logFile.getAbsolutePath() + "\"";
            if (getNodePreferencesAvlPathDir() != null) {
                pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath());
            }
        } else {
            avlCommandParams = version_key+" -m "
                    + this.modelFile.getPath().replace(" ", "\\ ") +
                    " -v modeFRONTIER" +
                    " -i "+ this.inputFile.getAbsolutePath().replace(" ", "\\ ") +
                    " -o "+ this.outputFile.getAbsolutePath().replace(" ", "\\ ") +
                    " -d "+ this.avlDesignID +
                    " -l " + this.logFile.getAbsolutePath().replace(" ", "\\ ");
            if (getNodePreferencesAvlPathDir() != null) {
                pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath().replace(" ", "\\ "));
            }
        }

        // The evaluate command is what preRunProcess runs; runProcess later overwrites it on the
        // same builder with deleteDesign.
        pb.environment().put("AVL_COMMAND", "evaluate");
        pb.environment().put("AVL_PARAMETERS", avlCommandParams);
        pb.environment().put("APPL_STDOUT", STDOUT_FILENAME);
        pb.environment().put("APPL_STDERR", STDERR_FILENAME);
    }

    /**
     * Same derivation as getOutputEnvFileName with an _in.xml suffix: engine.ex gives
     * engine_in.xml.
     */
    private String getInputXMLFileName() throws Exception {
        final String modelName = modelFile.getName();
        return modelName.substring(0, modelName.lastIndexOf('.')) + "_in.xml";
    }

    /**
     * Create in the job directory an XML file that contains the values that the user
     * set as value for the modeFRONTIER variables.
     *
     * @throws IOException if the file cannot be written
     */
    private void createInputFile() throws IOException {
        // One input element per input port, each carrying the port name and its value; a port x
        // set to 1.5 adds an input child with name x and value 1.5. Values are cast to Double, so
        // any other type makes the cast throw.
        final XMLElement xml = new XMLElement();
        xml.setName(VARIATION_INPUT_TAG);

        for (DataPort port : getJobBean().getInputPorts().keySet()) {

            final Double value = (Double) getJobBean().getInputPorts().get(port);
            // A NaN input ends the method before saveToFile with an IOException, which stops the run.
            if (value.isNaN()) {
                System.err.println(INPUT_VARIABLE_IS_NAN_LABEL);
                throw new IOException(INPUT_VARIABLE_IS_NAN_LABEL + " " + ((NamePort) port).getName());
            }
            final XMLElement childXML = new XMLElement();
            childXML.setName(INPUT_PARAMETER_TAG);
            childXML.setAttribute(NAME_ATTR, ((NamePort) port).getName());
            childXML.setDoubleAttribute(VALUE_ATTR, value);
            xml.addChild(childXML);
        }
        IOUtils.saveToFile(xml, inputFile);
    }

    /**
     * Adds the driver script as the command of the process.
     *
     * @param pb is the ProcessBuilder Class.
     */
    private void setArgs(ProcessBuilder pb) {
        // driver must have been set by setup(); without it the process is not built.
        if (driver == null) {
            System.err.println(NO_DRIVER_FOR_AVL);
            throw new IllegalStateException(NO_DRIVER_FOR_AVL);
        }

        // A missing driver file is only reported here; the failure surfaces later, when exec tries
        // to launch it.
        if (!driver.exists()) {
            System.err.println(NO_DRIVER_FOR_AVL + ": " + driver.getAbsolutePath());
        }

        // Appends to the builder's command list, so each builder must get setArgs exactly once;
        // every caller uses a fresh ProcessBuilder.
        pb.command().add(driver.getAbsolutePath());
    }


    /**
     * In this method we set the environment variable of the process.
     *
     * @param pb is the ProcessBuilder Class.
     * @throws Exception that causes an exception during exec of the process
     */
    private void setEnv(ProcessBuilder pb) throws Exception {
        // Design id from project, job and design: project P, job J, design 7 gives P_J_7.
        avlDesignID = getJobBean().getProjectName() + "_" +
                      getJobBean().getJobName() + "_" +
                      getJobBean().getDesignId();
        configFile = new File(resolve(getJobBean().getJobDir()), CONFIG_FILE_NAME);
        inputFile = new File(resolve(getJobBean().getJobDir()), getInputXMLFileName());
        outputFile = new File(resolve(getJobBean().getJobDir()), getOutputEnvFileName());
        logFile = new File(resolve(getJobBean().getJobDir()), LOG_FILE_NAME);
        final String modelName = modelFile.getName();

        // Runs before any variable is set and may throw, stopping start before the evaluate run.
        deleteBlockingFiles(modelFile, avlDesignID);

        pb.environment().put("AVL_MODEL_FILE", modelFile.getAbsolutePath());
        pb.environment().put("AVL_MODEL_NAME", modelName.substring(0, modelName.lastIndexOf('.')));
        try {
            // If the canonical path cannot be resolved, the method returns early, leaving
            // DESIGN_ID, PROJECT_NAME and the AVL_* file variables unset, and start goes on with
            // the run.
            pb.environment().put("APPL_PWD", resolve(getJobBean().getJobDir()).getCanonicalPath());
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return;
        }

        pb.environment().put("DESIGN_ID", getJobBean().getDesignId() + "");
        pb.environment().put("PROJECT_NAME", getJobBean().getProjectName());

        pb.environment().put("AVL_CONFIG_FILE", configFile.getAbsolutePath());
        pb.environment().put("AVL_INPUT_FILE", inputFile.getAbsolutePath());
        pb.environment().put("AVL_OUTPUT_FILE", outputFile.getAbsolutePath());
        pb.environment().put("AVL_LOG_FILE", logFile.getAbsolutePath());
        pb.environment().put("AVL_DESIGN_ID", avlDesignID);
    }


    /**
     * Works in the run directory <model dir>/<base>__dvi. If either the delete preference or the
     * temp copy option is on, it removes .job/<host>/state and the sibling
     * jms_submission_id_<design>. It then looks in db for <design>_in.xml and <design>_out.xml:
     * without either option their presence throws NO_DELETE_BLOCKING_FILES; with one of them they
     * are deleted. For model /w/m.ex and design P_J_7, the files checked are
     * /w/m__dvi/db/P_J_7_in.xml and /w/m__dvi/db/P_J_7_out.xml.
     */
    private void deleteBlockingFiles(File model, String designID) throws Exception {
        boolean isDeleteModelRunDirChecked = AVLNodeManager.getNodePreferences().getDeleteModelRunDir();
        boolean isCopyPrjInTempDir = getJobBean().isPrjInTempDir();
        String baseName = model.getName().substring(0, model.getName().lastIndexOf("."));
        File runDirPrj = new File(model.getParentFile(), baseName + "__dvi");
        if (isDeleteModelRunDirChecked || isCopyPrjInTempDir) {
            String namePC = HostInfo.localInfo().getHostName();
            String[] dir = {".job", namePC, "state"};
            File state = getFile(runDirPrj.getAbsolutePath(), dir);
            File jms_submission = new File(state.getParent(), "jms_submission_id_" + designID);
            IOUtils.deleteAll(state);
            IOUtils.deleteAll(jms_submission);
        }

        File db = getFile(runDirPrj.getAbsolutePath(), new String[]{"db"});
        if (db.canRead()) {
            String name_in = designID + "_in.xml";
            String name_out = designID + "_out.xml";
            boolean existFileXML_in = existFileInDirectory(db, name_in);
            boolean existFileXML_out = existFileInDirectory(db, name_out);
            if ((existFileXML_in) || (existFileXML_out)) {
                if (!((isDeleteModelRunDirChecked) || (isCopyPrjInTempDir))) {
                    throw new Exception(NO_DELETE_BLOCKING_FILES);
                } else {
                    if (existFileXML_in) {
                        IOUtils.deleteAll(getFile(db.getAbsolutePath(), new String[]{name_in}));
                    }
                    if (existFileXML_out) {
                        IOUtils.deleteAll(getFile(db.getAbsolutePath(), new String[]{name_out}));
                    }
                }
            }
        }
    }

    /**
     * Existence is tested with canRead, so an unreadable file counts as absent.
     */
    private boolean existFileInDirectory(File db, String fileName) {
        File file = new File(db.getAbsolutePath(), fileName);
        return file.canRead();
    }


    /**
     * A custom driver takes precedence and is made executable for all users, not only the owner;
     * without one, the temp driver from init is used.
     */
    private File getDriver() throws Exception {
        final File driverFile = resolve(getJobBean().getCustomDriver());
        if (driverFile != null) {
            driverFile.setExecutable(true, false);
            return driverFile;
        }
        return defaultAVLDriver;
    }

    /**
     * In case of manual kill or timeout kill there is a call to kill method
     * Setting the flag true and calling an avlDriver script.
     *
     * @throws Exception that cause that process is not killed.
     */
    public void kill() throws Exception {
        // Without an introspection signature the job is an evaluation: the flag is set, a
        // terminate run is started through the driver, the current child is destroyed, and the
        // call then waits on the terminate run. With a signature, only the current child is
        // destroyed and isKilled stays false.
        if (getJobBean().getIntrospectionSignature() == null){
            // Set before anything else so that every polling loop and every isKilled check stops
            // at its next test.
            isKilled = true;
            ExtProcess terminate;
            try {
                System.err.println(KILL_PROCESS_LABEL);
                ProcessBuilder pb = new ProcessBuilder();
                setDir(pb);
                setArgs(pb);
                // modifyKillEnv reads modelFile and avlDesignID from an earlier start; if kill
                // comes before them, getPath on a null modelFile throws, and the exception is
                // logged and kill returns without waiting.
                modifyKillEnv(pb);
                terminate = exec(pb);
            } catch (Exception e) {
                getIntegrationLogger().log(Level.SEVERE, e.getMessage());
                System.err.println(KILL_PROCESS_ERROR_LABEL + ": " + e.getMessage());
                return;
            } finally {
                if (child != null) {
                    child.destroy();
                    child.cleanUp();
                }
            }
            // The run is destroyed above at once; the terminate run is awaited after it.
            waitKillProcess(terminate);
        } else if(child != null){
            child.destroy();
            child.cleanUp();
        }
    }

    /**
     * Only the temp driver from init is deleted; a custom driver is left in place.
     */
    private void cleanUpFiles() {
         if(defaultAVLDriver != null){
            defaultAVLDriver.delete();
        }
    }

    /**
     * On Windows the three flags occupy distinct bits, so their sum is 0x09000200, the same as
     * OR-ing them. A launch result of 0 means the process could not be placed in the process job,
     * and only a warning is printed. On other systems a NativeProcess writes to PrintWriters
     * opened on logOut and logErr, so setup must have run.
     */
    private ExtProcess exec(ProcessBuilder pb) throws Exception {
        ExtProcess process;
        if (ShellEnvironment.isWindowsSystem()) {
            // CREATE_BREAKAWAY_FROM_JOB 0x01000000
            // CREATE_NO_WINDOW 0x08000000
            // CREATE_NEW_PROCESS_GROUP 0x00000200

            int flags = 0x01000000 + 0x08000000 + 0x00000200;
            process =
                    new Win32Process(pb, logOut, logErr, flags, true);
            int result = ((Win32Process) process).launch();
            if (result == 0) {
                System.err.println("The cmd process isn't started in the process JOB: " +
                                   "timeout and kill may not function properly.");
            }
        } else {
            process =
                    new NativeProcess(pb, new PrintWriter(logOut), new PrintWriter(logErr));
        }
        return process;
    }


    /**
     * In order to kill the process when a timeout or a kill is generated
     * we call the avl driver with the terminate command
     *
     * @param pb the process builder to configure
     */
    private void modifyKillEnv(ProcessBuilder pb) {
        // Same parameters as the deleteDesign run; only AVL_COMMAND and the log names differ.
        String avlCommandParams;
        if(ShellEnvironment.isWindowsSystem()) {
            avlCommandParams = version_key+" -m \"" + this.modelFile.getPath() + "\"" +
                               " -d " + this.avlDesignID;
            if (getNodePreferencesAvlPathDir() != null) {
                pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath());
            }
        } else {
            avlCommandParams = version_key+" -m "
                               + this.modelFile.getPath().replace(" ", "\\ ") +
                              " -d " + this.avlDesignID;
            if (getNodePreferencesAvlPathDir() != null) {
                pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath().replace(" ", "\\ "));
            }
        }

        pb.environment().put("AVL_PARAMETERS", avlCommandParams);
        pb.environment().put("AVL_COMMAND", "terminate");
        pb.environment().put("APPL_STDOUT", KILL_LOGOUT_FILENAME);
        pb.environment().put("APPL_STDERR", KILL_LOGERR_FILENAME);
    }

    /**
     * in this method we destroy the process and delete the driver file.
     *
     * @throws Exception that causes that the process is not well disposed.
     */
    public void dispose() throws Exception {
        // Destroys whatever run is still current, then deletes the temp driver.
        if (child != null) {
            child.destroy();
            child.cleanUp();
        }
        cleanUpFiles();
    }

    public boolean isAlive() {
        return true;
    }

    /**
     * Copies or resolves the project, runs setupInterface so that config.xml is written in the job
     * directory, and converts it into the introspection file. Returns 0 on success and -1 whenever
     * isKilled is set at any of the checks.
     */
    @SuppressWarnings("ConstantConditions")
    public int introspect() throws Exception {
        copyProjectFile();
        ProcessBuilder pb = new ProcessBuilder();
        setArgs(pb);
        setEnvIntrospect(pb);
        pb.directory(resolve(getJobBean().getJobDir()));
        if (!isKilled) {
            child = exec(pb);
            waitProcess();

            if (child != null){
                child.destroy();
                child.cleanUp();
                if (!isKilled){
                    createXMLIntrospectionFile();
                    if (isKilled){
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Picks the input and output parameter elements out of config.xml, keeps those with numeric
     * values, and writes an INTROSPECTION document with INPUT_INTRO and OUTPUT_INTRO children to
     * the job's introspection file.
     */
    private void createXMLIntrospectionFile() throws Exception {
        Document configDocument = XMLUtils.read(configFile);
        String[] inputPath = {MODEL_PARAMETERS_TAG, INPUT_PARAMETERS_TAG, PARAMETER_TAG};
        List<Element> inputParametersTemp =
                XMLUtils.getChildElementsByTagPath(configDocument.getDocumentElement(),
                                                   inputPath);
        List<Element> inputParameters = addValidParameterToXMLIntrospectionFile(inputParametersTemp);

        String[] outputPath = {MODEL_PARAMETERS_TAG, OUTPUT_PARAMETERS_TAG, PARAMETER_TAG};
        List<Element> outputParametersTemp =
                XMLUtils.getChildElementsByTagPath(configDocument.getDocumentElement(),
                                                   outputPath);
        List<Element> outputParameters = addValidParameterToXMLIntrospectionFile(outputParametersTemp);
        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = documentBuilder.newDocument();
        Element mainElement = document.createElement("INTROSPECTION");
        mainElement.setAttribute("name", modelFile.getName());
        // The job's introspection signature is copied into the root element of the document.
        mainElement.setAttribute("signature", getJobBean().getIntrospectionSignature());
        document.appendChild(mainElement);
        Element inputIntro = document.createElement("INPUT_INTRO");
        inputIntro.setAttribute("name", modelFile.getName());
        inputIntro.setAttribute("icon", INPUT_INTRO_KEY);
        Element outputIntro = document.createElement("OUTPUT_INTRO");
        outputIntro.setAttribute("name", modelFile.getName());
        outputIntro.setAttribute("icon", OUTPUT_INTRO_KEY);
        mainElement.appendChild(inputIntro);
        mainElement.appendChild(outputIntro);
        fillParameter(inputParameters, inputIntro, true);
        fillParameter(outputParameters, outputIntro, false);

        XMLUtils.write(document, resolve(getJobBean().getIntrospectionFile()));
    }

    /**
     * Keeps only parameters whose value attribute Double.valueOf can parse: 2.5 is kept, while an
     * attribute that is absent or not a number drops the parameter.
     */
    private List<Element> addValidParameterToXMLIntrospectionFile(List<Element> parametersTemp) {
        List<Element> parameters = new ArrayList<Element>();
        for (Element parameter : parametersTemp) {
            Double value = null;
            String parValue = parameter.getAttribute(VALUE_ATTR);
            try {
                value = Double.valueOf(parValue);
                parameters.add(parameter);
            } catch(NumberFormatException e) {
                continue;
            }
        }
        return parameters;
    }

    private void fillParameter(List<Element> parameters, Element parent, boolean isInputParameter) {
        for (Element oldParameter : parameters) {
            // importNode with deep set to false copies the element and its attributes into the new
            // document but none of its children.
            Element parameter = (Element) parent.getOwnerDocument().importNode(oldParameter, false);
            parameter.setAttribute("datatype", "scalar");
            if (isInputParameter) {
                parameter.setAttribute("icon", ATTRIBUTE_KEY);
            } else {
                parameter.setAttribute("icon", RESULT_KEY);
            }
            if (parameter.getAttribute(VALUE_ATTR) != null) {
                // The value is repeated as the text of a VALUE child with dimensions 1, next to
                // the value attribute copied with the element.
                Element valueEl = parent.getOwnerDocument().createElement("VALUE");
                valueEl.setAttribute("dimensions", "1");
                valueEl.setTextContent(parameter.getAttribute(VALUE_ATTR));
                parameter.appendChild(valueEl);
            }
            parent.appendChild(parameter);
        }
    }

    /**
     * Sets the environment used to introspect the model file.
     */
    private void setEnvIntrospect(ProcessBuilder pb) throws Exception {
        // Unlike setEnvCheckXMLConfigFile, this targets the job's own model and writes config.xml
        // into the job directory, where createXMLIntrospectionFile reads it; the logs use the
        // job's STDOUT_FILENAME and STDERR_FILENAME.
        avlDesignID = getJobBean().getProjectName() + "_" +
                      getJobBean().getJobName() + "_introspect";
        File introspectionDir = resolve(getJobBean().getJobDir());
        configFile = new File(introspectionDir, CONFIG_FILE_NAME);

        String avlCommandParams;

        if(ShellEnvironment.isWindowsSystem()) {
            avlCommandParams = version_key+" -m \"" + modelFile.getAbsolutePath() + "\"" +
                               " -v modeFRONTIER -c \"" + configFile.getAbsolutePath() + "\"";
            if (getNodePreferencesAvlPathDir() != null) {
                pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath());
            }
        } else {
            avlCommandParams = version_key+" -m " + modelFile.getAbsolutePath().replace(" ", "\\ ") +
                    " -v modeFRONTIER -c " + configFile.getAbsolutePath().replace(" ", "\\ ");
            System.out.println(AVLNodeManager.getNodePreferences());
            System.out.println(getNodePreferencesAvlPathDir());
            if (getNodePreferencesAvlPathDir() != null) {
                pb.environment().put("AVLAST_PATH", getNodePreferencesAvlPathDir().getAbsolutePath().replace(" ", "\\ "));
            }
        }
        pb.environment().put("APPL_PWD", introspectionDir.getAbsolutePath());
        pb.environment().put("AVL_COMMAND", "setupInterface");
        pb.environment().put("AVL_PARAMETERS", avlCommandParams);
        pb.environment().put("AVL_MODEL_FILE", modelFile.getAbsolutePath());
        // The model name must contain a dot, since the extension is cut at the last one.
        pb.environment().put("AVL_MODEL_NAME", modelFile.getName().substring(0, modelFile.getName().lastIndexOf('.')));
        pb.environment().put("AVL_CONFIG_FILE", configFile.getAbsolutePath());
        pb.environment().put("APPL_STDOUT", STDOUT_FILENAME);
        pb.environment().put("APPL_STDERR", STDERR_FILENAME);
         if(ShellEnvironment.isWindowsSystem()) {
            pb.environment().put("APPL_PRIORITY", "/NORMAL");
         } else {
            pb.environment().put("APPL_PRIORITY", "0");
         }
    }
}
