/*
 * Runs a modelling job that copies a model folder into a job directory, fills input values into
 * text files and patched scripts, and runs external tools, either as local processes or through
 * ExaSshManager, then reads numeric results back from CSV files into the output ports. setup
 * resolves the folders and extracts driver and support scripts from class loader resources into
 * jobDir. start then runs the delta stage, then the case stage, then flow and insight, each gated
 * by job bean flags. Fields filled in setup are shared by every later step, so setup must run
 * before start. extProcess keeps the latest local process so that dispose and kill can reach it.
 */
package it.velrotix.integration.exa.remote;

import it.velrotix.integration.exa.ExaUtils;
import it.velrotix.integration.exa.job.ExaJobBean;
import it.velrotix.integration.exa.props.ExaPort;
import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.integration.utils.processbuilder.DefaultProcessBuilderFactory;
import it.velrotix.integration.utils.processbuilder.IProcessBuilder;
import it.velrotix.integration.utils.processbuilder.ProcessBuilderFactory;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.textfile.replacerule.processor.InputTemplateProcessor;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.ExportConstants;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Integration job bound to ExaJobBean. init, setup, start, introspect, dispose, isAlive and kill
 * override IntegrationJob hooks, and getJobBean and getUriHandler come from that base class.
 */
public class ExaIntegration extends IntegrationJob<ExaJobBean> {

    // Error messages
    private static final String INPUT_VARIABLE_IS_NAN_ERROR = ExaNodeManager
            .getString("exa.error.job.input.is.nan");

    /**
     * All message and label texts are looked up by key from ExaNodeManager once, when the class is
     * initialised, so they follow its resource bundle rather than literals in this file.
     */
    private static final String DIRECTORY_DOES_NOT_EXIST_ERROR = ExaNodeManager
            .getString("exa.error.directory.not.exist");

    private static final String CHANGE_ACCESS_PERMISSIONS_ERROR = ExaNodeManager
            .getString("exa.error.change.permissions");

    private static final String PROCESSING_TEMPLATE_ERROR = ExaNodeManager
            .getString("exa.error.template.processing");

    private static final String NO_INPUT_VALUE_ERROR = ExaNodeManager
            .getString("exa.error.no.input.value");

    private static final String REMOVE_ERROR = ExaNodeManager
            .getString("exa.error.cannot.remove");

    // END: Error messages

    // Error and information messages
    private static final String FILE_EXISTS_ERROR = ExaNodeManager
            .getString("exa.error.file.exist");

    private static final String DELETE_CSV_FILE_ERROR = ExaNodeManager
            .getString("exa.error.delete.csv.file");

    private static final String EXTRACT_OUTPUTS_FROM_FILE_ERROR = ExaNodeManager
            .getString("exa.error.extract.output.values");

    private static final String CDI_FILE_NOT_FOUND_ERROR = ExaNodeManager
            .getString("exa.error.cdi.file.not.found");

    private static final String RUNNING_PROCESS_ERROR = ExaNodeManager
            .getString("exa.error.running.process");

    private static final String INPUT_FILES_NOT_FOUND_ERROR = ExaNodeManager
            .getString("exa.error.input.files.not.found");

    private static final String COPIED_CDI_FILE_MESSAGE = ExaNodeManager
            .getString("exa.message.copied.cdi.file");

    private static final String USING_CDI_FILE_MESSAGE = ExaNodeManager
            .getString("exa.message.using.cdi.file.model");
    // END: Error and information messages

    // Exa result variables
    private static final String DELTA_RESULT_STDOUT = ExaNodeManager
            .getString("exa.stdout.result.delta");

    private static final String DELTA_RESULT_STDERR = ExaNodeManager
            .getString("exa.stderr.result.delta");

    private static final String DELTA_RESULT_LOGOUT = ExaNodeManager
            .getString("exa.logout.result.delta");

    private static final String DELTA_RESULT_LOGERR = ExaNodeManager
            .getString("exa.logerr.result.delta");

    private static final String CASE_RESULT_STDOUT = ExaNodeManager
            .getString("exa.stdout.result.case");

    private static final String CASE_RESULT_STDERR = ExaNodeManager
            .getString("exa.stderr.result.case");

    private static final String CASE_RESULT_LOGOUT = ExaNodeManager
            .getString("exa.logout.result.case");

    private static final String CASE_RESULT_LOGERR = ExaNodeManager
            .getString("exa.logerr.result.case");

    private static final String FLOW_RESULT_LOGOUT = ExaNodeManager
            .getString("exa.logout.result.flow");

    private static final String FLOW_RESULT_LOGERR = ExaNodeManager
            .getString("exa.logerr.result.flow");

    private static final String INSIGHT_RESULT_LOGOUT = ExaNodeManager
            .getString("exa.logout.result.insight");

    private static final String INSIGHT_RESULT_LOGERR = ExaNodeManager
            .getString("exa.logerr.result.insight");
    // END: Exa result variables

    // Exa tool variables
    private static final String POWERDELTA_NAME = ExaNodeManager
            .getString("exa.label.tool.powerdelta");

    private static final String POWERCASE_NAME = ExaNodeManager
            .getString("exa.label.tool.powercase");

    private static final String POWERFLOW_NAME = ExaNodeManager
            .getString("exa.label.tool.powerflow");

    private static final String POWERINSIGHT_NAME = ExaNodeManager
            .getString("exa.label.tool.powerinsight");

    /**
     * Target name in jobDir for the delta Python resource. setup writes it and
     * updateDeltaPythonFile rewrites it in place before the run.
     */
    private static final String POWERDELTA_PY = "mf_powerdeltaw_AJS_10082013.py";

    private static final String POWERCASE_PY = "mf_powercasew_AJS_04112014.py";

    /**
     * Text file that setInputVariables rewrites with one name=value line per matching delta input
     * port.
     */
    private static final String POWERDELTA_INPUTS = "DELTA_ScaleFactors.txt";

    private static final String POWERCASE_INPUTS = "CalcPageVars.txt";
    // END: Exa tool variables

    // Exa support scripts
    private static final String POWERDELTA_1_SAVE_STUDY_FRAME = "powerdelta-1_Save_Study_Frame.py";

    /**
     * Support scripts are only written into jobDir by setup under these names. Beyond that, this
     * class refers to them by name only.
     */
    private static final String POWERDELTA_2_RUN_NUMBER_SCRIPT = "powerdelta-2_Run_Number_Script.py";

    private static final String POWERDELTA_3_IMPORT_NASTRAN = "powerdelta-3_Import_NASTRAN.py";

    private static final String POWERDELTA_UPDATE_MORPHING_GEOMETRY = "powerdelta_update_morphing_geometry.py";

    private static final String COMMON_LAST_LINE = "last_line.py";

    private static final String COMMON_ORM_SUPPORT = "orm_support.py";

