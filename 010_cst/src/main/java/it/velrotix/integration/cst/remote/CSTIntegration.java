/*
 * Runs an external simulation application as a Windows child process, in one of two flows:
 * introspect(), which reports the project's parameters and result tree, and start(), which runs
 * one design. Both flows resolve their directories and project file from the job bean, generate a
 * VB macro (.bas), and build a 13-argument command line for cscript.exe that passes the launcher
 * script, the driver batch file, the executable and that macro. The child's stdout and stderr are
 * streamed into the job log writers. init() must run before either flow, because it materialises
 * the launcher and default driver that createDriverFiles() and setArgs() read. Introspection
 * parses the XML written by the macro, adds x/y vectors from the exported .mfr files and saves the
 * tree. A run writes input port values into the macro and reads output ports back from the .mfr
 * files; kill() uses the PID written to the .pid file.
 */
package it.velrotix.integration.cst.remote;

import it.velrotix.integration.cst.CSTUtils;
import it.velrotix.integration.cst.job.CSTJobBean;
import it.velrotix.integration.cst.parser.CSTParser;
import it.velrotix.integration.cst.props.CSTPort;
import it.velrotix.integration.cst.workflow.CSTNode;
import it.velrotix.integration.cst.workflow.library.CSTNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.ProcIntUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;

import nanoxml.XMLElement;

/**
 * Job implementation bound to CSTJobBean: the bean supplies directories, project, solver type,
 * ports and export flags, and this class turns them into a macro, a child process and port values.
 */
public class CSTIntegration extends IntegrationJob<CSTJobBean> {

    /**
     * Child process of the current flow; shared with kill() and dispose(), which may destroy it
     * while start() or introspect() is waiting on it.
     */
    private NativeProcess processChild = null;

    /**
     * Set by kill(); when start() finds it already set, it skips the whole run and calls kill()
     * again instead of launching anything.
     */
    private boolean isKilled = false;

    // cst own variables
    private static final String CHECK_CST_PREFS
            = CSTNode.CHECK_PREFERENCES_LABEL;

    private static final String ILLEGAL_OS_WINDOWS_REQUIRED
            = CSTNode.ILLEGAL_OS_WINDOWS_REQUIRED;

    /**
     * These message texts are looked up once, when the class is initialised, and are only printed
     * or used as exception messages.
     */
    private static final String USING_CUSTOM_DRIVER_LABEL
            = CSTNodeManager.getString(
                    "cst.job.warning.driver.custom");

    private static final String INPUT_VARIABLE_IS_NAN_LABEL
            = CSTNodeManager.getString(
                    "cst.job.error.error.inputisnan");

    private static final String CANNOT_CREATE_SCRIPT_LABEL
            = CSTNodeManager.getString(
                    "cst.job.error.script.create");

    private static final String CANNOT_FIND_CSCRIPT_LABEL
            = CSTNodeManager.getString(
                    "cst.job.error.cscript.file");

    private static final String CANNOT_FIND_LAUNCHER_LABEL
            = CSTNodeManager.getString(
                    "cst.job.error.launcher.file");

    private static final String CANNOT_FIND_DRIVER_LABEL
            = CSTNodeManager.getString(
                    "cst.job.error.driver.file");

    private static final String CANNOT_FIND_EXEFILE_LABEL
            = CSTNodeManager.getString(
                    "cst.job.error.cstexe.file");

    private static final String CANNOT_GET_OUTPUT_LABEL
            = CSTNodeManager.getString(
                    "cst.job.error.output.extract");

    private static final String KILLED_LABEL
            = CSTNodeManager.getString(
                    "cst.job.error.kill");

    private static final String CANNOT_KILL_LABEL
            = CSTNodeManager.getString(
                    "cst.job.error.kill.error");

    /**
     * Takes the same value as CHECK_CST_PREFS.
     */
    private static final String CHECK_PREFERENCES_LABEL
            = CSTNode.CHECK_PREFERENCES_LABEL;

    private static final String INTROSPECTION_INTERRUPTED
            = CSTNodeManager.getString(
                    "cst.intro.error.interrupted");

    private static final String CANNOT_READ_INTRO_FILE_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.error.xml.read");

    private static final String INTROSPECTION_IS_EMPTY_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.error.empty");

    private static final String SAVE_INTROSPECTION_ERROR_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.error.xml.save");

    private static final String CANNOT_DELETE_INTRO_FILE_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.warning.xml.delete");

    private static final String INTROSPECTION_START_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.message.start");

    private static final String PROJECT_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.message.project.file");

    private static final String INTRO_DIR_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.message.temp.dir");

    private static final String DRIVER_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.message.driver.file");

    private static final String CST_EXE_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.message.cstexe.file");

    private static final String PROCESS_START_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.message.process.start");

    private static final String PROCESS_END_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.message.process.end");

    private static final String INPUT_PARSING_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.message.input.parse");

    private static final String OUTPUT_PARSING_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.message.output.parse");

    private static final String INTROSPECTION_LOG_LABEL
            = CSTNodeManager.getString(
                    "cst.intro.message.log");

    private static final String SAVE_INTROSPECTION_LABEL =
            CSTNodeManager.getString(
                    "cst.intro.message.xml.save");

    private static final String INTROSPECTION_TERMINATED =
            CSTNodeManager.getString(
                    "cst.intro.message.terminated");

    /**
     * Project file resolved from the job bean URI; its name before the last dot names the .bas and
     * .par files.
     */
    private File projectFile;

    /**
     * Macro generated by the run flow; introspect() uses its own local file and leaves this field
     * unchanged.
     */
    private File scriptFile;

    /**
     * Properties file in the process directory from which kill() reads the child's PID under the
     * key "pid".
     */
    private File pidFile;

    /**
     * Driver batch file passed as argument 3: the job bean's driver if readable, otherwise
     * defaultDriverFile.
     */
    private File driverFile;

    /**
     * Launcher script copied from a classpath resource in init(); passed to cscript as argument 2.
     */
    private File launcherFile;

    /**
     * Directory that receives the stdout/stderr log files written through logOutWriter and
     * logErrWriter.
     */
    private File jobLogDir;

    /**
     * Working directory of the child process; it also holds the .bas, .pid and "output" folder
     * with the .mfr exports.
     */
    private File processDir;

    /**
     * Optional user macro inlined into the run macro; a relative path is resolved against
     * processDir.
     */
    private File macroBefore;

    private File macroAfter;

    /**
     * Auto-flushing writers handed to NativeProcess for the child's stderr and stdout; closed by
     * each flow's cleanup and by dispose().
     */
    private PrintWriter logErrWriter;

    private PrintWriter logOutWriter;

    private File defaultDriverFile;

    /**
     * The same file names are used twice in start(): the Java writers open them in jobLogDir,
     * while arguments 11 and 12 point to files with these names in processDir.
     */
    protected static final String STDOUT_FILENAME =
            ProcIntUtils.getString("job.appl.log.out");

