package it.velrotix.integration.solidworks.job;

import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.integration.solidworks.SolidWorksFlowUtils;
import it.velrotix.integration.solidworks.activex.SolidWorksApplication;
import it.velrotix.integration.solidworks.activex.flowsimulation.FlowSimulationObject;
import it.velrotix.integration.solidworks.props.SolidWorksFlowPort;
import it.velrotix.integration.solidworks.props.SolidWorksPort;
import it.velrotix.integration.solidworks.workflow.SolidWorksFlowNode;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksFlowNodeManager;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Integration class for SolidWorks.
 *
 */
public class SolidWorksFlowIntegration extends SolidWorksIntegration {

    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(SolidWorksFlowIntegration.class.getName());
    /** Cscript exe. */
    public static final String CSCRIPT_EXE = "cscript.exe";

    /** Introspection is empty label. */
    public final static String INTROSPECTION_IS_EMPTY_LABEL = SolidWorksNodeManager.getString("solidworks.intro.error.intro.isempty");
    /** Update error label. */
    private static final String UPDATE_ERROR_LABEL = SolidWorksNodeManager.getString("solidworks.job.error.update");
    /** Message document closed label. */
    private static final String MESSAGE_DOCUMENT_CLOSED_OK = SolidWorksNodeManager.getString("solidworks.job.message.doc.closed.ok");
    /** Message equations setup label. */
    private static final String MESSAGE_EQUATIONS_SETUP_OK = SolidWorksNodeManager.getString("solidworks.job.message.equation.ok");
    /** Test API label. */
    private static final String API_TEST_OK = SolidWorksNodeManager.getString("solidworks.test.check.api.ok");
    /** Test API label. */
    private static final String API_TEST_KO = SolidWorksNodeManager.getString("solidworks.test.check.api.ko");
    /** Test Preferences label. */
    private static final String PREFERENCES_TEST_KO = SolidWorksNodeManager.getString("solidworks.test.check.preferences.ko");

    /** Launcher logout filename. */
    private static final String LAUNCHER_STDOUT_FILENAME = SolidWorksNodeManager.getString("solidworksflow.launcher.logout.name");
    /** Launcher logerr filename. */
    private static final String LAUNCHER_STDERR_FILENAME = SolidWorksNodeManager.getString("solidworksflow.launcher.logerr.name");
    /** SolidWorks application standard out log file name. */
    private static final String APPL_STDOUT_FILENAME = SolidWorksNodeManager.getString("solidworksflow.job.exappl.log.out");
    /** SolidWorks application standard err log file name. */
    private static final String APPL_STDERR_FILENAME = SolidWorksNodeManager.getString("solidworksflow.job.exappl.log.err");
    /** SolidWorks flowsimulation application standard out log file name. */
    private static final String STDOUT_FILENAME = SolidWorksNodeManager.getString("solidworksflow.job.appl.log.out");
    /** SolidWorks flowsimulation application standard err log file name. */
    private static final String STDERR_FILENAME = SolidWorksNodeManager.getString("solidworksflow.job.appl.log.err");

    /** Node preferences. */
    private final SolidWorksFlowUtils nodePreferences;

    /** Flow executable property. */
    private File exeSolidWorks;

    /** Wrapper object. */
    private FlowSimulationObject flowSimulationObj;

    /** Process log directory. */
    private File processLogDir;
    /** Launcher program. */
    private File launcherFile;
    /** Driver program setting environment variables. */
    private File defaultDriverFile;
    /** Macro to run FlowSimulation analysis. */
    private File macroFlowFile;

    /** Way to avoid to create every time fluid. */
    private boolean firstDes = true;

    /**
     * Creates a new instance.
     */
    public SolidWorksFlowIntegration() {
        this(SolidWorksFlowNodeManager.getNodePreferences());
    }

    /**
     * Instantiates a new Solid works flow integration.
     *
     * @param utils the utils
     */
    public SolidWorksFlowIntegration(SolidWorksFlowUtils utils) {
        nodePreferences = utils;
    }