    private static final String COMMON_KILL_LBOX = "kill_lbox.py";

    private static final String COMMON_COPY_TOOL = "copy_tool.py";

    private static final String POWERCASE_GET_EQUATIONS = "powercase-get_equations.py";

    private static final String POWERCASE_RELOAD = "powercase-reload.py";
    // END: Exa support scripts

    // Exa control variables
    private static final String EXA_LOG_POWERAPP_STATUS = "powerapp_status.txt";

    /**
     * Status files are read from jobDir after each delta or case run. Both stages use the same two
     * names, so the case check reads whatever is in the file after the case run.
     */
    private static final String EXA_LOG_SCRIPT_STATUS = "script_status.txt";

    /**
     * Looked for both directly in jobDir and under the case output subfolder by
     * copyCDIFileInJobDir.
     */
    private static final String CDIFILE_CDI_FILE = "cdifile.cdi";

    // END: Exa control variables

    // Py variables
    private static final String PY_DELTA_TOLERANCE_KEY = "self.orm_tolerance_criterion =";

    /**
     * Keys are matched as prefixes of a trimmed script line, and the rest of the line is replaced.
     * The trailing r makes the quoted value a Python raw string, so backslashes in Windows paths
     * are kept literally.
     */
    private static final String PY_POWERDELTA_PATH_KEY = "self.powerdelta_path = r";

    private static final String PY_ORM_RUN_NUMBER_KEY = "self.orm_run_number = r";

    private static final String PY_POWERCASE_PATH_KEY = "self.powercase_path = r";
    // END: Py variables

    // Status variables
    private static final String SCRIPT_STATUS_ERROR_KEY = "error";

    /**
     * Compared against a whole line of the status file, so a line such as "1 " with trailing text
     * does not count as an error.
     */
    private static final String POWERAPP_STATUS_ERROR_KEY = "1";
    // END: Status variables

    // Files extensions
    private static final String CSV_FILE_EXTENSION = '.'
            + ExportConstants.CSV_FORMAT.getExtension();

    /**
     * Extensions include the leading dot. getFileNamesByExtension matches them with endsWith, and
     * areAllNecessaryFilesInFolder compares them against the last dot-separated part of each name,
     * case-sensitively.
     */
    private static final String CDI_FILE_EXT = ".cdi";

    private static final String PINS_FILE_EXT = ".pins";

    private static final String PIXL_FILE_EXT = ".pixl";

    private static final String FNC_FILE_EXT = ".fnc";

    private static final String SNC_FILE_EXT = ".snc";

    private static final String CSNC_FILE_EXT = ".csnc";

    private static final String LOG_FILE_EXT = ".log";
    // END: Files extension

    private static final String POWERCASE_OUTPUT_FOLDER = "/new";

    /**
     * Surrounds the values inserted after the raw-string prefixes in the patched Python lines.
     */
    private static final String APOSTROPHE = "'";

    /**
     * Always a Unix newline, whatever the platform, for both the inputs text file and the
     * rewritten Python scripts.
     */
    private static final String LINE_SEPARATOR = "\n";

    /**
     * Copied wholesale into jobDir at the start of start, and handed unchanged to ExaIntrospector
     * in introspect.
     */
    private File modelFolder;

    private File jobDir;

    private File userDataDir;

    private File jobLogDir;

    /**
     * Set in setup by createDriver. executeDeltaProcess uses its canonical path as the only
     * command word.
     */
    private File delta_driverFile;

    private File case_driverFile;

    private File mf_powercasew_AJS;

    private File mf_powerdeltaw_AJS;

    /**
     * Overwritten by every execProcess call, so dispose and kill only reach the most recently
     * started local process.
     */
    private ExtProcess extProcess;

    /**
     * Snapshot taken at the end of setup. Values are cast to Double and keys to ExaPort in
     * setInputVariables.
     */
    private HashMap<DataPort, Object> inputPorts;

    /**
     * Stays null until processRulesOnFlowScript sets it. runFlowLocally and executeFlowProcess
     * therefore depend on setFlowInputVariables having run first.
     */
    private File flowDriverFile;

    private File insightDriverFile;

    /**
     * Created in start only when SSH options are present, and then shared by whichever of the
     * three SSH run methods is used.
     */
    private ExaSshManager sshManager;

    private static final Logger LOGGER = Logger.getLogger(ExaIntegration.class.getName());

    /**
     * Does nothing. All preparation happens in setup, so fields are still null if start is reached
     * without setup.
     */
    @Override
    public void init() throws Exception {

    }

    /**
     * Resolves the four job folders through the URI handler, then extracts the two drivers, the
     * two main Python scripts and the support scripts into jobDir. Because everything is written
     * into jobDir, that folder must resolve to an existing directory before the resources are
     * copied.
     */
    @Override
    public void setup() throws Exception {
        modelFolder = getUriHandler().resolve(getJobBean().getModel());
        jobDir = getUriHandler().resolve(getJobBean().getJobDir());
        userDataDir = getUriHandler().resolve(getJobBean().getUserDataDir());
        jobLogDir = getUriHandler().resolve(getJobBean().getJobLogDir());

        // Taking driver from resources and copy it to jobDir
        String deltaDriver_prename = "deltadriver.bat";
        // Windows batch drivers are the default. The Unix branch below swaps both the file names
        // and the resource labels.
        String deltaDriver_label = ExaNode.DRIVER_DELTA_WIN_LABEL;
        String caseDriver_prename = "casedriver.bat";
        String caseDriver_label = ExaNode.DRIVER_CASE_WIN_LABEL;

        if (ShellEnvironment.isUnixSystem()) {
            deltaDriver_prename = "deltadriver.sh";
            deltaDriver_label = ExaNode.DRIVER_DELTA_UNIX_LABEL;
            caseDriver_prename = "casedriver.sh";
            caseDriver_label = ExaNode.DRIVER_CASE_UNIX_LABEL;
        }
        // Both drivers are written and made executable here even when the delta or case stage is
        // disabled.
        delta_driverFile = createDriver(deltaDriver_prename, deltaDriver_label);
        case_driverFile = createDriver(caseDriver_prename, caseDriver_label);
        // The main Python scripts are kept as fields because the update and execute steps later
        // need their paths. The support scripts are only written.
        mf_powerdeltaw_AJS = getSupportFile(POWERDELTA_PY,
                ExaNode.MF_POWERDELTA_AJS_10082013);
        mf_powercasew_AJS = getSupportFile(POWERCASE_PY,
                ExaNode.MF_POWERCASE_AJS_04112014);

        createSupportFile(POWERCASE_GET_EQUATIONS,
                ExaNode.POWERCASE_GET_EQUATIONS);
        createSupportFile(POWERCASE_RELOAD, ExaNode.POWERCASE_RELOAD);
        createSupportFile(POWERDELTA_1_SAVE_STUDY_FRAME,
                ExaNode.POWERDELTA_1_SAVE_STUDY_FRAME);
        createSupportFile(POWERDELTA_2_RUN_NUMBER_SCRIPT,
                ExaNode.POWERDELTA_2_RUN_NUMBER_SCRIPT);
        createSupportFile(POWERDELTA_3_IMPORT_NASTRAN,
                ExaNode.POWERDELTA_3_IMPORT_NASTRAN);
        createSupportFile(POWERDELTA_UPDATE_MORPHING_GEOMETRY,
                ExaNode.POWERDELTA_UPDATE_MORPHING_GEOMETRY);
        createSupportFile(COMMON_COPY_TOOL, ExaNode.COMMON_COPY_TOOL);
        createSupportFile(COMMON_KILL_LBOX, ExaNode.COMMON_KILL_LBOX);
        createSupportFile(COMMON_LAST_LINE, ExaNode.COMMON_LAST_LINE);
        createSupportFile(COMMON_ORM_SUPPORT, ExaNode.COMMON_ORM_SUPPORT);

        // Read once here. start and setInputVariables use this map, so later changes to the bean's
        // ports are not picked up.
        inputPorts = getJobBean().getInputPorts();

    }