    protected static final String STDERR_FILENAME =
            ProcIntUtils.getString("job.appl.log.err");

    /*Xml tag and attributes names*/
    // tags
    public static final String INTROSPECTION_TAG = "INTROSPECTION";

    public static final String INTROSPECTION_INPUT_TAG = "INPUT_INTRO";

    public static final String INTROSPECTION_OUTPUT_TAG = "OUTPUT_INTRO";

    /**
     * CST_TAG, TABLES_TAG, RESULT_TAG and FOLDER_TAG all equal "ELEMENT", so a lookup by tag
     * cannot tell them apart; processOutputTree() relies on nesting depth and on taking the first
     * matching child instead.
     */
    public static final String CST_TAG = "ELEMENT";

    public static final String PARAMETER_TAG = "PARAMETER";

    public static final String TABLES_TAG = "ELEMENT";

    public static final String RESULT_TAG = "ELEMENT";

    public static final String FOLDER_TAG = "ELEMENT";

    /**
     * The x/y vector elements share the "PARAMETER" tag with input parameters, so results appear
     * in the tree as the same element type as inputs.
     */
    public static final String XVECTOR_TAG = "PARAMETER";

    public static final String YVECTOR_TAG = "PARAMETER";

    // attributes
    public static final String PARAM_PATH_ATTR = "path";

    public static final String NAME_ATTR = "name";

    public static final String LABEL_ATTR = "label";

    public static final String DESCRIPTION_ATTR = "description";

    public static final String EXPRESSION_ATTR = "expression";

    public static final String VALUE_ATTR = "value";

    public static final String RESULT_FILE_ATTR = "file";

    public static final String TITLE_ATTR = "title";

    public static final String CURVELABEL_ATTR = "curvelabel";

    public static final String RESULT_TYPE_ATTR = "type";

    public static final String RESULT_SUBTYPE_ATTR = "subtype";

    public static final String NPOINTS_ATTR = "npoints";

    public static final String IMPEDANCE_ATTR = "impedance";

    public static final String SIGNATURE_ATTR = "signature";

    // x/yVector attributes
    public static final String XVECTOR = "xvector";

    public static final String YVECTOR = "yvector";

    // icon attribute values
    public static final String ROOT_ICON_NAME = "root";

    public static final String PARAM_ICON_NAME = "parameter";

    public static final String RESULT_ICON_NAME = "result";

    public static final String ELEMENT_ICON_NAME = "element";

    public static final String CST_ATTR_LABEL = "CST";

    public static final String X_ATTR_LABEL = "X";

    public static final String Y_ATTR_LABEL = "Y";

    /**
     * Name of the result-tree root that the introspection macro walks; it also becomes the name
     * attribute of the tables element.
     */
    private static final String TABLES_NAME = "Tables";

    /**
     * Path to cscript.exe looked up by createDriverFiles(); it is null until that method has run.
     */
    private File cscriptExe;

    /**
     * Prepares the per-job resources both flows need: after this call the launcher and default
     * driver exist in the temp dir, and they are deleted when the JVM exits.
     */
    @Override
    public void init() throws Exception {
        // Log temp dir
        createTempDir();
        // launcher script run through cscript
        // defaultDriverFile used when no readable driver is configured
        launcherFile = createLauncherFile();
        defaultDriverFile = createDefaulDriverFile();
    }

    /**
     * Copies the bundled driver resource into a new temp .bat; createDriverFiles() falls back to
     * this file when the configured driver is missing or unreadable.
     */
    private File createDefaulDriverFile() throws Exception {
        File defaultDriverFile =
                File.createTempFile("cstdriver", ".bat", getTempDir());
        getDriver(defaultDriverFile, CSTNode.DRIVER_FILE);
        return defaultDriverFile;
    }

    /**
     * Copies the launcher resource into a new temp .vbs and fails with FileNotFoundException if
     * the result cannot be read.
     */
    private File createLauncherFile() throws Exception {
        File launcherFile =
                File.createTempFile("cstLauncher", ".vbs", getTempDir());
        getDriver(launcherFile, CSTNode.LAUNCHER_FILE);
        if (launcherFile == null || !launcherFile.canRead()) {
            throw new FileNotFoundException(CANNOT_FIND_LAUNCHER_LABEL
                    + " " + launcherFile);
        }
        return launcherFile;
    }

    /**
     * Launches the application in introspection mode and waits for it. The generated macro writes
     * xmlIntrospection.xml into processDir. That file is parsed, its output section is enriched
     * with x/y vectors read from the exported .mfr files, and the tree is saved to the bean's
     * introspection file in UTF-16. Returns 0 whenever it finishes without an exception.
     */
    public int introspect() throws Exception {
        // Log temp dir
        setJobLogDir(getJobBean().getJobLogDir());
        // work dir
        setProcessDir(getJobBean().getJobDir());
        setProjectFile(getJobBean().getProjectFile());

        // Check if the job is run on a windows system
        if (!ShellEnvironment.isWindowsSystem()) {
            // Checked before any files are created, so a non-Windows host fails without side
            // effects in processDir.
            throw new IllegalArgumentException(ILLEGAL_OS_WINDOWS_REQUIRED);
        }

        // Sets cscriptExe and driverFile, which setArgs() dereferences, and checks that the
        // executable is readable.
        createDriverFiles();

        XMLElement xmlIntrospection = null;
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(processDir);

        // xml results
        File resultFile = new File(processDir, "xmlIntrospection.xml");

        // Strips the extension, e.g. "antenna.cst" gives "antenna"; the name must contain a dot,
        // otherwise lastIndexOf returns -1 and substring throws.
        String projectFileName = projectFile.getName().substring(0,
                projectFile.getName().lastIndexOf('.'));

        // Local variable on purpose: it shadows the field, so the run-flow macro path is not
        // overwritten by the introspection macro.
        File scriptFile = createScriptFile(projectFileName, resultFile);
        // Written by the child side; kill() reads it to find the PID to terminate.
        pidFile = new File(processDir, ".pid");

        // create command
        setArgs(pb, scriptFile, projectFileName);

        // create output/err streams
        File logOut = new File(jobLogDir, STDOUT_FILENAME);
        File logErr = new File(jobLogDir, STDERR_FILENAME);
        // Opening these truncates any logs left by an earlier flow in the same jobLogDir.
        logOutWriter = new PrintWriter(new FileOutputStream(logOut), true);
        logErrWriter = new PrintWriter(new FileOutputStream(logErr), true);

        // start process and handle output
        processChild
                = new NativeProcess(pb, logOutWriter, logErrWriter);

        // wait for its end
        while (!processChild.isDone()) {
            // Polls every 100 ms; an interrupt destroys the child before rethrowing, so an aborted
            // introspection leaves no running process.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                processChild.destroy();
                throw ex;
            }
        }

