/*
 * Defines a workflow node that runs an Adams View model and stores the settings for that run. It
 * holds a model URI, a charset, a line termination and the simulation options. Those options are
 * either a script file URI or a set of time, step, type and equilibrium values. The XMLElement
 * constructor reads the same attributes that toXMLElement writes, and each writes only one of the
 * two option branches. validate checks the model file, the executable, the step against the time,
 * and that each connected data node has a configured port. Other methods give locations in the
 * user data directory for the driver script and the introspection output.
 */
package it.velrotix.integration.adamsview.workflow;

import it.velrotix.integration.adamsview.AdamsviewUtils;
import it.velrotix.integration.adamsview.props.AdamsviewPort;
import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class AdamsviewNode extends ExitApplicationNode {

    public static final ImageIcon ICON16 = AdamsviewNodeManager.getIcon("adamsview.icon.16");
    public static final ImageIcon ICON24 = AdamsviewNodeManager.getIcon("adamsview.icon.24");
    public static final ImageIcon ICON36 = AdamsviewNodeManager.getIcon("adamsview.icon.36");
    public static final ImageIcon ICON48 = AdamsviewNodeManager.getIcon("adamsview.icon.48");
    private static final String MISSING_ADAMSVIEW_FILE = AdamsviewNodeManager.getString("adamsview.error.model.file");
    private static final String MISSING_ADAMSVIEW_EXE_FILE = AdamsviewNodeManager.getString("adamsview.error.exe.file");
    private static final String MISSING_ADAMSVIEW_RELATIVE_FILE = AdamsviewNodeManager.getString("adamsview.error.model.relative.file");
    private static final String MISSING_ADAMSVIEW_PARAMETERS = AdamsviewNodeManager.getString("adamsview.error.parameter");
    private static final String STEPSIZE_VALUE_GREATER_THAN_TIME_VALUE = AdamsviewNodeManager.getString("adamsview.error.stepsize");
    private static final String MISMATCH_SIZE_ADAMSVIEW_MESSAGE = AdamsviewNodeManager.getString("adamsview.error.mismatch.message");
    public static final String PREFIX = "AdamsView";
    /**
     * The name of the script provided to run the Adams View as Launcher
     */
    public static final String LAUNCHER_FILE_NAME_WIN = "adamsviewLauncher.vbs";
    /**
     * The prefix name of the {@link #LAUNCHER_FILE_NAME_WIN} file
     */
    public static final String LAUNCHER_FILE_NAME_WIN_PREFIX = "adamsviewLauncher";
    /**
     * The suffix name of the {@link #LAUNCHER_FILE_NAME_WIN} file
     */
    public static final String LAUNCHER_FILE_NAME_WIN_SUFFIX = ".vbs";
    /**
     * The name of the script provided to run the Adams View as Launcher
     */
    public static final String LAUNCHER_FILE_NAME_UNIX = "adamsviewlauncher.sh";
    /**
     * The prefix name of the {@link #LAUNCHER_FILE_NAME_UNIX} file
     */
    public static final String LAUNCHER_FILE_NAME_UNIX_PREFIX = "adamsviewlauncher";
    /**
     * The suffix name of the {@link #LAUNCHER_FILE_NAME_UNIX} file
     */
    public static final String LAUNCHER_FILE_NAME_UNIX_SUFFIX = ".sh";
    /**
     * The name of the Adams View output file that represents the model
     * parameters
     */
    public static final String INTROSPECTION_FILE_NAME = "introspection.xml";

    /**
     * The name of the custom driver script on Windows
     */
    public static final String DRIVER_NAME_WIN = "adamsviewdriver.bat";
    public static final String DRIVER_NAME_WIN_PREFIX = "adamsviewdriver";
    public static final String DRIVER_NAME_WIN_SUFFIX = ".bat";
    /**
     * The name of the custom driver script on Unix
     */
    public static final String DRIVER_NAME_UNIX = "adamsviewdriver.sh";
    public static final String DRIVER_NAME_UNIX_PREFIX = "adamsviewdriver";
    public static final String DRIVER_NAME_UNIX_SUFFIX = ".sh";
    public static final String LAUNCHER_FILE_WIN = AdamsviewNodeManager.getString("adamsview.launcher.win");
    public static final String LAUNCHER_FILE_UNIX = AdamsviewNodeManager.getString("adamsview.launcher.unix");
    public static final String DRIVER_UNIX = AdamsviewNodeManager.getString("adamsview.driver.unix");
    /**
     * The Windows version of the file that copies the custom driver as an
     * 'adamsviewdriver.bat' file into the wrapper
     */
    public static final String DRIVER_WIN = AdamsviewNodeManager.getString("adamsview.driver.win");
    // XML ATTRIBUTES
    public static final String APPLICATION_ATTR = "application";
    public static final String CHARSET_ATTR = "charset";
    public static final String TERMINATION_ATTR = "termination";
    public static final String MODEL_ATTR = "model";
    public static final String RELATIVE_ATTR = "relative";
    public static final String SIM_SCRIPTFILE_ATTR = "sim_scriptfile";
    public static final String SIM_TIME_ATTR = "sim_time";
    public static final String SIM_TIMETYPE_ATTR = "sim_timetype";
    public static final String SIM_TIMEVALUE_ATTR = "sim_timevalue";
    public static final String SIM_STEP_ATTR = "sim_step";
    public static final String SIM_STEPTYPE_ATTR = "sim_steptype";
    public static final String SIM_STEPVALUE_ATTR = "sim_stepvalue";
    public static final String SIM_TYPE_ATTR = "sim_type";
    public static final String SIM_EQUILIBRIUM_ATTR = "sim_equilibrium";
    // Default values
    public static final String DEFAULT_KEY = "auto_select";
    public static final String DYNAMIC_KEY = "dynamic";
    public static final String KINEMATIC_KEY = "kinematic";
    public static final String STATIC_KEY = "static";
    public static final String TIME_ENDTIME_KEY = "end_time";
    public static final String TIME_DURATION_KEY = "duration";
    public static final String STEP_NUMBER_KEY = "number_of_steps";
    public static final String STEP_SIZE_KEY = "step_size";
    /**
     * With the field defaults end_time and number_of_steps, a new node simulates up to time 5.0 in
     * 50 steps.
     */
    public static final double DEFAULT_TIME_VALUE = 5.0;
    public static final double DEFAULT_STEP_VALUE = 50.0;
    private static final String CHARSET_NOT_SUPPORTED = AdamsviewNodeManager
            .getString("adamsview.error.charset.unsupported");
    private static final String ILLEGAL_CHARSET = AdamsviewNodeManager
            .getString("adamsview.error.charset.illegal");
    // Constants values
    public static final String US_ASCII = "US-ASCII";
    /**
     * Stays null until setModel is called or the XML has a model attribute. validate skips the
     * existence check while it is null.
     */
    private URI modelFile;
    private boolean isRelative = false;
    // Simulation options
    private URI simScriptFile = null;
    private String simTimeType = TIME_ENDTIME_KEY;
    private Double simTimeValue = DEFAULT_TIME_VALUE;
    private String simStepType = STEP_NUMBER_KEY;
    // 2 ways. Number of step => requires an integer. Step Size => any number:
    // integer or real. A Double holds both.
    private Double simStepValue = DEFAULT_STEP_VALUE;
    private String simType = DEFAULT_KEY;
    private boolean simEquilibrium = false;
    // Encoding charset
    private String charset = US_ASCII;
    // Line termination
    private LineSeparator termination = LineSeparator.getLineSeparator(System
            .getProperty("line.separator"));

    public AdamsviewNode(WorkflowGeometry workflowGeometry,
            int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    public AdamsviewNode(WorkflowGeometry workflowGeometry,
            XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);

        // The attribute is read only when present, so a node saved without a model comes back with
        // modelFile null.
        if (nodeElement.getStringAttribute(MODEL_ATTR) != null) {
            modelFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(MODEL_ATTR));
        }
        termination = nodeElement.getEnumAttribute(LineSeparator.class,
                TERMINATION_ATTR, termination);
        charset = nodeElement.getStringAttribute(CHARSET_ATTR, US_ASCII);
        isRelative = nodeElement.getBooleanAttribute(RELATIVE_ATTR, false);

        // When a script file is stored, the time, step, type and equilibrium fields keep their
        // field defaults. This mirrors toXMLElement, which writes only the script in that case.
        if (nodeElement.getStringAttribute(SIM_SCRIPTFILE_ATTR) != null) {
            simScriptFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(SIM_SCRIPTFILE_ATTR));
        }
        else {
            // Only the numeric and boolean reads have fallbacks. The type strings are assigned as
            // read, so the field defaults are replaced even when an attribute is absent.
            simTimeType = nodeElement.getStringAttribute(SIM_TIMETYPE_ATTR);
            simTimeValue = nodeElement.getDoubleAttribute(SIM_TIMEVALUE_ATTR,
                    DEFAULT_TIME_VALUE);
            simStepType = nodeElement.getStringAttribute(SIM_STEPTYPE_ATTR);
            simStepValue = nodeElement.getDoubleAttribute(SIM_STEPVALUE_ATTR,
                    DEFAULT_STEP_VALUE);
            simType = nodeElement.getStringAttribute(SIM_TYPE_ATTR);
            simEquilibrium = nodeElement.getBooleanAttribute(
                    SIM_EQUILIBRIUM_ATTR, false);
        }
    }

    /**
     * Returns the OS-dependent reference to the driver to be copied into the
     * wrapper before the execution phase. Note that if the OS where this method
     * is invoked is windows, then the method returns the reference to an
     * '.bat' file. If the OS where this method is invoked is unix, then the
     * method returns the reference to a '.sh' file.
     */
    public File getCustomDriverFile() {
        // File is +x if we are on a Unix system
        if (ShellEnvironment.isWindowsSystem()) {
            // Windows scripts need no execute bit, so the file is returned as is.
            return new File(getUsrDataDir(),
                    AdamsviewNode.DRIVER_NAME_WIN);
        } else {
            final File driver = new File(getUsrDataDir(), DRIVER_NAME_UNIX);
            // The execute permission is set on every call so the shell can run the driver;
            // setExecutable's boolean result is not checked.
            driver.setExecutable(true);
            return driver;
        }
    }

    public void setCharset(String charset) throws IllegalArgumentException {
        try {
            // Charset.isSupported throws IllegalCharsetNameException for a malformed name and
            // returns false for a valid but unknown one. Each case becomes an
            // IllegalArgumentException with its own message. On failure the field keeps its old
            // value.
            if (!Charset.isSupported(charset)) {
                throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
            }
        } catch (IllegalCharsetNameException e) {
            throw new IllegalArgumentException(ILLEGAL_CHARSET);
        }
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    public boolean isRelative() {
        return isRelative;
    }

    public void setRelative(boolean isRelative) {
        this.isRelative = isRelative;
    }

    public void setTermination(LineSeparator termination) {
        this.termination = termination;
    }

    public LineSeparator getTermination() {
        return termination;
    }

    @Override
    public XMLElement toXMLElement() {
        // These attributes must stay in step with the names read by the XMLElement constructor, or
        // saved settings will not reload.
        XMLElement nodeElement = super.toXMLElement();
        // Common stuff
        nodeElement.setAttribute(CHARSET_ATTR, getCharset());
        nodeElement.setEnumAttribute(TERMINATION_ATTR, getTermination());
        nodeElement.setBooleanAttribute(RELATIVE_ATTR, isRelative());
        // The model attribute is left out when null, which the constructor reads back as null.
        if (modelFile != null) {
            nodeElement.setStringAttribute(MODEL_ATTR, modelFile.toString());
        }
        // A Node has either a simulation script file,
        // or the TimeType, TimeValue, Step Type etc.
        if (simScriptFile != null) {
            nodeElement.setStringAttribute(SIM_SCRIPTFILE_ATTR,
                    simScriptFile.toString());
        } else {
            nodeElement.setStringAttribute(SIM_TIMETYPE_ATTR, getSimTimeType());
            nodeElement.setDoubleAttribute(SIM_TIMEVALUE_ATTR,
                    getSimTimeValue());
            nodeElement.setStringAttribute(SIM_STEPTYPE_ATTR, getSimStepType());
            nodeElement.setDoubleAttribute(SIM_STEPVALUE_ATTR,
                    getSimStepValue());
            nodeElement.setStringAttribute(SIM_TYPE_ATTR, getSimType());
            nodeElement.setBooleanAttribute(SIM_EQUILIBRIUM_ATTR,
                    getSimEquilibrium());
        }

        return nodeElement;
    }

    public void setModel(URI model) {
        modelFile = model;
        // Unlike the other setters in this class, changing the model also calls invalidate().
        invalidate();
    }

    public URI getModelFile() {
        return modelFile;
    }

    public URI getSimScriptFile() {
        return simScriptFile;
    }

    public String getSimTimeType() {
        return simTimeType;
    }

    public Double getSimTimeValue() {
        return simTimeValue;
    }

    public String getSimStepType() {
        return simStepType;
    }

    public Double getSimStepValue() {
        return simStepValue;
    }

    public boolean getSimEquilibrium() {
        return simEquilibrium;
    }

    public String getSimType() {
        return simType;
    }

    public void setSimulationOption(URI simScript, String timeType, Double simTimeValue,
            String stepType, Double simStepValue, String simType,
            boolean simEquilibrium) {
        // All options are replaced together. With a non-null script, the other values are still
        // stored, but toXMLElement drops them and validate skips the step check.
        simScriptFile = simScript;
        simTimeType = timeType;
        this.simTimeValue = simTimeValue;
        simStepType = stepType;
        this.simStepValue = simStepValue;
        this.simType = simType;
        this.simEquilibrium = simEquilibrium;
    }

    @Override
    public void validate(LogicValidator validator) {
        // The superclass checks run first, and this method only adds errors to the same validator.
        super.validate(validator);

        if (modelFile != null) {
            checkFileExistance(modelFile, validator, "Adams VIEW model");
        }

        // Check if Adams view executable is even defined!
        if ((AdamsviewUtils.getAdamsviewEXEFile() == null)
                || (!AdamsviewUtils.getAdamsviewEXEFile().exists())
                || (!AdamsviewUtils.getAdamsviewEXEFile().canExecute())) {
            // A missing, absent or non-executable executable is an error only when the grid system
            // is not used.
            if (!useGridSystem()) {
                // If we do not use grid plugin we must have the ADAMSVIEW
                // executable
                validator.addLogicError(MISSING_ADAMSVIEW_EXE_FILE, this);
            }
        }

        // Check if the step size value is greater than the end time - only in
        // Time Mode and not with a custom SIM Script
        if ((simScriptFile == null) && (simStepType != null)
                && (simStepValue != null) && (simTimeValue != null)) {
            // STEP SIZE AND TIME VALUE MODE
            if (simStepType.equalsIgnoreCase(STEP_SIZE_KEY)
                    && (simStepValue > simTimeValue)) {
                // The message suffix names the time mode. A time type that is neither duration nor
                // end_time leaves the suffix empty.
                String timeType = "";
                if (simTimeType.equals(TIME_DURATION_KEY)) {
                    timeType = AdamsviewNodeManager
                            .getString("adamsview.label.sim.time.duration");
                }
                if (simTimeType.equals(TIME_ENDTIME_KEY)) {
                    timeType = AdamsviewNodeManager
                            .getString("adamsview.label.sim.time.endtime");
                }
                validator
                        .addLogicError(
                            STEPSIZE_VALUE_GREATER_THAN_TIME_VALUE + " "
                                    + timeType, this);
            }
        }

        /*
         * Every data node connected as INPUT must have a configured parameter,
         * and a one-dimensional input must match the parameter size.
         */
        for (Node inJNode : getInNodes(getOtherInputConnector())) {
            if (inJNode instanceof DataNode) {
                // Step 1
                // Get the INPUT
                AdamsviewPort inputPort = (AdamsviewPort) getPort(1, inJNode.getIdObj());
                // A port whose name is blank after trimming is reported the same way as a missing
                // port.
                if ((inputPort == null) || (inputPort.getName().trim().length() == 0)) {
                    validator.addLogicError(MISSING_ADAMSVIEW_PARAMETERS
                            + ": " + inJNode.getName(), this);
                } else {
                    // Step 2
                    // Check the length of the model input
                    if (((DataNode) inJNode).getDimensionCount() == 1) {
                        // Only one-dimensional inputs are checked. A parameter count of 0 turns
                        // the check off. For example, dimension 3 with count 4 gives an error,
                        // while dimension 3 with count 0 gives none.
                        Integer dimension = ((DataNode) inJNode).getDimensionSize(0);
                        if ((dimension != null)
                                && (inputPort.getParamValueNum() != 0)
                                && (dimension
                                        .intValue() != inputPort.getParamValueNum())) {
                            validator.addLogicError(inJNode.getName() + " "
                                    + MISMATCH_SIZE_ADAMSVIEW_MESSAGE + " "
                                    + inputPort.getParamValueNum(), this);
                        }
                    }
                }
            }
        }

        /*
         * Every data node connected as OUTPUT must have a configured parameter.
         */
        for (Node outJNode : getOutNodes(getOtherOutputConnector())) {
            if (outJNode instanceof DataNode) {
                // Output ports are looked up under index 3, with the same blank-name rule as
                // inputs.
                AdamsviewPort outputPort = (AdamsviewPort) getPort(3, outJNode.getIdObj());
                if ((outputPort == null)
                        || (outputPort.getName().trim().length() == 0)) {
                    validator.addLogicError(MISSING_ADAMSVIEW_PARAMETERS + ": " + outJNode.getName(), this);
                }
            }
        }
    }

    private boolean existsFile(File file) {
        // This returns true when the file's bare name equals a design file listed by any FileNode
        // connected as input. Only names are compared, so a file in another directory with the
        // same name also matches.
        for (Node inNode : getInNodes()) {
            if (inNode instanceof FileNode) {
                ArrayList<String> filesList = ((FileNode) inNode).getDesignFiles();
                for (String df : filesList) {
                    if (file.getName().equals(df)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean acceptInputData(Class<?> dataType) {
        // Inputs may be Double, double[] or String. Outputs allow only the two numeric types.
        return ((dataType == Double.class) || (dataType == double[].class) || (dataType == String.class));

    }

    public boolean acceptOutputData(Class<?> dataType) {
        return ((dataType == Double.class) || (dataType == double[].class));
    }

    public File getIntrospectionFile() {
        // This is the location of the introspection file, named by INTROSPECTION_FILE_NAME, inside
        // this node's user data directory.
        return new File(getUsrDataDir(), INTROSPECTION_FILE_NAME);
    }

    public ImageIcon getIcon(int iconSize) {
        switch (iconSize) {
            case 16:
                return ICON16;
            case 24:
                return ICON24;
            case 36:
                return ICON36;
            case 48:
                return ICON48;
        }
        // Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon.
        return ICON24;
    }
}