    /**
     * Copies a class loader resource into jobDir under driverFileName and marks it
     * owner-executable. An IOException, including one raised for a failed permission change, is
     * only logged, and the File object is returned either way.
     */
    private File createDriver(final String driverFileName,
            final String inputFilePath) {
        File driverFile = null;
        try {
            driverFile = new File(jobDir, driverFileName);
            IOUtils.binFileFromInputStream(
                    ExaNodeManager.CLASS_LOADER
                            .getResourceAsStream(inputFilePath), driverFile);

            // Passing true, true sets the execute bit for the owner only. A false result is turned
            // into an IOException so that it reaches the log.
            final boolean result = driverFile.setExecutable(true, true);
            if (!result) {
                throw new IOException(CHANGE_ACCESS_PERMISSIONS_ERROR + ": "
                        + driverFile.getAbsolutePath());
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return driverFile;
    }

    /**
     * Same resource copy as createSupportFile, but it returns the target File so that callers can
     * keep its path. On IOException it logs and still returns the File.
     */
    private File getSupportFile(final String name, final String src) {
        File supportFile = null;
        try {
            supportFile = new File(jobDir, name);
            IOUtils.binFileFromInputStream(
                    ExaNodeManager.CLASS_LOADER.getResourceAsStream(src),
                    supportFile);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return supportFile;
    }

    /**
     * Copies a class loader resource into jobDir under the given name. Errors are logged and not
     * rethrown, so setup carries on.
     */
    private void createSupportFile(final String name, final String src) {
        try {
            File supportFile = new File(jobDir, name);
            IOUtils.binFileFromInputStream(
                    ExaNodeManager.CLASS_LOADER.getResourceAsStream(src),
                    supportFile);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

    }

    /**
     * Runs the enabled stages in a fixed order: delta, then case, then flow and insight, with
     * delta and case feeding files into the later stages. Each stage first prepares its inputs,
     * then runs and checks its logs. Exceptions from any stage stop the rest. The returned status
     * only comes from SSH runs.
     */
    @Override
    protected int start() throws Exception {

        // COPING AND RUNNING EXA DRIVERS AND ASSOCIATED INPUTS
        int exitStatus = 0;
        // Copy model in job directory
        IOUtils.copyDirectory(modelFolder, jobDir);
        // Remove CSV files (if any)
        deleteCSVFilesInJobDir();

        // Check installation folders
        if (getJobBean().isDeltaEnabled() && getJobBean().isCaseEnabled()) {
            // When both delta and case are enabled, both install folders are checked before
            // anything runs. A missing case tool therefore fails the job before a long delta run
            // instead of after it.
            if (ExaUtils.getPowerDelta() == null) {
                handleLackOfToolDirectory(POWERDELTA_NAME);
            }
            if (ExaUtils.getPowerCase() == null) {
                handleLackOfToolDirectory(POWERCASE_NAME);
            }
        }

        // RUN POWER DELTA
        if (getJobBean().isDeltaEnabled()) {

            // The delta-only case. It is also a repeat check when both tools are enabled;
            // handleLackOfToolDirectory always throws.
            if (ExaUtils.getPowerDelta() == null) {
                handleLackOfToolDirectory(POWERDELTA_NAME);
            }

            // Set input variables in .txt file
            setInputVariables(POWERDELTA_NAME, POWERDELTA_INPUTS);

            // Preparing Delta
            updateDeltaPythonFile();
            // The process is awaited first, then both status files are read. Only
            // checkScriptStatusLog can throw, so an error flag in the powerapp status file only
            // prints a message.
            executeDeltaProcess();
            checkPowerAppStatusLog(POWERDELTA_NAME);
            checkScriptStatusLog(POWERDELTA_NAME);
        }

        // RUN POWER CASE
        if (getJobBean().isCaseEnabled()) {

            if (ExaUtils.getPowerCase() == null) {
                handleLackOfToolDirectory(POWERCASE_NAME);
            }

            // Set input variables in .txt file
            setInputVariables(POWERCASE_NAME, POWERCASE_INPUTS);

            // Preparing Case
            updateCasePythonFile();
            // Same order as the delta stage. The case run may write cdifile.cdi into the case
            // output subfolder, which copyCDIFileInJobDir later picks up.
            executeCaseProcess();
            checkPowerAppStatusLog(POWERCASE_NAME);
            checkScriptStatusLog(POWERCASE_NAME);
        }

        // RUN FLOW AND INSIGHT VIA SSH
        if (isSshEnabled()) {
            // Creating the manager opens nothing yet. Each run method calls initConnection and
            // cleanUp itself.
            sshManager = new ExaSshManager(getJobBean(), jobDir, jobLogDir);
        }

        // With both stages on SSH, a single connection runs flow and then insight. Insight then
        // sees the flow results on the remote side, so only .cdi and .pins are required locally.
        if (bothFlowAndInsightAreEnabledViaSsh()) {
            copyCDIFileInJobDir();

            setFlowInputVariables();
            setInsightInputVariables();

            // Only the presence of some file with each extension is checked, not specific names.
            String[] necessaryFiles = { CDI_FILE_EXT, PINS_FILE_EXT };

            if (!areAllNecessaryFilesInFolder(jobDir, necessaryFiles)) {
                throw new Exception(INPUT_FILES_NOT_FOUND_ERROR + " "
                        + POWERFLOW_NAME + "/" + POWERINSIGHT_NAME);
            }

            // The returned exit status overrides the default 0 only on SSH paths.
            exitStatus = runFlowAndInsightViaSsh();

            // Fills output ports from the CSV files that the SSH run has fetched back into jobDir.
            getOutputVariables();
        } else {
            // RUN FLOW
            if (getJobBean().isFlowEnabled()) {
                // copy cdi file in job dir
                copyCDIFileInJobDir();
                // must be done after CDIFileInJobDir
                setFlowInputVariables();

                // Flow alone only needs a .cdi file. copyCDIFileInJobDir merely prints when none
                // was found, so this check is what actually stops the job.
                String[] necessaryFiles = { CDI_FILE_EXT };

                if (!areAllNecessaryFilesInFolder(jobDir, necessaryFiles)) {
                    throw new Exception(INPUT_FILES_NOT_FOUND_ERROR + " "
                            + POWERFLOW_NAME);
                }

                // The local branch returns no status, so exitStatus stays 0 for local flow runs.
                if (isSshEnabled()) {
                    exitStatus = runFlowViaSsh();
                } else {
                    runFlowLocally();
                }

            }

            // RUN INSIGHT
            if (getJobBean().isInsightEnabled()) {
                // Insight alone does not copy the CDI file. It relies on jobDir already holding
                // .cdi, .pins, .fnc, .snc and .csnc files, for example from the model copy or from
                // runFlowViaSsh, which fetches those extensions back.
                setInsightInputVariables();

                String[] necessaryFiles = { CDI_FILE_EXT, PINS_FILE_EXT,
                        FNC_FILE_EXT, SNC_FILE_EXT, CSNC_FILE_EXT };

                if (!areAllNecessaryFilesInFolder(jobDir, necessaryFiles)) {
                    throw new Exception(INPUT_FILES_NOT_FOUND_ERROR + " "
                            + POWERINSIGHT_NAME);
                }

                if (isSshEnabled()) {
                    exitStatus = runInsightViaSsh();
                } else {
                    runInsightLocally();
                }

                // Outputs are read only after insight in this branch. A flow-only job returns
                // without touching the output ports.
                getOutputVariables();
            }
        }

        // Returns 0 for local and delta or case runs. A failure there surfaces as an exception
        // rather than a status.
        return exitStatus;
    }

    /**
     * The SSH check is whether the flow SSH options are non-null. The same flag also decides
     * whether insight runs over SSH.
     */
    private boolean bothFlowAndInsightAreEnabledViaSsh() {
        return getJobBean().isFlowEnabled()
                && getJobBean().isInsightEnabled()
                && isSshEnabled();
    }

    /**
     * flowDriverFile is the template output written by processRulesOnFlowScript, so
     * setFlowInputVariables must have run before this method. The permission call keeps the
     * owner-only execute bit.
     */
    private void runFlowLocally() throws Exception {
        boolean result = flowDriverFile.setExecutable(true, true);
        if (!result) {
            throw new IOException(CHANGE_ACCESS_PERMISSIONS_ERROR + ": "
                    + flowDriverFile.getAbsolutePath());
        }

        executeFlowProcess();
        // Echoes the flow stdout log line by line, then reports non-empty lines of the error log.
        printLogOutOnJvmOut(POWERFLOW_NAME);
        printLogErrOnJvmErr(POWERFLOW_NAME);
    }

    private void runInsightLocally() throws Exception {
        boolean result = insightDriverFile.setExecutable(true, true);
        if (!result) {
            throw new IOException(CHANGE_ACCESS_PERMISSIONS_ERROR + ": "
                    + insightDriverFile.getAbsolutePath());
        }

        executeInsightProcess();
        printLogOutOnJvmOut(POWERINSIGHT_NAME);
        printLogErrOnJvmErr(POWERINSIGHT_NAME);
    }

    /**
     * Runs flow and then insight in one SSH session. It uploads the driver, the flow script and
     * the .cdi, .pins and .pixl inputs, executes, then uploads the insight script and executes
     * again. Finally it fetches back the remote input files and the CSV files named by the output
     * ports. cleanUp runs in finally, so the session is released even when a step throws. The
     * exception is logged and rethrown.
     */
    private int runFlowAndInsightViaSsh() throws Exception
    {
        int exitStatus;

        try {
            sshManager.initConnection();
            sshManager.putDriver();

            sshManager.putScript(new File(jobDir, getJobBean()
                    .getPowerFlowScriptName()));

            // The list is taken from jobDir at this moment, so any file with these extensions is
            // sent, not only the CDI file that was copied in.
            sshManager.putInputFiles(getFileNamesByExtension(jobDir,
                    new String[] { CDI_FILE_EXT, PINS_FILE_EXT, PIXL_FILE_EXT }));

            sshManager.executeJob();

            sshManager.putScript(new File(jobDir, getJobBean()
                    .getPowerInsightScriptName()));
            sshManager.executeJob();

            // Brings back the files under their remote input names and then the CSV outputs
            // derived from the ports, so that getOutputVariables finds them in jobDir.
            sshManager.getRemoteFilesByName(sshManager.getRemoteInputFiles());
            sshManager.getRemoteFilesByName(sshManager
                    .extractCSVOutputFilesFromPorts());

            // Read before cleanUp runs in finally.
            exitStatus = sshManager.getExitStatus();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } finally {
            sshManager.cleanUp();
        }

        return exitStatus;
    }

    /**
     * Flow-only SSH run. After executing, it downloads .cdi, .fnc, .snc, .csnc and .log files by
     * extension. These are the extensions that the insight check in start requires, so a following
     * insight run can find them locally.
     */
    private int runFlowViaSsh() throws Exception {
        int exitStatus;

        try {
            sshManager.initConnection();
            sshManager.putDriver();

            sshManager.putScript(new File(jobDir, getJobBean()
                    .getPowerFlowScriptName()));
            sshManager.putInputFiles(getFileNamesByExtension(jobDir,
                    new String[] { CDI_FILE_EXT }));
            sshManager.executeJob();

            // Downloads are selected by extension, not name, so every matching remote file is
            // fetched.
            sshManager.getRemoteFilesByExtension(new String[] { CDI_FILE_EXT,
                    FNC_FILE_EXT, SNC_FILE_EXT, CSNC_FILE_EXT, LOG_FILE_EXT });

            exitStatus = sshManager.getExitStatus();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } finally {
            sshManager.cleanUp();
        }

        return exitStatus;
    }

    /**
     * Insight-only SSH run. It uploads all six input extensions found in jobDir, executes once and
     * fetches back inputs and port CSVs, with cleanUp guaranteed by finally.
     */
    private int runInsightViaSsh() throws Exception {
        int exitStatus;

        try {
            sshManager.initConnection();
            sshManager.putDriver();

            sshManager.putScript(new File(jobDir, getJobBean()
                    .getPowerInsightScriptName()));

            sshManager.putInputFiles(getFileNamesByExtension(jobDir,
                    new String[] { CDI_FILE_EXT, PINS_FILE_EXT, PIXL_FILE_EXT,
                            FNC_FILE_EXT, SNC_FILE_EXT, CSNC_FILE_EXT }));

            sshManager.executeJob();

            sshManager.getRemoteFilesByName(sshManager.getRemoteInputFiles());
            sshManager.getRemoteFilesByName(sshManager
                    .extractCSVOutputFilesFromPorts());

            exitStatus = sshManager.getExitStatus();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } finally {
            sshManager.cleanUp();
        }

        return exitStatus;
    }

    /**
     * Runs right after the model copy. getOutputVariables reads any <name>.csv present in jobDir,
     * so without this step a stale CSV from the model could be taken as fresh output. A failed
     * delete is only printed. listFiles returns null if jobDir is not a readable directory.
     */
    private void deleteCSVFilesInJobDir() {
        if (jobDir != null) {
            for (File file : jobDir.listFiles()) {
                if (file.getName().endsWith(CSV_FILE_EXTENSION)) {
                    boolean deleted = file.delete();

                    if (!deleted) {
                        System.err.println(DELETE_CSV_FILE_ERROR + " "
                                + file.getName());
                    }
                }
            }
        }
    }

    /**
     * Builds a message such as "<tool> bin <message>" on Unix or "<tool> com <message>" on
     * Windows, prints it, and always throws FileNotFoundException, so callers stop at this point.
     */
    private void handleLackOfToolDirectory(String name)
            throws FileNotFoundException {
        String errorMessage = name;
        errorMessage += ShellEnvironment.isWindowsSystem() ? " com " : " bin ";
        errorMessage += DIRECTORY_DOES_NOT_EXIST_ERROR;
        System.err.println(errorMessage);
        throw new FileNotFoundException(errorMessage);
    }

    /**
     * There are three outcomes. If there is no jobDir/cdifile.cdi but new/cdifile.cdi exists, it
     * is copied up. If neither exists, only an error is printed, and the later extension check
     * decides whether the job fails. If jobDir already has the file, it is kept and a notice
     * printed.
     */
    private void copyCDIFileInJobDir() throws IOException {
        File cdiFileInCaseOutputFolder = new File(jobDir,
                POWERCASE_OUTPUT_FOLDER + "/" + CDIFILE_CDI_FILE);
        File cdiFileInJobDir = new File(jobDir, CDIFILE_CDI_FILE);

        // copy the file only if it doesn't already exist
        if (!cdiFileInJobDir.exists() && cdiFileInCaseOutputFolder.exists()) {
            IOUtils.copyFile(cdiFileInCaseOutputFolder, cdiFileInJobDir);
            System.out.println(COPIED_CDI_FILE_MESSAGE + " "
                    + cdiFileInJobDir.getAbsolutePath());
        } else if (!cdiFileInJobDir.exists()
                && !cdiFileInCaseOutputFolder.exists()) {
            System.err.println(CDI_FILE_NOT_FOUND_ERROR);
        } else if (cdiFileInJobDir.exists()) {
            System.out.println(USING_CDI_FILE_MESSAGE);
        }
    }

    /**
     * A single flag for both tools: presence of the flow SSH options alone switches flow and
     * insight to the SSH paths.
     */
    private boolean isSshEnabled() {
        return getJobBean().getPowerFlowSshOptions() != null;
    }

    // Set input variables in .txt file
    private void setInputVariables(final String exaTool,
            final String inputVariables) throws Exception {
        // FileOutputStream truncates the file first and uses the platform default charset. Content
        // is collected in memory and written only after the loop, so a bad value leaves an empty
        // file rather than a partial one.
        File variablesFile = new File(jobDir, inputVariables);
        Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(variablesFile)));
        try {
            final StringBuilder fileContent = new StringBuilder();

            for (DataPort port : inputPorts.keySet()) {
                final String name = ((ExaPort) port).getName();
                // Values must be Double and keys ExaPort, or the casts throw. Iteration order
                // follows the HashMap, so line order in the file is unspecified.
                final Double value = (Double) inputPorts.get(port);

                writeInputVariable(exaTool, fileContent, name, value);
            }

            writer.write(fileContent.toString());
        } finally {
            IOUtils.safeClose(writer);
        }
    }

    /**
     * Keeps only the last dot-separated part of the port name as the variable name. For example, a
     * port named "in.<delta label>.width" with value 2.5, written for the delta tool, appends
     * "width=2.5\n". A null or NaN value throws even for ports of the other tool, so one bad port
     * fails both the delta and case stages.
     */
    protected void writeInputVariable(final String exaTool, StringBuilder fileContent, String portName, Double portValue) throws Exception {
        String[] nameParts = portName.split("\\.");
        String variableName = nameParts[nameParts.length - 1];
        if (portValue != null && !portValue.isNaN()) {
            if (variableNameMatchesExaTool(nameParts, exaTool)) {
                fileContent.append(variableName + "=" + portValue
                        + LINE_SEPARATOR);
            }
        } else {
            throw new Exception(INPUT_VARIABLE_IS_NAN_ERROR + ": "
                    + variableName);
        }
    }

    /**
     * && binds tighter than ||, so the result is true when the tool is delta and delta's label is
     * among the name parts, or when the tool is case and case's label is. An unknown tool label
     * always gives false.
     */
    protected boolean variableNameMatchesExaTool(String[] nameParts, String exaTool) {
        final List<String> namePartsList = Arrays.asList(nameParts);
        return POWERDELTA_NAME.equals(exaTool)
                && namePartsList.contains(POWERDELTA_NAME)
                || POWERCASE_NAME.equals(exaTool)
                && namePartsList.contains(POWERCASE_NAME);
    }

    /**
     * Builds rule-to-value pairs from the flow variables and rules, then renders the flow script
     * template. Only IOException is wrapped with the template message; the missing-value exception
     * passes through unchanged.
     */
    private void setFlowInputVariables() throws Exception {
        try {
            final LinkedHashMap<String, String> variables = getJobBean()
                    .getPowerFlowVariables();

            final LinkedHashMap<String, HashSet<ReplaceRule>> replaceRules = getJobBean()
                    .getPowerFlowReplaceRules();

            final Map<ReplaceRule, Object> inputFileRules = getReplaceRuleAndValueMap(
                    variables, replaceRules);

            processRulesOnFlowScript(inputFileRules);
        } catch (IOException e) {
            throw new Exception(PROCESSING_TEMPLATE_ERROR, e);
        }
    }

    /**
     * Same as the flow version but with the insight variables, rules and script. It sets
     * insightDriverFile as a side effect.
     */
    private void setInsightInputVariables() throws Exception {
        try {
            final LinkedHashMap<String, String> variables = getJobBean()
                    .getPowerInsightVariables();

            final LinkedHashMap<String, HashSet<ReplaceRule>> replaceRules = getJobBean()
                    .getPowerInsightReplaceRules();

            final Map<ReplaceRule, Object> inputFileRules = getReplaceRuleAndValueMap(
                    variables, replaceRules);

            processRulesOnInsightScript(inputFileRules);

        } catch (IOException e) {
            throw new Exception(PROCESSING_TEMPLATE_ERROR, e);
        }
    }

    /**
     * Adds each name once for every listed suffix it ends with, so a name matching two suffixes
     * would appear twice. folder.list() returns null for a non-directory.
     */
    protected ArrayList<String> getFileNamesByExtension(File folder, String[] fileExtensions) {
        ArrayList<String> inputFiles = new ArrayList<String>();

        for (String fileName : folder.list()){
            for (String extension : fileExtensions) {
                if (fileName.endsWith(extension)) {
                    inputFiles.add(fileName);
                }
            }
        }

        return inputFiles;
    }

    /**
     * Collects ".<last part>" for names containing a dot. For example, "run.tar.cdi" gives ".cdi",
     * "README" is skipped, and ".pins" splits into "" and "pins" and gives ".pins". It then
     * requires every listed extension to be present, so an empty list returns true.
     */
    protected boolean areAllNecessaryFilesInFolder(File folder, String[] fileExtensions) {
        HashSet<String> presentFilesExtensions = new HashSet<String>();

        for (String fileName : folder.list()) {
            String[] splitFileName = fileName.split("\\.");
            if (splitFileName.length > 1) {
                String presentFileExtension = "." + splitFileName[splitFileName.length - 1];
                presentFilesExtensions.add(presentFileExtension);
            }
        }
        for (String extension : fileExtensions) {
            if (!presentFilesExtensions.contains(extension)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every variable named as a key of replaceRules must have a value, otherwise the method
     * throws. Variables without rules are ignored. If the same rule object appears under two
     * variables, the later one in the rules map's insertion order wins.
     */
    protected Map<ReplaceRule, Object> getReplaceRuleAndValueMap(LinkedHashMap<String, String> variables, LinkedHashMap<String, HashSet<ReplaceRule>> replaceRules) throws Exception {
        Map<ReplaceRule, Object> inputFileRules = new HashMap<ReplaceRule, Object>();

        for (String variableName : replaceRules.keySet()) {
            Object value = variables.get(variableName);
            if (value != null) {
                HashSet<ReplaceRule> rules = replaceRules.get(variableName);
                for (ReplaceRule replaceRule : rules) {
                    inputFileRules.put(replaceRule, value);
                }
            } else {
                throw new Exception(NO_INPUT_VALUE_ERROR + ": " + variableName);
            }
        }
        return inputFileRules;
    }

    /**
     * Renders the template from userDataDir into jobDir under the same file name. An existing
     * output is first renamed to "<name>.temp.sh"; otherwise the template is copied there. The
     * processor reads srcFile, not the temp copy, and the temp file is deleted afterwards, with
     * only a printed message on failure.
     */
    private void processRulesOnFlowScript(Map<ReplaceRule, Object> inputFileRules) throws Exception {

        final InputTemplateProcessor inputTemplateprocessor = new InputTemplateProcessor(
                getJobBean().getPowerFlowScriptTabSize(), getJobBean()
                .getPowerFlowScriptCharset(), getJobBean()
                .getPowerFlowScriptLineSeparator());

        final File srcFile = new File(userDataDir, getJobBean()
                .getPowerFlowScriptName());

        flowDriverFile = new File(jobDir, srcFile.getName());
        // The ".temp.sh" suffix is added whatever the script's own extension, for example
        // "flow.sh.temp.sh".
        File tempFile = new File(jobDir, srcFile.getName() + ".temp.sh");

        if (flowDriverFile.exists()) {
            boolean renamed = flowDriverFile.renameTo(tempFile);
            if (!renamed) {
                throw new Exception(FILE_EXISTS_ERROR + ": "
                        + flowDriverFile.getAbsolutePath());
            }
        } else {
            IOUtils.copyFile(srcFile, tempFile);
        }

        // Tab size, charset and line separator come from the job bean, so the output follows the
        // flow script's own settings rather than LINE_SEPARATOR.
        inputTemplateprocessor.process(srcFile, flowDriverFile, inputFileRules);

        if (tempFile.exists()) {
            if (!tempFile.delete()) {
                System.out.println(REMOVE_ERROR + ": " + tempFile);
            }
        }
    }

    /**
     * Mirror of processRulesOnFlowScript for insight. It sets insightDriverFile, which
     * runInsightLocally and executeInsightProcess read.
     */
    private void processRulesOnInsightScript(Map<ReplaceRule, Object> inputFileRules) throws Exception {

        final InputTemplateProcessor inputTemplateprocessor = new InputTemplateProcessor(
                getJobBean().getPowerInsightScriptTabSize(), getJobBean()
                .getPowerInsightScriptCharset(), getJobBean()
                .getPowerInsightScriptLineSeparator());

        final File srcFile = new File(userDataDir, getJobBean()
                .getPowerInsightScriptName());

        insightDriverFile = new File(jobDir, srcFile.getName());
        File tempFile = new File(jobDir, srcFile.getName() + ".temp.sh");

        if (insightDriverFile.exists()) {
            boolean renamed = insightDriverFile.renameTo(tempFile);
            if (!renamed) {
                throw new Exception(FILE_EXISTS_ERROR + ": "
                        + insightDriverFile.getAbsolutePath());
            }
        } else {
            IOUtils.copyFile(srcFile, tempFile);
        }

        inputTemplateprocessor.process(srcFile, insightDriverFile, inputFileRules);

        if (tempFile.exists()) {
            if (!tempFile.delete()) {
                System.out.println(REMOVE_ERROR + ": " + tempFile);
            }
        }
    }

    /**
     * Patches the delta script in place with the tolerance, the install path and the design id.
     * getPowerDelta was already checked for null in start. IOException is logged and rethrown
     * unchecked.
     */
    private void updateDeltaPythonFile() {
        File deltaPyFile = mf_powerdeltaw_AJS;
        try {
            String deltaTolerance = String.valueOf(getJobBean()
                    .getDeltaTolerance());
            String powerDeltaPath = ExaUtils.getPowerDelta().getAbsolutePath();
            String designID = getJobBean().getDesignId();

            writeFile(deltaPyFile, createUpdatedDeltaFile(deltaPyFile, deltaTolerance, powerDeltaPath, designID));
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Patches only the case install path into the case script, with the same error handling as the
     * delta version.
     */
    private void updateCasePythonFile() {
        File casePyFile = mf_powercasew_AJS;
        try {
            String powerCasePath = ExaUtils.getPowerCase().getAbsolutePath();

            writeFile(casePyFile, createUpdatedCaseFile(casePyFile, powerCasePath));
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Rewrites three keyed lines and copies all others. For example, "
     * self.orm_tolerance_criterion = 0.01" with tolerance "0.05" becomes "
     * self.orm_tolerance_criterion = 0.05". Similarly, "  self.powerdelta_path = r'x'" becomes "
     * self.powerdelta_path = r'<path>'". Anything after the key on a matched line is dropped, and
     * every output line ends with "\n".
     */
    protected String createUpdatedDeltaFile(File deltaPyFile, String deltaTolerance, String powerDeltaPath, String designID) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(deltaPyFile));
        String fileContents = "";
        // The loop runs while ready() reports buffered data. A null line from readLine would be
        // appended as the text "null".
        while (reader.ready()) {
            String line = reader.readLine();
            if (line != null) {
                final String trimmedLine = line.trim();

                if (trimmedLine.startsWith(PY_DELTA_TOLERANCE_KEY)) {
                    line = getIndentationSpace(line,
                            PY_DELTA_TOLERANCE_KEY)
                            + PY_DELTA_TOLERANCE_KEY
                            + " " + deltaTolerance;
                } else if (trimmedLine
                        .startsWith(PY_POWERDELTA_PATH_KEY)) {
                    line = getIndentationSpace(line,
                            PY_POWERDELTA_PATH_KEY)
                            + PY_POWERDELTA_PATH_KEY
                            + APOSTROPHE
                            + powerDeltaPath + APOSTROPHE;
                } else if (trimmedLine
                        .startsWith(PY_ORM_RUN_NUMBER_KEY)) {
                    line = getIndentationSpace(line,
                            PY_ORM_RUN_NUMBER_KEY)
                            + PY_ORM_RUN_NUMBER_KEY
                            + APOSTROPHE + designID
                            + APOSTROPHE;
                }
            }
            fileContents += line + LINE_SEPARATOR;
        }

        IOUtils.safeClose(reader);

        return fileContents;
    }

    /**
     * Same line-by-line scheme as createUpdatedDeltaFile, replacing only the powercase path line.
     * For example, "\tself.powercase_path = r'a'" becomes "\tself.powercase_path = r'<path>'".
     */
    protected String createUpdatedCaseFile(File casePyFile, String powerCasePath) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(casePyFile));
        String fileContents = "";
        while (reader.ready()) {
            String line = reader.readLine();
            if (line != null
                    && line.trim()
                    .startsWith(
                            PY_POWERCASE_PATH_KEY)) {
                line = getIndentationSpace(line,
                        PY_POWERCASE_PATH_KEY)
                        + PY_POWERCASE_PATH_KEY + APOSTROPHE
                        + powerCasePath + APOSTROPHE;
            }
            fileContents += line + LINE_SEPARATOR;
        }

        IOUtils.safeClose(reader);

        return fileContents;
    }

    /**
     * Returns everything before the first occurrence of the key. For example, "    key = 1" with
     * key "key" gives four spaces. Callers only pass lines whose trimmed text starts with the key,
     * so indexOf never returns -1 here.
     */
    protected String getIndentationSpace(String string, String indentedSubstring) {
        return string.substring(0, string.indexOf(indentedSubstring));
    }

    /**
     * Overwrites the file with FileWriter's default charset. The writer is closed after a
     * successful write.
     */
    private void writeFile(File outputFile, String fileContents) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
        writer.write(fileContents);
        IOUtils.safeClose(writer);
    }

    /**
     * Passes the stdout and stderr target paths, the Python executable and the delta script path
     * to the driver through environment variables. It then runs the driver with jobDir as working
     * directory, while the process's own output goes to the two log files.
     */
    private void executeDeltaProcess() throws Exception {
        final File processDir = jobDir;
        final File appStandardOut = new File(processDir, DELTA_RESULT_STDOUT);
        final File appStandardErr = new File(processDir, DELTA_RESULT_STDERR);
        final File logOut = new File(processDir, DELTA_RESULT_LOGOUT);
        final File logErr = new File(processDir, DELTA_RESULT_LOGERR);

        final IProcessBuilder pb = getProcessBuilder();
        pb.environment().put("APPL_DELTA_STDOUT",
                appStandardOut.getAbsolutePath());
        pb.environment().put("APPL_DELTA_STDERR",
                appStandardErr.getAbsolutePath());
        pb.environment().put("PYTHON_EXE", ExaUtils.getPython().getAbsolutePath());
        pb.environment()
                .put("POWERDELTA_PYTHON", mf_powerdeltaw_AJS.getAbsolutePath());
        // The driver path is the only command word, so the driver receives no arguments and reads
        // everything from the environment.
        pb.command().add(delta_driverFile.getCanonicalPath());

        execProcess(pb, logOut, logErr);
    }

    /**
     * Case counterpart of executeDeltaProcess, with APPL_CASE_* and POWERCASE_PYTHON instead of
     * the delta variables.
     */
    private void executeCaseProcess() throws Exception {
        final File processDir = jobDir;
        final File appStandardOut = new File(processDir, CASE_RESULT_STDOUT);
        final File appStandardErr = new File(processDir, CASE_RESULT_STDERR);
        final File logOut = new File(processDir, CASE_RESULT_LOGOUT);
        final File logErr = new File(processDir, CASE_RESULT_LOGERR);

        final IProcessBuilder pb = getProcessBuilder();
        pb.environment().put("APPL_CASE_STDOUT",
                appStandardOut.getAbsolutePath());
        pb.environment().put("APPL_CASE_STDERR",
                appStandardErr.getAbsolutePath());
        pb.environment().put("PYTHON_EXE", ExaUtils.getPython().getAbsolutePath());
        pb.environment()
                .put("POWERCASE_PYTHON", mf_powercasew_AJS.getAbsolutePath());
        pb.command().add(case_driverFile.getCanonicalPath());

        execProcess(pb, logOut, logErr);
    }

    /**
     * Runs the rendered flow script directly, with no extra environment, logging to the flow log
     * files in jobDir.
     */
    private void executeFlowProcess() throws Exception {
        final File logOut = new File(jobDir, FLOW_RESULT_LOGOUT);
        final File logErr = new File(jobDir, FLOW_RESULT_LOGERR);

        final IProcessBuilder pb = getProcessBuilder();
        pb.command().add(flowDriverFile.getCanonicalPath());

        execProcess(pb, logOut, logErr);
    }

    /**
     * Runs the rendered insight script, which runInsightLocally has just made executable.
     */
    private void executeInsightProcess() throws Exception {
        final File logOut = new File(jobDir, INSIGHT_RESULT_LOGOUT);
        final File logErr = new File(jobDir, INSIGHT_RESULT_LOGERR);

        final IProcessBuilder pb = getProcessBuilder();
        pb.command().add(insightDriverFile.getCanonicalPath());

        execProcess(pb, logOut, logErr);
    }

    /**
     * A fresh builder on each call with jobDir as working directory, so relative paths used by the
     * drivers resolve against jobDir.
     */
    private IProcessBuilder getProcessBuilder() {
        final ProcessBuilderFactory factory = new DefaultProcessBuilderFactory();
        final IProcessBuilder processBuilder = factory.newProcessBuilder();
        processBuilder.directory(jobDir);
        return processBuilder;
    }

    /**
     * Blocks until the process reports done, calling waitFor repeatedly. The exit code is not read
     * here; failures are only seen through the status and log files afterwards.
     */
    private void execProcess(IProcessBuilder processBuilder, File logOut,
                             File logErr) throws Exception {
        extProcess = processBuilder.startExt(logOut, logErr);
        while (!extProcess.isDone()) {
            extProcess.waitFor();
        }
    }

    /**
     * Prints one message at the first line equal to "1" and stops reading. It never throws, so
     * this check only informs.
     */
    private void checkPowerAppStatusLog(final String exaTool)
            throws Exception {
        final File powerAppStatus = new File(jobDir, EXA_LOG_POWERAPP_STATUS);

        if (powerAppStatus.exists()) {
            BufferedReader fileReader = new BufferedReader(new FileReader(
                    powerAppStatus));

            while (fileReader.ready()) {
                String line = fileReader.readLine();
                if (POWERAPP_STATUS_ERROR_KEY.equals(line)) {
                    System.err.println("Error running " + exaTool + " process.");
                    break;
                }
            }

            IOUtils.safeClose(fileReader);
        }
    }

    /**
     * Echoes every status line. If any line equals "error", ignoring case, it throws with all
     * other lines joined. For example, "step ok", "ERROR", "bad path" throws "step ok bad path ".
     * A missing file passes silently.
     */
    private void checkScriptStatusLog(final String exaTool)
            throws Exception {
        File scriptStatus = new File(jobDir, EXA_LOG_SCRIPT_STATUS);
        String errorMessage = "";
        boolean isError = false;

        if (scriptStatus.exists()) {
            BufferedReader fileReader = new BufferedReader(new FileReader(
                    scriptStatus));

            while (fileReader.ready()) {
                final String line = fileReader.readLine();
                System.out.println(exaTool + ": " + line);

                if (SCRIPT_STATUS_ERROR_KEY.equalsIgnoreCase(line)) {
                    isError = true;
                } else {
                    errorMessage += line + " ";
                }
            }

            IOUtils.safeClose(fileReader);
        }

        if (isError) {
            throw new Exception(errorMessage);
        }
    }

    /**
     * Any tool other than the flow label maps to the insight log. Each line is echoed prefixed
     * with the tool name.
     */
    private void printLogOutOnJvmOut(String exaTool) throws IOException {
        String logOutFileName;

        if (POWERFLOW_NAME.equals(exaTool)) {
            logOutFileName = FLOW_RESULT_LOGOUT;
        } else {
            logOutFileName = INSIGHT_RESULT_LOGOUT;
        }

        File logOut = new File(jobDir, logOutFileName);

        if (logOut.exists()) {
            BufferedReader fileReader = new BufferedReader(new FileReader(
                    logOut));

            while (fileReader.ready()) {
                final String line = fileReader.readLine();

                System.out.println(exaTool + ": " + line);
            }

            IOUtils.safeClose(fileReader);
        }
    }

    /**
     * Prints a generic running-process message once per non-empty line instead of the line itself.
     * For example, three non-empty lines in the error log give three identical messages.
     */
    private void printLogErrOnJvmErr(String exaTool) throws IOException {
        String logErrFileName;

        if (POWERFLOW_NAME.equals(exaTool)) {
            logErrFileName = FLOW_RESULT_LOGERR;
        } else {
            logErrFileName = INSIGHT_RESULT_LOGERR;
        }

        File logErr = new File(jobDir, logErrFileName);

        if (logErr.exists()) {
            BufferedReader fileReader = new BufferedReader(new FileReader(
                    logErr));

            while (fileReader.ready()) {
                String line = fileReader.readLine();
                if (!"".equals(line)) {
                    System.err.println(RUNNING_PROCESS_ERROR + " " + exaTool);
                }
            }

            IOUtils.safeClose(fileReader);
        }
    }

    /**
     * For a port name such as "out.results.lift", reads jobDir/results.csv, skips the first line
     * as a header, and stores Double.parseDouble of the second column for each row whose first
     * column is "lift". The last matching row wins. A missing file leaves the port value
     * unchanged. The name is split outside the try, so a name with fewer than three parts throws
     * unwrapped.
     */
    private void getOutputVariables() throws Exception {
        final HashMap<DataPort, Object> outputPorts = getJobBean()
                .getOutputPorts();

        for (DataPort port : outputPorts.keySet()) {
            final ExaPort exaPort = (ExaPort) port;
            final String name = exaPort.getName();

            String[] parts = name.split("\\.");
            String fileName = parts[1];
            String variableName = parts[2];
            File outputFile = new File(jobDir, fileName + CSV_FILE_EXTENSION);

            if (outputFile.exists()) {
                BufferedReader fileReader = null;
                try {
                    fileReader = new BufferedReader(new FileReader(outputFile));
                    int i = 0;

                    while (fileReader.ready()) {
                        String line = fileReader.readLine();
                        if (i > 0) {
                            String[] splitLine = line.split(",");

                            if (splitLine[0].equals(variableName)) {
                                double value = Double.parseDouble(splitLine[1]);
                                outputPorts.put(exaPort, value);
                            }
                        }
                        i++;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,
                            EXTRACT_OUTPUTS_FROM_FILE_ERROR + " " + outputFile.getAbsolutePath(), e);
                    throw new Exception(EXTRACT_OUTPUTS_FROM_FILE_ERROR + " " + outputFile.getAbsolutePath(), e);
                } finally {
                    IOUtils.safeClose(fileReader);
                }
            }
        }
    }

    /**
     * Delegates to ExaIntrospector on the original model folder, not jobDir, and writes the result
     * to the resolved introspection file.
     */
    @Override
    public int introspect() throws Exception {
        final ExaIntrospector introspector = new ExaIntrospector(getJobBean(),
                modelFolder);
        final File introspectionFile = getUriHandler().resolve(
                getJobBean().getIntrospectionFile());
        return introspector.introspectModel(introspectionFile);
    }

    /**
     * Only cleans up the last local process. The SSH session is released by the run methods'
     * finally blocks.
     */
    @Override
    protected void dispose() throws Exception {
        if (extProcess != null) {
            extProcess.cleanUp();
        }
    }

    /**
     * Always reports false, whatever the state of extProcess or sshManager.
     */
    @Override
    protected boolean isAlive() {
        return false;
    }

    /**
     * Kills the latest local process, then the remote job when SSH is in use, and then ends the
     * whole JVM with status -1, so nothing after kill returns to the caller.
     */
    @Override
    protected void kill() throws Exception {
        if (extProcess != null) {
            extProcess.kill();
        }
        if (isSshEnabled() && sshManager != null) {
            sshManager.killJob();
        }

        System.exit(-1);
    }
}