        // clean up
        if (processChild != null) {
            // The writers are closed only after cleanUp(), so any output NativeProcess still
            // forwards can reach the log files.
            processChild.cleanUp();
        }
        if (logOutWriter != null) {
            logOutWriter.close();
        }
        if (logErrWriter != null) {
            logErrWriter.close();
        }

        // parse output
        xmlIntrospection = parseXMLIntro(resultFile);
        // Edits the parsed tree in place, so the save below includes the added icons and x/y
        // vectors.
        processOutputTree(
                xmlIntrospection.getChildByTagName(INTROSPECTION_OUTPUT_TAG));

        // save introspection on xml file
        try {
            // A failure to save is only printed; introspection still returns 0 with the parsed
            // tree discarded.
            IOUtils.saveToFile(xmlIntrospection,
                    getUriHandler().resolve(
                    getJobBean().getIntrospectionFile()),
                    "UTF-16");
        } catch (IOException ioe) {
            System.err.println(SAVE_INTROSPECTION_ERROR_LABEL);
            ioe.printStackTrace();
        }

        return 0;
    }

    /**
     * Builds the introspection command line. The launcher receives all the values by position, so
     * the order must match the index noted on each line, and the run-flow overload must keep the
     * same layout.
     */
    private void setArgs(ProcessBuilder pb, File scriptFile,
            String projectFileName) throws Exception {
        // An empty string keeps position 4 occupied when no executable is configured, so later
        // arguments do not shift.
        String executablePath = (CSTUtils.getCSTEXEFile() == null) ? ""
                : CSTUtils.getCSTEXEFile().getCanonicalPath();
        pb.command().add(cscriptExe.getCanonicalPath());                      //    cscript.exe                     0
        pb.command().add("//Nologo");                                         //    //Nologo                        1
        pb.command().add(launcherFile.getCanonicalPath());                    //    launcher.vbs                    2
        pb.command().add(driverFile.getCanonicalPath());                      //    driver.bat                      3
        pb.command().add(executablePath);                                     //    CST EXE                         4
        pb.command().add("-" + getJobBean().getApplication());              //    CST solver                      5
        pb.command().add(projectFile.getCanonicalPath());                     //    input project(CST file)         6
        pb.command().add(scriptFile.getCanonicalPath());                      //    VB script                       7
        // The .par file sits next to the project file and shares its base name, e.g.
        // "antenna.par".
        pb.command().add(new File(projectFile.getParentFile(), projectFileName + ".par").getCanonicalPath());// CST parameters file*      8
        pb.command().add(pidFile.getCanonicalPath());                         //    */.pid                          9
        // Position 10 tells the launcher this is an introspection; the run flow passes "false".
        pb.command().add("true");                                             //    introspection?                  10
        // Unlike the run flow, these log names are passed as bare names, which the child resolves
        // against its working directory processDir.
        pb.command().add("out.log");                                          //    .out log                        11
        pb.command().add("err.log");                                          //    .err log                        12
    }

    /**
     * Writes the introspection macro, which opens the project, records every project parameter
     * under INPUT_INTRO, and, for applications other than "c", exports every result under the
     * "Tables" tree to an .mfr file listed under OUTPUT_INTRO. The macro itself saves the XML to
     * resultFile.
     */
    private File createScriptFile(String projectFileName,
            File resultFile) throws Exception {
        File scriptFile = new File(processDir, projectFileName + ".bas");
        File outputDir = new File(processDir, "output");
        // The macro writes .mfr files here; mkdir() returns false if the folder already exists,
        // and that result is ignored.
        outputDir.mkdir();
        PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));

        try {
            writer.println("Sub Main()");
            writer.println("");

            // The project is opened from its original location, not from a copy in processDir.
            writer.println("OpenFile(\"" + projectFile.getCanonicalPath() + "\")");
            writer.println("introspectionFile = \"" + resultFile.getAbsolutePath() + "\"");

            // The XML declaration says UTF-16, which is why parseXMLIntro() reads the file with
            // that charset.
            writer.println("Set XMLDoc = CreateObject(\"Microsoft.XMLDOM\")");
            writer.println("Dim pi As Object");
            writer.println("Set pi = XMLDoc.createProcessingInstruction(\"xml\""
                    + ", \" version='1.0' encoding='UTF-16'\")");
            writer.println("XMLDoc.appendChild(pi)");
            writer.println("");

            // CST INTROSPECTION
            writer.println("Set introElement = XMLDoc.createElement(\""
                    + INTROSPECTION_TAG + "\")");
            // The bean's signature is embedded as a literal, so a value containing a double quote
            // would break the generated string.
            writer.println("introElement.setAttribute(\"" + SIGNATURE_ATTR + "\""
                    + ",\"" + getJobBean().getIntrospectionSignature() + "\")");
            writer.println("introElement.setAttribute(\"" + NAME_ATTR + "\""
                    + ",\"" + INTROSPECTION_TAG.toLowerCase() + "\")");

            // INPUT
            writer.println("Set inputIntroElement = XMLDoc.createElement(\""
                    + INTROSPECTION_INPUT_TAG + "\")");
            writer.println("inputIntroElement.setAttribute(\"" + NAME_ATTR + "\""
                    + ",\"" + INTROSPECTION_INPUT_TAG.toLowerCase() + "\")");
            writer.println("inputIntroElement.setAttribute(\"" + LABEL_ATTR + "\""
                    + ",\"" + projectFileName + "\")");
            writer.println("inputIntroElement.setAttribute(\"icon\""
                    + ",\"" + ROOT_ICON_NAME + "\")");

            // CST
            writer.println("Set cstElement = XMLDoc.createElement(\""
                    + CST_TAG + "\")");
            writer.println("cstElement.setAttribute(\"" + NAME_ATTR + "\",\""
                    + CST_ATTR_LABEL + "\")");
            writer.println("cstElement.setAttribute(\"icon\",\""
                    + ELEMENT_ICON_NAME + "\")");

            // INPUT's PARAMETERS
            writer.println("");
            // Parameters are indexed from 0 to count minus 1. For each one, the name fills both
            // name and path, the string expression and numeric value become attributes, and a
            // VALUE child holds the numeric value as text.
            writer.println("num = GetNumberOfParameters");
            writer.println("For i = 0 To num - 1");
            writer.println("    Set paramElement = XMLDoc.createElement(\""
                    + PARAMETER_TAG + "\")");
            writer.println("    paramElement.setAttribute(\"" + NAME_ATTR + "\", GetParameterName(i))");
            writer.println("    paramElement.setAttribute(\"" + PARAM_PATH_ATTR + "\", GetParameterName(i))");
            writer.println("    paramElement.setAttribute(\"" + DESCRIPTION_ATTR + "\", GetParameterDescription(GetParameterName(i)))");
            writer.println("    paramElement.setAttribute(\"" + EXPRESSION_ATTR + "\", GetParameterSValue(i))");
            writer.println("    paramElement.setAttribute(\"" + VALUE_ATTR + "\", GetParameterNValue(i))");
            writer.println("    paramElement.setAttribute(\"icon\", \"" + PARAM_ICON_NAME + "\")");
            writer.println("    paramElement.setAttribute(\"datatype\", \"scalar\")");
            // VALUE INP PARAMETERS
            writer.println("    Set valueElement = XMLDoc.createElement(\"VALUE\")");
            // Marks the value as a single number, matching the "scalar" datatype set on the
            // parameter.
            writer.println("    valueElement.setAttribute(\"dimensions\", \"1\")");
            writer.println("    valueElement.Text = CStr(GetParameterNValue(i))");
            writer.println("    paramElement.appendChild(valueElement)");

            writer.println("    cstElement.appendChild(paramElement)");
            writer.println("Next");
            writer.println("inputIntroElement.appendChild(cstElement)");
            writer.println("introElement.appendChild(inputIntroElement)");
            writer.println("");

            // output tree only for applications other than "c"
            if (!getJobBean().getApplication().equals("c")) {
                // OUTPUT
                writer.println("Set outputIntroElement = XMLDoc.createElement(\""
                        + INTROSPECTION_OUTPUT_TAG + "\")");
                // The output section is emitted only when the application key is not "c"; with "c"
                // the saved XML has no OUTPUT_INTRO child.
                writer.println("outputIntroElement.setAttribute(\"" + NAME_ATTR + "\""
                        + ",\"" + INTROSPECTION_OUTPUT_TAG.toLowerCase() + "\")");
                writer.println("outputIntroElement.setAttribute(\"" + LABEL_ATTR + "\""
                        + ",\"" + projectFileName + "\")");
                writer.println("outputIntroElement.setAttribute(\"icon\""
                        + ",\"" + ROOT_ICON_NAME + "\")");
                writer.println("Set cstElement = XMLDoc.createElement(\""
                        + CST_TAG + "\")");
                writer.println("cstElement.setAttribute(\"" + NAME_ATTR + "\",\""
                        + CST_ATTR_LABEL + "\")");
                writer.println("cstElement.setAttribute(\"icon\",\""
                        + ELEMENT_ICON_NAME + "\")");

                // OUTPUT's TABLES
                writer.println("Set tableElement = XMLDoc.createElement(\""
                        + TABLES_TAG + "\")");
                writer.println("tableElement.setAttribute(\"" + NAME_ATTR + "\", \""
                        + TABLES_NAME + "\")");
                // OUTPUT's RESULTS

                writer.println("firstChild = ResultTree.GetFirstChildName(\"" + TABLES_NAME + "\")");
                // Two-level walk: each child of "Tables" becomes a folder element, and each of its
                // children is selected, exported and recorded as a result element with its export
                // path in the file attribute.
                writer.println("Do While Not firstChild = \"\"");
                writer.println("    Set folderElement = XMLDoc.createElement(\"" + FOLDER_TAG + "\")");
                writer.println("    folderElement.setAttribute(\"" + NAME_ATTR + "\", firstChild)");
                writer.println("    child = ResultTree.GetFirstChildName(firstChild)");
                writer.println("    Do While Not child = \"\"");
                writer.println("        SelectTreeItem(child)");
                // Backslashes in the tree path become '^' to form a flat file name, e.g.
                // "Tables\S\S11" gives "Tables^S^S11.mfr"; extractOutputValue() and
                // generateOutVarExtraction() apply the same mapping.
                writer.println("        resultFileName = \"" + outputDir.getCanonicalPath()
                        + "\\\" & Replace(child, \"\\\", \"^\") & \".mfr\"");
                writer.println("        StoreCurvesInASCIIFile(resultFileName)");
                writer.println("        Set resultElement = XMLDoc.createElement(\"" + RESULT_TAG + "\")");
                writer.println("        resultElement.setAttribute(\"" + NAME_ATTR + "\", child)");
                writer.println("        resultElement.setAttribute(\"" + RESULT_FILE_ATTR + "\", resultFileName)");
                writer.println("        folderElement.appendChild(resultElement)");
                writer.println("        child = ResultTree.GetNextItemName(child)");
                writer.println("    Loop");
                writer.println("    tableElement.appendChild(folderElement)");
                writer.println("    firstChild = ResultTree.GetNextItemName(firstChild)");
                writer.println("Loop");
                // An empty tables element is not attached, so processOutputTree() then finds no
                // TABLES_TAG child and stops.
                writer.println("If tableElement.hasChildNodes Then");
                writer.println("    cstElement.appendChild(tableElement)");
                writer.println("End If");

                writer.println("outputIntroElement.appendChild(cstElement)");
                writer.println("introElement.appendChild(outputIntroElement)");
                writer.println("");
            }

            // The root is attached last, after all children are built, and then saved to the path
            // assigned at the top of the macro.
            writer.println("XMLDoc.appendChild(introElement)");
            writer.println("XMLDoc.save(introspectionFile)");
            writer.println("");
            writer.println("End Sub");
        } finally {
            writer.close();
        }

        return scriptFile;
    }

    /**
     * Reads the macro's XML with the UTF-16 charset it declares. A root without children is
     * treated as a failed introspection and raises INTROSPECTION_IS_EMPTY_LABEL; the reader is
     * closed either way.
     */
    private XMLElement parseXMLIntro(File introspectionFile) throws Exception {
        XMLElement xmlIntrospection = new XMLElement();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(introspectionFile), "UTF-16"));
        try {
            xmlIntrospection.parseFromReader(reader);
            if (xmlIntrospection == null
                    || xmlIntrospection.countChildren() == 0) {
                throw new Exception(INTROSPECTION_IS_EMPTY_LABEL);
            }
        } finally {
            reader.close();
        }
        return xmlIntrospection;
    }

    /**
     * Adds icons to the tables, folder and result elements and, for each result, reads its .mfr
     * file to attach x/y vector children. When the output section is absent, an empty one with a
     * CST child is built here.
     */
    private void processOutputTree(XMLElement outputIntro) throws Exception {
        if (outputIntro == null) {
            outputIntro = new XMLElement(INTROSPECTION_OUTPUT_TAG);
        }
        XMLElement cstElement
                = outputIntro.getChildByTagName(CST_TAG);

        if (cstElement == null) {
            cstElement = new XMLElement(CST_TAG);
            cstElement.setStringAttribute(NAME_ATTR, CST_ATTR_LABEL);
            cstElement.setStringAttribute("icon", ELEMENT_ICON_NAME);
            outputIntro.addChild(cstElement);
        } else {
            // Because TABLES_TAG equals CST_TAG, this returns the first "ELEMENT" child of the CST
            // element, which the macro makes the tables element.
            XMLElement tableElement
                    = cstElement.getChildByTagName(TABLES_TAG);
            // No tables means no results were exported, so there is nothing to enrich.
            if (tableElement == null) {
                return;
            }
            tableElement.setStringAttribute("icon", ELEMENT_ICON_NAME);
            // folders
            ArrayList<XMLElement> folderElements =
                    tableElement.getAllChildrenByTagName(FOLDER_TAG);
            for (XMLElement folderElement : folderElements) {
                folderElement.setStringAttribute("icon", ELEMENT_ICON_NAME);
                // results
                ArrayList<XMLElement> resultElements =
                        folderElement.getAllChildrenByTagName(RESULT_TAG);
                for (XMLElement resultElement : resultElements) {
                    resultElement.setStringAttribute("icon", ELEMENT_ICON_NAME);
                    // Each result's file attribute is the .mfr path written by the macro; a result
                    // without it is skipped inside processResultFile().
                    processResultFile(resultElement,
                            resultElement.getStringAttribute(
                                    RESULT_FILE_ATTR));
                }
            }
        }
    }

    /**
     * Parses only the .mfr header and adds an x and a y child to the result. Each child gets its
     * label (falling back to "X"/"Y" when blank), its point count, datatype scalar for exactly one
     * point and vector otherwise, and a path and a name derived from the result name. The parser
     * is always closed.
     */
    private void processResultFile(XMLElement resultElement,
            String resultFileName) throws Exception {
        if (resultFileName == null) {
            return;
        }
        File resultFile = new File(resultFileName);

        // parse
        CSTParser parser = new CSTParser(resultFile);
        parser.open();
        try {
        parser.parseHeader();
        resultElement.setStringAttribute(TITLE_ATTR, parser.getTitle());
        resultElement.setStringAttribute(CURVELABEL_ATTR, parser.getCurveLabel());
        resultElement.setStringAttribute(IMPEDANCE_ATTR, parser.getImpedance());

        XMLElement xElement
                = new XMLElement(XVECTOR_TAG);
        String label = parser.getXLabel();
        // Example: a result named "S\S11" gives the path "S\S11\xvector".
        String name = resultElement.getStringAttribute(NAME_ATTR)
                + '\\' + XVECTOR;
        if (label == null || label.trim().equals("")) {
            label = X_ATTR_LABEL;
        }
        xElement.setStringAttribute(LABEL_ATTR, label);
        xElement.setIntAttribute(NPOINTS_ATTR, parser.getPointsNum());
        if (parser.getPointsNum() == 1) {
            xElement.setStringAttribute("datatype", "scalar");
        } else {
            xElement.setStringAttribute("datatype", "vector");
        }
        xElement.setStringAttribute(PARAM_PATH_ATTR, name);
        // Keeps everything up to and including the last backslash and swaps the suffix for the
        // label, e.g. "S\S11\xvector" with label "Frequency" gives "S\S11\Frequency".
        xElement.setStringAttribute(NAME_ATTR, name.substring(0, name.lastIndexOf('\\') + 1) + label);
        xElement.setStringAttribute("icon", RESULT_ICON_NAME);
        xElement.setStringAttribute("label", label);


        XMLElement yElement
                = new XMLElement(YVECTOR_TAG);
        label = parser.getYLabel();
        name = resultElement.getStringAttribute(NAME_ATTR)
                + '\\' + YVECTOR;
        if (label == null || label.trim().equals("")) {
            label = Y_ATTR_LABEL;
        }
        yElement.setStringAttribute(LABEL_ATTR, label);
        yElement.setIntAttribute(NPOINTS_ATTR, parser.getPointsNum());
        if (parser.getPointsNum() == 1) {
            yElement.setStringAttribute("datatype", "scalar");
        } else {
            yElement.setStringAttribute("datatype", "vector");
        }
        yElement.setStringAttribute(PARAM_PATH_ATTR, name);
        yElement.setStringAttribute(NAME_ATTR, name.substring(0, name.lastIndexOf('\\') + 1) + label);
        yElement.setStringAttribute("icon", RESULT_ICON_NAME);

        // Both children are added only after the header parsed successfully; a parse failure
        // propagates and leaves the result without vectors.
        resultElement.addChild(xElement);
        resultElement.addChild(yElement);

        } finally {
            parser.close();
        }
    }

    /**
     * Runs one design. It writes the macro with the input values, prepares the driver files,
     * launches the child and monitors it. On exit code 0 it reads every output port from the
     * exported .mfr files. Whatever happens, the finally block cleans up the child and closes the
     * logs, and the child's exit value is returned.
     */
    @Override
    public int start() throws Exception {

        int exitValue = 0;

        try {
            // Log temp dir
            setJobLogDir(getJobBean().getJobLogDir());

            // work dir
            setProcessDir(getJobBean().getJobDir());
            setMacroBefore(getJobBean().getMacroBeforeFile());
            setMacroAfter(getJobBean().getMacroAfterFile());
            setProjectFile(getJobBean().getProjectFile());

            // Check if the job is run on a windows system
            if (!ShellEnvironment.isWindowsSystem()) {
                throw new Exception(ILLEGAL_OS_WINDOWS_REQUIRED);
            }

            File logOut = new File(jobLogDir, STDOUT_FILENAME);
            File logErr = new File(jobLogDir, STDERR_FILENAME);
            logOutWriter = new PrintWriter(new FileOutputStream(logOut), true);
            logErrWriter = new PrintWriter(new FileOutputStream(logErr), true);

            // A kill() that arrived before this point prevents the launch; kill() is called again
            // to stop anything already recorded in the .pid file.
            if (!isKilled) {
                pidFile = new File(processDir, ".pid");
                // Create the macro script with all the information of the problem.
                try {
                    // Any failure while writing the macro, including a null or NaN input, is
                    // wrapped under CANNOT_CREATE_SCRIPT_LABEL with the cause kept.
                    createScriptFile();
                } catch (Exception e) {
                    throw new Exception(CANNOT_CREATE_SCRIPT_LABEL, e);
                }

                // create driver file
                createDriverFiles();

                ProcessBuilder pb = new ProcessBuilder();
                pb.directory(processDir);
                // The run-flow overload reads the scriptFile field that createScriptFile() has
                // just set.
                setArgs(pb);

                processChild
                        = new NativeProcess(pb, logOutWriter, logErrWriter);

                processChild.monitor(80);

                exitValue = processChild.getExitValue();

                // A nonzero exit code aborts before getOutputVars(), so the output ports keep
                // their previous values.
                if (exitValue != 0) {
                    throw new Exception();
                }

                // Read the output values
                getOutputVars();

            } else {
                // Reached only when isKilled was already set before the launch.
                kill();
            }

        } finally {
            // The half-second pause runs before cleanup on every path, including failures.
            Thread.sleep(500);
            if (processChild != null) {
                try {
                    processChild.cleanUp();
                    processChild.destroy();
                } catch (Exception e) {
                    System.err.println(e);
                }
            }
            if (logOutWriter != null) {
                logOutWriter.close();
            }
            if (logErrWriter != null) {
                logErrWriter.close();
            }
        }
        return(exitValue);
    }

    /**
     * Destroys the child if one exists and closes both writers; errors from destroy are printed
     * rather than thrown, so the writers are still closed.
     */
    @Override
    public void dispose() throws Exception {

        if (processChild != null) {
            try {
                processChild.destroy();
            } catch (Exception e) {
                System.err.println(e);
            }
        }
        if (logOutWriter != null) {
            logOutWriter.close();
        }
        if (logErrWriter != null) {
            logErrWriter.close();
        }

    }

    /**
     * Reports the job as alive unconditionally; it does not consult processChild.
     */
    @Override
    public boolean isAlive() {
        return(true);
    }

    /**
     * Sets isKilled first so a later start() will not launch. It then tries to terminate the PID
     * recorded in the .pid file and finally destroys processChild if it has not finished. Every
     * failure is printed as CANNOT_KILL_LABEL, never thrown.
     */
    @Override
    public void kill() {
        isKilled = true;
        try {
            // get pid from .pid file
            int pid = -1;
            try {
                // Returns -1 when the .pid file is absent or unreadable; a file without a "pid"
                // key makes parseInt throw, which is caught here.
                pid = processPidFile();
            } catch (Exception e) {
                System.err.println(CANNOT_KILL_LABEL);
            }
            // The recorded PID is killed separately from destroying processChild.
            if (pid != -1) {
                System.err.println(KILLED_LABEL);
                // kill pid
                WindowsUtils.killPid(pid);
            }
            // processChild may still be null when kill() runs before start() has launched
            // anything.
            if (processChild != null && !processChild.isDone()) {
                processChild.destroy();
            }
        } catch (Exception e) {
            System.err.println(CANNOT_KILL_LABEL);
        }
    }

    /**
     * Copies a classpath resource byte for byte into the given file, marks it executable for the
     * owner only and schedules deletion at JVM exit. Exceptions are printed and not rethrown, so
     * callers must check the file themselves.
     */
    private synchronized void getDriver(File driverFile,
            String resourceString) {
        try {
            IOUtils.binFileFromInputStream(getClass().getClassLoader().getResourceAsStream(resourceString), driverFile);
            driverFile.setExecutable(true, true);
            driverFile.deleteOnExit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves the three external pieces setArgs() needs: cscript.exe, the driver (the bean's, or
     * defaultDriverFile when that is null or unreadable) and the executable. It throws
     * FileNotFoundException when cscript or the executable cannot be read.
     */
    private synchronized void createDriverFiles() throws Exception {

        cscriptExe = Resources.getGlobalFile("cscript.exe");

        // cscript is required only on Windows; both flows reject other systems before calling
        // this.
        if (ShellEnvironment.isWindowsSystem() && (cscriptExe == null
                || !cscriptExe.canRead())) {
            throw new FileNotFoundException(CANNOT_FIND_CSCRIPT_LABEL
                    + " cscript.exe");
        }

        // get driver
        driverFile = getUriHandler().resolve(
                getJobBean().getDriverFile());
        // This fallback dereferences defaultDriverFile, so init() must have run.
        if (driverFile == null
                || !driverFile.canRead()) {
            System.out.println("Use default driver: "
                    + defaultDriverFile.getAbsolutePath());
            driverFile = defaultDriverFile;
        }

        File executableFile = CSTUtils.getCSTEXEFile();

        // CHECK_CST_PREFS is printed to stderr before the exception so the log points at the
        // preferences.
        if (executableFile == null || !executableFile.canRead()) {
            System.err.println(CHECK_CST_PREFS);
            throw new FileNotFoundException(CANNOT_FIND_EXEFILE_LABEL
                    + " " + executableFile);
        }
    }

    /**
     * Builds the run-flow command line with the same positional layout as the introspection
     * overload; only positions 10 to 12 differ.
     */
    private void setArgs(ProcessBuilder pb) throws Exception {
        String projectFileName = projectFile.getName().substring(0,
                projectFile.getName().lastIndexOf('.'));

        String executablePath = (CSTUtils.getCSTEXEFile() == null) ? ""
                : CSTUtils.getCSTEXEFile().getCanonicalPath();
        pb.command().add(cscriptExe.getCanonicalPath());                      //    cscript.exe                       0
        pb.command().add("//Nologo");                                         //    //Nologo                          1
        pb.command().add(launcherFile.getCanonicalPath());                    //    cstLauncher.vbs                   2
        pb.command().add(driverFile.getCanonicalPath());                      //    driver.bat                        3
        pb.command().add(executablePath);                                     //    CST EXE                           4
        pb.command().add("-" + getJobBean().getApplication());              //    CST solver                        5
        pb.command().add(projectFile.getCanonicalPath());                     // 6   orig.cst
        pb.command().add(scriptFile.getCanonicalPath());                      // 7   VB script
        pb.command().add(new File(projectFile.getParentFile(), projectFileName
                + ".par").getCanonicalPath());                                // 8  */.par
        pb.command().add(pidFile.getCanonicalPath());                         // 9  */.pid
        // Position 10 set to "false" selects a normal run in the launcher.
        pb.command().add("false");                                            //    introspection? No               10
        // Absolute paths in processDir, not jobLogDir, where the Java-side writers log.
        pb.command().add((new File(processDir, STDOUT_FILENAME)).getCanonicalPath()); // out.log      11
        pb.command().add((new File(processDir, STDERR_FILENAME)).getCanonicalPath()); // err.log      12
    }

    /**
     * Writes the run macro. The order is: locale, bean variables, open the project copy, store
     * every input value, the user macros around Rebuild and solver according to the solver type,
     * optional geometry exports, .mfr export of each output port, then Save.
     */
    private void createScriptFile() throws Exception {
        String projectFileName
                = projectFile.getName().substring(0,
                projectFile.getName().lastIndexOf('.'));

        scriptFile = new File(processDir, projectFileName + ".bas");

        PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));
        try {
            // head
            writer.println("Sub Main()");
            writer.println("SetLocale(1033)");
            writer.println("");

            setEnvVariables(writer);

            // Opens the project file of the same name inside processDir, not the original at
            // projectFile.
            writer.println("OpenFile(\"" + new File(processDir,
                    projectFile.getName()).getCanonicalPath() + "\")");

            // write input values
            for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
                // Every input port must be a CSTPort mapped to a Double; a null or NaN value
                // aborts the macro with INPUT_VARIABLE_IS_NAN_LABEL.
                CSTPort cstPort = (CSTPort) dataPort;
                String paramName = cstPort.getName();
                Double value = (Double) getJobBean().getInputPorts().get(dataPort);
                if (value == null || Double.isNaN(value)) {
                    throw new Exception(INPUT_VARIABLE_IS_NAN_LABEL);
                }
                // The value goes through Double's string form, e.g. port "w" with 2.5 writes
                // StoreParameter "w", 2.5.
                writer.println("StoreParameter \"" + paramName
                        + "\", " + value);
            }

            // Resulting order by solver type. NONE: Rebuild, before-macro,
            // EvaluateResultTemplates, after-macro. UPDATE: before-macro, UpdateResults,
            // after-macro. Any other type: before-macro, Rebuild, solver start,
            // EvaluateResultTemplates, after-macro. A null solver type throws at the first equals
            // call.
            Integer solverType = getJobBean().getSolver();

            // user macro to be executed before rebuild
            if (macroBefore != null
                    && !solverType.equals(CSTNode.NONE_KEY)) {
                generateUserMacroCode(writer, macroBefore);
            }

            if (!solverType.equals(CSTNode.UPDATE_KEY)) {
                writer.println("Rebuild()");
            }

            // without solver, the user macro is executed after rebuild
            if (macroBefore != null
                    && solverType.equals(CSTNode.NONE_KEY)) {
                generateUserMacroCode(writer, macroBefore);
            }

            if (!solverType.equals(CSTNode.NONE_KEY)) {
                generateSolverCode(writer, solverType);
            }

            if (!solverType.equals(CSTNode.UPDATE_KEY)) {
                writer.println("EvaluateResultTemplates");
            }

            // user macro to be executed after the solver run
            if (macroAfter != null) {
                generateUserMacroCode(writer, macroAfter);
            }

            // export results
            int index = projectFile.getName().lastIndexOf('.');
            String nameWithoutSuffix = projectFile.getName().substring(0,
                    index);

            // Export errors are ignored inside the macro, so a failed IGES/STL/SAT/DXF export does
            // not stop the output extraction or the Save.
            writer.println("On Error Resume Next");
            if (getJobBean().isExportIGES()) {
                writer.println("With IGES");
                writer.println("    .Reset");
                writer.println("    .FileName \""
                        + new File(processDir, nameWithoutSuffix).getAbsolutePath()
                        + ".igs\"");
                writer.println("    .WriteAll");
                writer.println("End With");
            }
            if (getJobBean().isExportSTL()) {
                writer.println("With STL");
                writer.println("    .Reset");
                writer.println("    .FileName \""
                        + new File(processDir, nameWithoutSuffix).getAbsolutePath()
                        + ".stl\"");
                writer.println("    .Write");
                writer.println("End With");
            }
            if (getJobBean().isExportSAT()) {
                writer.println("With SAT");
                writer.println("    .Reset");
                writer.println("    .FileName \""
                        + new File(processDir, nameWithoutSuffix).getAbsolutePath()
                        + ".sat\"");
                writer.println("    .WriteAll");
                writer.println("End With");
            }
            if (getJobBean().isExportDXF()) {
                writer.println("With DXF");
                writer.println("    .Reset");
                writer.println("    .FileName \""
                        + new File(processDir, nameWithoutSuffix).getAbsolutePath()
                        + ".dxf\"");
                writer.println("    .Write");
                writer.println("End With");
            }
            // Restores normal error handling, so failures in the output extraction that follows
            // stop the macro.
            writer.println("On Error GoTo 0");

            // write output values code
            generateOutVarExtraction(writer);

            // tail
            writer.println("");
            writer.println("Save");
            writer.println("");
            writer.println("End Sub");

        } finally {
            writer.close();
        }
    }

    /**
     * Emits a VB assignment for each of the four variable names the bean configures; a null or
     * blank name is skipped. Working directory, user and project values are quoted strings, and
     * the design id is written unquoted.
     */
    private void setEnvVariables(PrintWriter writer) {
        // set env variables
        String cwdVar = getJobBean().getCwdVar();
        if (cwdVar != null
                && !cwdVar.trim().equals("")) {
            writer.println(cwdVar + " = \"" + processDir.getAbsolutePath() + "\"");
        }

        String idVar = getJobBean().getIdVar();
        if (idVar != null
                && !idVar.trim().equals("")) {
            // No quotes, so the design id is written as a bare literal expression in the macro.
            writer.println(idVar + " = " + getJobBean().getDesignId());
        }

        String userVar = getJobBean().getUserVar();
        // The condition checks the JVM's user.name property, but the value written is the bean's
        // user name.
        if (System.getProperty("user.name") != null
                && userVar != null
                && !userVar.trim().equals("")) {
            writer.println(userVar + " = \"" + getJobBean().getUserName()
                    + "\"");
        }

        String prjVar = getJobBean().getPrjVar();
        if (prjVar != null
                && !prjVar.trim().equals("")) {
            writer.println(prjVar + " = \"" + getJobBean().getProjectName()
                    + "\"");
        }
    }

    /**
     * Inlines a user macro file between marker comment lines; a relative path is resolved against
     * processDir.
     */
    private void generateUserMacroCode(PrintWriter writer,
            File macroFile) throws Exception {

        if (!macroFile.isAbsolute()) {
            macroFile = new File(processDir,
                    macroFile.getPath());
        }

        writer.println("");
        writer.println("'---User macro BEGIN---");
        BufferedReader br = new BufferedReader(new FileReader(macroFile));
        try {
            String line = "";
            // line starts as "", so an empty line is written first; the loop ends after readLine()
            // returns null, which is never written.
            while (line != null) {
                writer.println(line);
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        writer.println("");
        writer.println("'---User macro END---");
        writer.println("");
    }

    /**
     * Maps the solver key to the macro command that starts it, followed by a blank line. A key
     * matching no branch writes only the blank line.
     */
    private void generateSolverCode(PrintWriter writer,
            Integer solverType) {
        if (solverType.equals(CSTNode.TRANSIENT_KEY)) {
            writer.println("Solver.Start()");
        } else if (solverType.equals(CSTNode.FREQUENCY_DOMAIN_KEY)) {
            writer.println("FDSolver.Start()");
        } else if (solverType.equals(CSTNode.EIGENMODE_AKS_KEY)) {
            // Both eigenmode keys call AKSStart after selecting the method; only the argument to
            // EigenmodeSolverType differs.
            writer.println("Solver.EigenmodeSolverType(\"AKS\")");
            writer.println("Solver.AKSStart()");
        } else if (solverType.equals(CSTNode.EIGENMODE_JDM_KEY)) {
            writer.println("Solver.EigenmodeSolverType(\"JDM\")");
            writer.println("Solver.AKSStart()");
        } else if (solverType.equals(CSTNode.INTEGRAL_EQUATIONS_KEY)) {
            writer.println("FDSolver.Method(\"Surface Mesh\")");
            writer.println("FDSolver.Start()");
        } else if (solverType.equals(CSTNode.E_STATIC_KEY)) {
            writer.println("EStaticSolver.Start()");
        } else if (solverType.equals(CSTNode.M_STATIC_KEY)) {
            writer.println("MStaticSolver.Start()");
        } else if (solverType.equals(CSTNode.STATIONARY_CURRENT_KEY)) {
            writer.println("StationaryCurrentSolver.Start()");
        } else if (solverType.equals(CSTNode.LF_KEY)) {
            writer.println("LFSolver.Start()");
        } else if (solverType.equals(CSTNode.THERMAL_KEY)) {
            writer.println("ThermalSolver.Start()");
        } else if (solverType.equals(CSTNode.WAKEFIELD_KEY)) {
            writer.println("Solver.Start()");
        } else if (solverType.equals(CSTNode.PARTICLE_TRACKING_KEY)) {
            writer.println("TrackingSolver.Start()");
        } else if (solverType.equals(CSTNode.PIC_KEY)) {
            writer.println("PICSolver.Start()");
        } else if (solverType.equals(CSTNode.UPDATE_KEY)) {
            writer.println("UpdateResults");
        }

        writer.println("");
    }

    /**
     * For each output port, adds macro code that exports the port's result tree item to
     * output/<path with '^' for '\'>.mfr. Nothing is emitted when there are no output ports.
     */
    private void generateOutVarExtraction(PrintWriter writer) throws IOException {

        if (getJobBean().getOutputPorts().size() > 0) {
            File outputDir = new File(processDir,
                    "output");
            outputDir.mkdir();

            writer.println("");
            writer.println("Set fso = CreateObject(\"Scripting.FileSystemObject\")");

            for (DataPort port : getJobBean().getOutputPorts().keySet()) {
                CSTPort cstPort = (CSTPort) port;
                String paramDir = cstPort.getParamDir();
                // Same naming as the introspection export and extractOutputValue(), e.g. "S\S11"
                // gives "S^S11.mfr".
                File resultFile = new File(outputDir, paramDir.replace('\\', '^') + ".mfr");

                // skip results whose file already exists
                writer.println("If Not fso.FileExists(\""
                        + resultFile.getCanonicalPath() + "\") Then");

                writer.println("    SelectTreeItem(\"" + paramDir + "\")");
                // Exports only when SelectTreeItem really selected that path; otherwise no file is
                // written for the port.
                writer.println("    If \"" + paramDir + "\" = GetSelectedTreeItem Then");
                writer.println("        resultFileName = \"" + resultFile.getCanonicalPath() + "\"");
                writer.println("        StoreCurvesInASCIIFile(resultFileName)");
                writer.println("    End If");
                writer.println("End If");
            }
        }
    }

    /**
     * Reads the .pid file as a Properties file and returns its "pid" entry, or -1 when the file is
     * missing or unreadable. The stream is closed even if parsing fails.
     */
    private int processPidFile() throws Exception {
        if (pidFile != null
                && pidFile.canRead()) {
            FileInputStream stream = new FileInputStream(pidFile);
            Properties table = new Properties();
            try {
                table.load(stream);
                return Integer.parseInt((String) table.get("pid"));
            } finally {
                stream.close();
            }
        }
        return -1;
    }

    /**
     * Replaces each output port's value with the one parsed from its .mfr file. The first failure
     * is logged with the port name and rethrown, so later ports keep their old values.
     */
    private void getOutputVars() throws Exception {

        for (DataPort port : getJobBean().getOutputPorts().keySet()) {
            CSTPort cstPort = (CSTPort) port;
            try {
                getJobBean().getOutputPorts().put(cstPort,
                        extractOutputValue(cstPort));
            } catch (Exception extractOutputException) {
                extractOutputException.printStackTrace();
                System.err.println(CANNOT_GET_OUTPUT_LABEL
                        + ": " + cstPort.getName());
                // Rethrown so start() fails instead of returning with incomplete outputs.
                throw extractOutputException;
            }
        }
    }

    /**
     * Parses the whole .mfr file for the port, closing the parser before the data is read back.
     * The port's data class chooses the shape: Double takes the first value and double[] takes the
     * full array; any other class throws IllegalArgumentException.
     */
    private Object extractOutputValue(CSTPort cstPort) throws Exception {
        String paramDir = cstPort.getParamDir();
        File resultFile = new File(new File(processDir,
                "output"), paramDir.replace('\\', '^') + ".mfr");

        // parse
        CSTParser parser = new CSTParser(resultFile);
        parser.open();
        try {
            parser.parse();
        } finally {
            parser.close();
        }

        if (cstPort.getDataClass().equals(Double.class)) {
            return extractOutputDouble(cstPort,
                    parser);
        } else if (cstPort.getDataClass().equals(double[].class)) {
            return extractOutputVector(cstPort,
                    parser);
        } else {
            throw new IllegalArgumentException("Wrong result type class "
                    + cstPort.getDataClass().getName()
                    + " for variable " + cstPort.getLabel());
        }
    }

    /**
     * Only "xvector" and "yvector" are accepted as parameter names; an empty value array makes
     * index 0 throw.
     */
    private Double extractOutputDouble(CSTPort cstPort,
            CSTParser parser) throws Exception {
        if (cstPort.getParamName().equals(XVECTOR)) {
            return parser.getXValues()[0];
        } else if (cstPort.getParamName().equals(YVECTOR)) {
            return parser.getYValues()[0];
        } else {
            throw new IllegalArgumentException("Wrong result type "
                    + cstPort.getParamName()
                    + " for variable " + cstPort.getLabel());
        }
    }

    /**
     * Returns the parser's x or y array itself, selected by the same parameter names as
     * extractOutputDouble().
     */
    private double[] extractOutputVector(CSTPort cstPort,
            CSTParser parser) throws Exception {
        if (cstPort.getParamName().equals(XVECTOR)) {
            return parser.getXValues();
        } else if (cstPort.getParamName().equals(YVECTOR)) {
            return parser.getYValues();
        } else {
            throw new IllegalArgumentException("Wrong result type "
                    + cstPort.getParamName()
                    + " for variable " + cstPort.getLabel());
        }
    }

    /**
     * Each setter resolves the bean URI to a local File through the URI handler; both flows call
     * them before using the fields.
     */
    public void setJobLogDir(URI jobLogDir) throws Exception {
        this.jobLogDir = getUriHandler().resolve(jobLogDir);
    }

    public void setProcessDir(URI processDir) throws Exception {
        this.processDir = getUriHandler().resolve(processDir);
    }

    public void setMacroBefore(URI macroBefore) throws Exception {
        this.macroBefore = getUriHandler().resolve(macroBefore);
    }

    public void setMacroAfter(URI macroAfter) throws Exception {
        this.macroAfter = getUriHandler().resolve(macroAfter);
    }

    public void setProjectFile(URI projectFile) throws Exception {
        this.projectFile = getUriHandler().resolve(projectFile);
    }
}