    @Override
    public void init() throws Exception {
        ActiveXObjectBuilderFactory.defaultBuilder();
        initSolidWorks();
        exeSolidWorks = nodePreferences.getExecutableFileProperty();
    }

    public String performTest(int step) throws Exception {
        // Step numbers follow the order of the labels returned by
        // SolidWorksFlowIntegrationHelper.getTestSet: 0 checks preferences, 1 checks the API.
        switch (step) {
        case 0:
            return checkPreferences();
        case 1:
            return checkAPIInstallation();
        default:
            throw new IllegalArgumentException("No such test");
        }
    }

    /**
     * Tests if the API works correctly.
     *
     * @return the string
     * @throws Exception the exception
     */
    private String checkAPIInstallation() throws Exception {
        Boolean out;
        try {
            flowSimulationObj = new FlowSimulationObject();
            out = flowSimulationObj.initializeAPIAndExeSettings();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return out.booleanValue() ? API_TEST_OK : API_TEST_KO;
    }

    /**
     * Tests if the preferences are ok.
     *
     * @return the string
     * @throws Exception the exception
     */
    private String checkPreferences() throws Exception {
        Boolean out;
        try {
            out = nodePreferences.checkFiles();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        // An empty string means the preferences passed.
        return out.booleanValue() ? "" : PREFERENCES_TEST_KO;
    }

    /**
     * Initialize SolidWorks.
     *
     * @throws Exception the exception
     */
    private void initSolidWorks() throws Exception {
        // The ActiveX builder is initialised in STA mode before any COM wrapper is created.
        ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
        Boolean flowsimulationIsok = nodePreferences.checkFiles();
        Boolean isFlowEnabled = nodePreferences.isFlowEnabled();
        // flowSimulationObj stays null unless the preference files check out and flow is enabled.
        // Every later use either checks for null or repeats these two checks.
        if (flowsimulationIsok && isFlowEnabled) {
            flowSimulationObj = new FlowSimulationObject();
        }
        solidWorksApplication = new SolidWorksApplication();
        solidWorksApplication.setVisible(false);
    }

    @Override
    public void kill() throws Exception {
        // The SolidWorks application is killed before the FlowSimulation object.
        super.kill();
        if (flowSimulationObj != null) {
            flowSimulationObj.kill();
        }
    }

    @Override
    protected void setup() throws Exception {
        super.setup();
        // The launcher and simulation logs written by runScript go in this directory.
        processLogDir = resolve(getJobBean().getJobLogDir());
    }

    @Override
    public int start() throws Exception {
        // Order matters: equations are applied and the model rebuilt before the macro runs,
        // outputs are read and exports written, and the document is saved and closed before
        // FlowSimulation opens the same model file.
        boolean launched = false;
        try {
            openModelRun();
            setNewEquations(modelDoc2, getJobBean().getInputPorts());
            System.out.println(MESSAGE_EQUATIONS_SETUP_OK);
            boolean rebuild = solidWorksApplication.rebuild();
            if (!rebuild) {
                throw new Exception(UPDATE_ERROR_LABEL);
            }
            executeMacro(macroBeforeFile);
            getOutputVariables();
            exportDocuments();
            modelDoc2.save();
            closeDoc();
            System.out.println(MESSAGE_DOCUMENT_CLOSED_OK);
            Boolean simulationIsOk = nodePreferences.checkFiles();
            Boolean flowEnabled = nodePreferences.isFlowEnabled();
            Boolean keepAlive = nodePreferences.isKeepAlive();
            // The same two checks decide whether initSolidWorks created flowSimulationObj, so the
            // object is non-null inside this branch.
            if (simulationIsOk && flowEnabled) {
                flowSimulationObj.setModel(modelFile);
                createDriverFiles();
                createFlowMacro();
                // The launcher script starts the FlowSimulation process only on the first design
                // or when keep-alive is off. Otherwise the process from an earlier design is
                // reused.
                if (!keepAlive || firstDes) {
                    runScript();
                    launched = true;
                    flowSimulationObj.calculatePid(processDir);
                }
                flowSimulationObj.initializeAPIAndExeSettings();
                flowSimulationObj.loadSettings();
                flowSimulationObj.getFluidDynamicObj();
                setSWFlowInput();
                flowSimulationObj.run();
                getOutputFlowVariables();
            }
        } finally {
            if (flowSimulationObj != null) {
                flowSimulationObj.closeFlowDoc();
            }
            solidWorksApplication.closeAllDocuments();
            // Clearing firstDes here, in the finally block, means a later design with keep-alive
            // on skips the launcher even if this run failed after the launcher ran. The flag is
            // only cleared when the flow object exists and the launcher was run.
            if (flowSimulationObj != null && launched) {
                firstDes = false;
            }
            // Runs even when the job fails. It keeps a copy of the model named "<name>_copy.<ext>"
            // in the process directory and then deletes the original, unless it is still the
            // user's non-relative model, which was never copied. For example, "pump.SLDPRT"
            // becomes "pump_copy.SLDPRT". The model file name is assumed to have an extension.
            String fileName = IOUtils.getNameWithoutExtension(modelFile);
            String fileExtension = modelFile.getName().substring(fileName.length() + 1);
            File modelFileCopy = new File(processDir, fileName + "_copy." + fileExtension);
            IOUtils.copyFile(modelFile, modelFileCopy);
            deleteModelFile();
            if (modelDoc2 != null) {
                modelDoc2.safeRelease();
            }
        }
        return 0;
    }

    /**
     * Run script.
     *
     * @throws Exception the exception
     */
    private void runScript() throws Exception {
        File logOut = new File(processLogDir, STDOUT_FILENAME);
        File logErr = new File(processLogDir, STDERR_FILENAME);
        // Auto-flush is on, so the child's output reaches the log files as it is written. The logs
        // go to the job log directory, not to processDir.
        PrintWriter outLog = new PrintWriter(new FileOutputStream(logOut), true);
        PrintWriter errLog = new PrintWriter(new FileOutputStream(logErr), true);
        ProcessBuilder pb = new ProcessBuilder();

        pb.directory(processDir);
        setFlowProcess(pb);
        NativeProcess child = new NativeProcess(pb, outLog, errLog);
        child.monitor(80);
    }

    /**
     * Creates the launcher and driver files used to start FlowSimulation.
     *
     * @throws Exception the exception
     */
    public void createDriverFiles() throws Exception {
        // creating environment files (platform dependent)
        if (ShellEnvironment.isWindowsSystem()) {
            launcherFile = File.createTempFile("flowSimulationLauncher", ".vbs", getTempDir());
            getDriver(launcherFile, SolidWorksFlowNode.LAUNCHER_FILE_WIN);

            defaultDriverFile = File.createTempFile("flowSimulationDriver", ".bat", getTempDir());
            getDriver(defaultDriverFile, SolidWorksFlowNode.DRIVER_WIN);
        }
        // Only Windows creates these files. On any other system launcherFile stays null and this
        // throws.
        if (launcherFile == null || !launcherFile.canRead()) {
            throw new FileNotFoundException("cannot find launcher " + launcherFile);
        }
        if (defaultDriverFile == null || !defaultDriverFile.canRead()) {
            throw new FileNotFoundException("cannot find driver " + defaultDriverFile);
        }
    }

    /**
     * Create FlowSimulation macro file. This file is used to manage the Flow Simulation way to operate in the
     * application, the purpose is to skip the API interactions with the version of SolidWorks contain in the node.
     *
     * @throws Exception the exception
     */
    public void createFlowMacro() throws Exception {
        // creating macro files (platform dependent)
        if (ShellEnvironment.isWindowsSystem()) {
            macroFlowFile = File.createTempFile("flowMacro", ".swp", getTempDir());
            getDriver(macroFlowFile, SolidWorksFlowNode.FLOW_MACRO_WIN);
        }
        if (macroFlowFile == null || !macroFlowFile.canRead()) {
            throw new FileNotFoundException("cannot find macro :  " + macroFlowFile);
        }
    }

    /**
     * Prepares the process builder to execute the application. Sets both the command and the environment variables.
     *
     * @param pb the pb
     * @throws Exception the exception
     */
    private void setFlowProcess(ProcessBuilder pb) throws Exception {
        // set command fields
        if (ShellEnvironment.isWindowsSystem()) {
            // check cscript exists
            if (Resources.getGlobalFile(CSCRIPT_EXE) == null || !Resources.getGlobalFile(CSCRIPT_EXE).canRead()) {
                throw new FileNotFoundException("CANNOT_FIND_CSCRIPT_LABEL " + CSCRIPT_EXE);
            }

            // The command line is: cscript //Nologo <launcher.vbs> <driver.bat> <launcher stdout>
            // <launcher stderr>. The two log paths are in processDir.
            pb.command().add(Resources.getGlobalFile(CSCRIPT_EXE).getCanonicalPath());
            pb.command().add("//Nologo");
            pb.command().add(launcherFile.getCanonicalPath());
            pb.command().add(defaultDriverFile.getCanonicalPath());
            pb.command().add(new File(processDir, LAUNCHER_STDOUT_FILENAME).getCanonicalPath());
            pb.command().add(new File(processDir, LAUNCHER_STDERR_FILENAME).getCanonicalPath());

        }
        /*
         * set process environment variables
         */
        pb.environment().put("FLOW_EXECUTABLE", exeSolidWorks.getAbsolutePath());
        pb.environment().put("FLOW_MACRO", macroFlowFile.getAbsolutePath());
        pb.environment().put("APPL_STDOUT", new File(processDir, APPL_STDOUT_FILENAME).getCanonicalPath());
        pb.environment().put("APPL_STDERR", new File(processDir, APPL_STDERR_FILENAME).getCanonicalPath());
        pb.environment().put("PIDFLOW", new File(processDir, "flow.pid").getCanonicalPath());
    }

    /**
     * Copies a bundled resource into the given file and makes it executable.
     *
     * @param driverFile the driver file
     * @param resourceString the resource string
     */
    private void getDriver(File driverFile, String resourceString) {
        try {
            // Failures are logged and the file is removed, so the caller's readability check fails.
            InputStream source = getClass().getClassLoader().getResourceAsStream(resourceString);
            IOUtils.binFileFromInputStream(source, driverFile);
            driverFile.setExecutable(true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            driverFile.delete();
        }
    }

    /**
     * Closes the model document.
     *
     * @throws Exception the exception
     */
    private void closeDoc() throws Exception {
        solidWorksApplication.closeDoc(modelFile.getName());

    }

    /**
     * Gets the value of all the FlowSimulation goal output variables.
     *
     * @throws Exception the exception
     */
    private void getOutputFlowVariables() throws Exception {
        for (DataPort port : getJobBean().getOutputPorts().keySet()) {
            SolidWorksFlowPort swPort = (SolidWorksFlowPort) port;
            String variableName = swPort.getName();
            try {
                String parameterPath = swPort.getName();
                // Port names are dot-separated paths. The checks match whole segments, so
                // "a.flowsimulation.goals.b" is a goal but "flowsimulationx.goals" is not.
                String[] pathSteps = parameterPath.split("\\.");
                ArrayList<String> parameters = new ArrayList<String>(Arrays.asList(pathSteps));
                // Only goal ports are read here. Other output ports keep their values from earlier
                // in the job.
                if (parameters.contains("flowsimulation") && parameters.contains("goals")) {
                    Double val = extractOutputVariables(pathSteps);
                    getJobBean().getOutputPorts().put(swPort, val);
                }
            } catch (Exception outputException) {
                LOGGER.log(Level.SEVERE, outputException.getMessage(), outputException);
                // Any failure reading a goal aborts the job and names the port. The cause is
                // logged first.
                throw new Exception("cannot get: " + variableName);
            }
        }
    }

    @Override
    protected boolean isSimulationPort(SolidWorksPort swPort) {
        String[] pathSteps = swPort.getName().split("\\.");
        ArrayList<String> parameters = new ArrayList<String>(Arrays.asList(pathSteps));
        // Any port whose path has a "flowsimulation" segment counts as a simulation port.
        return parameters.contains("flowsimulation");
    }

    /**
     * Sets the value of all the FlowSimulation input variables.
     *
     * @throws Exception the exception
     */
    private void setSWFlowInput() throws Exception {
        // Set the FlowSimulation variables that are not goals
        for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
            SolidWorksFlowPort swPort = (SolidWorksFlowPort) dataPort;
            String parameterPath = swPort.getName();
            int parameterType = swPort.getParameterType();

            String[] pathSteps = parameterPath.split("\\.");
            ArrayList<String> parameters = new ArrayList<String>(Arrays.asList(pathSteps));
            // Goals are outputs only, so flowsimulation paths that contain "goals" are never set
            // as inputs.
            if (parameters.contains("flowsimulation") && !parameters.contains("goals")) {
                flowSimulationObj.setInputParameter(pathSteps, parameterType, getJobBean().getInputPorts().get(dataPort));
            }
        }
    }

    /**
     * Reads the value of a FlowSimulation output.
     *
     * @param pathStep the path step
     * @return the double
     * @throws Exception the exception
     */
    private Double extractOutputVariables(String[] pathStep) throws Exception {
        return flowSimulationObj.getOut(pathStep);
    }

    @Override
    public int introspect() throws Exception {
        // Creates an empty document
        File resultFile = resolve(getJobBean().getIntrospectionFile());
        openModel();
        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        introDocument = documentBuilder.newDocument();

        //
        // creating root element
        //
        Element introElement = introDocument.createElement("INTROSPECTION");
        introElement.setAttribute("signature", getJobBean().getIntrospectionSignature());
        introDocument.appendChild(introElement);

        //
        // creating input node
        //
        Element inputs = introDocument.createElement("INPUT_INTRO");
        Element outputs = introDocument.createElement("OUTPUT_INTRO");
        // The CAD parameters are added before the FlowSimulation trees, so both sections list CAD
        // entries first.
        createCadIntro(inputs, outputs, "solidworksflow");
        createFlowSimulationIntro(inputs, outputs);
        introElement.appendChild(inputs);
        introElement.appendChild(outputs);

        // update parameters attributes
        updateParametersAttr(introElement);

        // Write the content into xml file
        XMLUtils.write(introDocument, resultFile);
        return 0;
    }

    /**
     * It is used by introspection to create FlowSimulation related values.
     *
     * @param inputs the inputs
     * @param outputs the outputs
     * @throws Exception the exception
     */
    private void createFlowSimulationIntro(Element inputs, Element outputs) throws Exception {
        // This follows the same keep-alive rule as start(), but it does not clear firstDes. A
        // later start() still runs the launcher once.
        Boolean keepAlive = nodePreferences.isKeepAlive();
        if (flowSimulationObj != null) {
            flowSimulationObj.setModel(modelFile);
            createDriverFiles();
            createFlowMacro();
            if (!keepAlive || firstDes) {
                runScript();
                flowSimulationObj.calculatePid(processDir);
            }
            flowSimulationObj.initializeAPIAndExeSettings();
            flowSimulationObj.loadSettings();
            flowSimulationObj.getFluidDynamicObj();
            flowSimulationObj.createTrees();

            // Each tree is appended only when createTrees produced it. An absent tree leaves the
            // section empty.
            if (flowSimulationObj.getInputTree() != null) {
                inputs.appendChild(introDocument.importNode(flowSimulationObj.getInputTree(), true));
            }
            if (flowSimulationObj.getOutputTree() != null) {
                outputs.appendChild(introDocument.importNode(flowSimulationObj.getOutputTree(), true));
            }
            flowSimulationObj.closeFlowDoc();
            if (modelDoc2 != null) {
                modelDoc2.safeRelease();
            }
        }
    }

    @Override
    public void dispose() throws Exception {
        try {
            flowSimulationObj.dispose();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "error to dispose flow simulation", e);
        }
        super.dispose();
    }

    @Override
    public boolean isAlive() {
        // With no flow object there is nothing to monitor, so the job reports itself alive.
        if (flowSimulationObj != null) {
            return flowSimulationObj.isALive();
        }
        return true;
    }
}
