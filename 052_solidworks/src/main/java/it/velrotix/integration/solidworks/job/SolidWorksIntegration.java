/*
 * Drives a SolidWorks instance through ActiveX, either to run a parametric job or to introspect a
 * model. setup resolves files and flags from the job bean, and init starts the application and
 * loads the Simulation add-in. Then start or introspect works on the shared fields modelFile,
 * processDir, modelDoc2 and cosmosWorks. A run opens the model, writes equation and simulation
 * inputs, and rebuilds. It runs the macros and the studies that the outputs need, fills output
 * ports from simulation results, mass properties and equations, then exports and saves.
 * Introspection writes an XML tree whose dot-joined path attributes start with the same first
 * steps (equationsroot, simulation) that the run methods test.
 */
package it.velrotix.integration.solidworks.job;

import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.activex.SafeArray;
import it.velrotix.integration.solidworks.SolidWorksUtils;
import it.velrotix.integration.solidworks.activex.CosmosWorks.CosmosWorks;
import it.velrotix.integration.solidworks.activex.CosmosWorks.CosmosWorksAddIn;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.activex.EquationManager;
import it.velrotix.integration.solidworks.activex.ModelDoc2;
import it.velrotix.integration.solidworks.activex.Parameter;
import it.velrotix.integration.solidworks.activex.SolidWorksApplication;
import it.velrotix.integration.solidworks.activex.study.result.SimulationResultWriter;
import it.velrotix.integration.solidworks.activex.study.result.StatisticsListener;
import it.velrotix.integration.solidworks.props.SolidWorksPort;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.jobagent.integration.StaIntegrationJob;
import it.velrotix.util.ExtFile;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A job run through StaIntegrationJob and configured by a SolidWorksJobBean. It passes itself as
 * the StatisticsListener when simulation results are saved, and it drops every message it
 * receives.
 */
public class SolidWorksIntegration extends StaIntegrationJob<SolidWorksJobBean> implements StatisticsListener {
    public static final String VALUE_TAG = "VALUE";

    public static final String FOLDER_TAG = "FOLDER";

    public static final String SOLIDWORKS_TAG = "SOLIDWORKS";

    public static final String NON_UNIFORM_TAG = "NON_UNIFORM";

    public static final String STUDY_TAG = "STUDY";

    public static final String EQUATIONS_ROOT_TAG = "EQUATIONSROOT";

    public static final String SIMULATION_TAG = "SIMULATION";

    public static final String INPUTS_TAG = "INPUTS";

    public static final String OUTPUTS_TAG = "OUTPUTS";

    public static final String EQUATION_TAG = "EQUATION";

    public static final String FORCE_TAG = "FORCE";

    public static final String PRESSURE_TAG = "PRESSURE";

    public static final String GRAVITY_TAG = "GRAVITY";

    public static final String CENTRIFUGAL_TAG = "CENTRIFUGAL";

    public static final String BEARINGLOAD_TAG = "BEARINGLOAD";

    public static final String ELASTIC_CONNECTOR_TAG = "ELASTIC_CONNECTOR";

    public static final String CONVECTION_TAG = "CONVECTION";

    public static final String HEATFLUX_TAG = "HEATFLUX";

    public static final String HEATPOWER_TAG = "HEATPOWER";

    public static final String RADIATION_TAG = "RADIATION";

    public static final String TEMPERATURE_TAG = "TEMPERATURE";

    public static final String RESTRAINT_TAG = "RESTRAINT";

    public static final String RESULT_TAG = "RESULT";

    public static final String NAME_ATTR = "name";

    public static final String ICON_ATTR = "icon";

    public static final String DONTSORTCHILD_ATTR = "dontsortchid";

    public static final String IS_MASS_EXTRACTION_ATTR = "massextraction";

    public static final String PART_KEY = "part";

    public static final String SOLIDWORKS_KEY = "solidworks";

    public static final String MASS_PROPERTY_KEY = "mass_property";

    public static final String MASS_FOLDER_KEY = "mass_folder";

    /**
     * Read by updateParametersAttr on each ancestor to build a parameter path. The walk over
     * PARAMETER elements ends at the first one that lacks this attribute.
     */
    public static final String KEY_ATTR = "key";

    public static final String VALUE_ATTR = "value";

    /**
     * Holds the equation position for equation parameters, and the same number as massIndex for
     * mass parameters. updateParametersAttr appends it to a path step only when massIndex is
     * absent.
     */
    public static final String INDEX_ATTR = "index";

    public static final String SIZE_ATTR = "size";

    public static final String ISSCALAR_ATTR = "isscalar";

    public static final String ISVECTOR_ATTR = "isvector";

    public static final String ISMATRIX_ATTR = "ismatrix";

    /**
     * Written by updateParametersAttr as the dot-joined key or name of every element from the root
     * down to the parameter.
     */
    public static final String PARAM_PATH_ATTR = "path";

    /**
     * Position of a mass parameter in the array that getOutputVariables builds by joining the mass
     * properties and the moments of inertia. Its presence also keeps the index out of the built
     * path.
     */
    public static final String MASS_INDEX_ATTR = "massIndex";

    /**
     * First path step that marks a simulation port; it is compared case-insensitively. The second
     * step names the study the port belongs to.
     */
    public static final String SIMULATION_KEY = "simulation";

    /**
     * Key of the equations ELEMENT in the introspection tree. It is also the first path step that
     * makes setNewEquations treat a port as an equation input.
     */
    public static final String EQUATIONS_ROOT_KEY = "equationsroot";

    /**
     * Key of each equation PARAMETER. updateParametersAttr leaves the name of such parameters
     * alone and does not replace it with the full path.
     */
    public static final String EQUATION_KEY = "equation";

    /**
     * Keys of the mass-property parameters built by createCadIntro. Each key is also appended to
     * LABEL_PREFIX to look up the parameter's label.
     */
    private static final String CENTER_MASS_X_KEY = "out_center_mass_x";

    private static final String CENTER_MASS_Y_KEY = "out_center_mass_y";

    private static final String CENTER_MASS_Z_KEY = "out_center_mass_z";

    private static final String VOLUME_KEY = "out_volume";

    private static final String AREA_KEY = "out_area";

    private static final String MASS_KEY = "out_mass";

    private static final String MOM_XX_KEY = "out_mom_xx";

    private static final String MOM_YY_KEY = "out_mom_yy";

    private static final String MOM_ZZ_KEY = "out_mom_zz";

    private static final String MOM_XY_KEY = "out_mom_xy";

    private static final String MOM_ZX_KEY = "out_mom_zx";

    private static final String MOM_YZ_KEY = "out_mom_yz";

    private static final String MOM_IXX_KEY = "out_mom_ixx";

    private static final String MOM_IYY_KEY = "out_mom_iyy";

    private static final String MOM_IZZ_KEY = "out_mom_izz";

    private static final String MOM_IXY_KEY = "out_mom_ixy";

    private static final String MOM_IZX_KEY = "out_mom_izx";

    private static final String MOM_IYZ_KEY = "out_mom_iyz";

    private static final String MOM_PX_KEY = "out_mom_px";

    private static final String MOM_PY_KEY = "out_mom_py";

    private static final String MOM_PZ_KEY = "out_mom_pz";

    private static final String MOM_IX_KEY = "out_mom_ix";

    private static final String MOM_IY_KEY = "out_mom_iy";

    private static final String MOM_IZ_KEY = "out_mom_iz";

    private static final String MOM_KEY = "out_mom";

    /**
     * Localized messages and labels, each looked up once through SolidWorksNodeManager when the
     * class loads.
     */
    private static final String TYPE_INPUT_NAME = SolidWorksNodeManager
            .getString("intro.tree.type.input");

    private static final String TYPE_OUTPUT_NAME = SolidWorksNodeManager
            .getString("intro.tree.type.output");

    private static final String INTROSPECTION_LOG_LABEL = SolidWorksNodeManager
            .getString("solidworks.intro.message.process.log");

    private static final String INTROSPECTION_TERMINATED = SolidWorksNodeManager
            .getString("solidworks.intro.message.intro.terminated");

    private static final String INTROSPECTION_INTERRUPTED = SolidWorksNodeManager
            .getString("solidworks.intro.message.intro.interrupted");

    private static final String INTROSPECTION_START_LABEL = SolidWorksNodeManager
            .getString("solidworks.intro.message.start");

    private static final String INTROSPECTION_IS_EMPTY_LABEL = SolidWorksNodeManager
            .getString("solidworks.intro.error.intro.isempty");

    private static final String CANNOT_READ_INTRO_FILE_LABEL = SolidWorksNodeManager
            .getString("solidworks.intro.error.xml.read");

    private static final String INTRO_DIR_LABEL = SolidWorksNodeManager
            .getString("solidworks.intro.message.temp.dir");

    private static final String MODEL_LABEL = SolidWorksNodeManager
            .getString("solidworks.intro.message.project.file");

    private static final String CANNOT_DELETE_INTRO_FILE_LABEL = SolidWorksNodeManager
            .getString("solidworks.intro.warning.xml.delete");

    private static final String SAVE_INTROSPECTION_ERROR_LABEL = SolidWorksNodeManager
            .getString("solidworks.intro.error.xml.save");

    private static final String SAVE_INTROSPECTION_LABEL = SolidWorksNodeManager
            .getString("solidworks.intro.message.xml.save");

    private static final String CANNOT_OPEN_DOCUMENT = SolidWorksNodeManager
            .getString("solidworks.intro.error.cannot_open_document");

    private static final String CANNOT_LOAD_SOLIDWORSK_SIMULATION = SolidWorksNodeManager
            .getString("solidworks.error.activex.simulation");

    private static final String KEEP_ALIVE_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.message.keepalive");

    private static final String CLEAN_PROCESS_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.message.process.clean");

    private static final String GET_PROCESS_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.message.get.process");

    private static final String DOCUMENT_OPENED_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.message.document.open");

    private static final String PARAMETERS_OUTPUT_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.message.parameters.output");

    private static final String MACRO_STARTING_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.message.macro.starting");

    private static final String MACRO_EXECUTED_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.message.macro.executed");

    private static final String EXPORT_DOCUMENT_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.message.export.document");

    private static final String CAPTURE_IMAGE_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.message.capture.image");

    private static final String UPDATE_ERROR_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.error.update");

    private static final String PROCESS_TIMED_OUT_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.error.timeout");

    private static final String CANNOT_GET_OUTPUT_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.error.parameters.output");

    private static final String MACRO_ERROR_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.error.macro");

    private static final String NO_PROCESS_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.error.no.process");

    private static final String UNRECOGNIZED_DOCUMENT_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.error.document.unrecognized");

    private static final String PROCESS_KILLED_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.error.kill");

    private static final String NO_LOG_FILES_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.warning.no.log.files");

    private static final String WARNING_WHEN_SAVING_THE_FILE = SolidWorksNodeManager
            .getString("solidworks.job.warning.while.saving.file");

    private static final String SW_SIMULATION_FOUND_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.message.simulation_found");

    private static final String MESSAGE_DELETING_RESULT_LABEL = SolidWorksNodeManager
            .getString("solidworks.job.message.simulation.delete");

    private static final String CANNOT_PUT_OUTPUT_PORT = SolidWorksNodeManager
            .getString("solidworks.job.error.output.put");

    private static final String MESSAGE_DOCUMENT_CLOSED_OK = SolidWorksNodeManager
            .getString("solidworks.job.message.doc.closed.ok");

    private static final String MESSAGE_EQUATIONS_SETUP_OK = SolidWorksNodeManager
            .getString("solidworks.job.message.equation.ok");

    private static final String ERROR_SW_SIMULATION_LOADING = SolidWorksNodeManager
            .getString("solidworks.job.error.simulation.load");

    private static final String MESSAGE_SW_RESULT_OK = SolidWorksNodeManager
            .getString("solidworks.job.message.result.ok");

    private static final String MESSAGE_SW_SIMULATION_SETUP_OK = SolidWorksNodeManager
            .getString("solidworks.job.message.simulation.setup.ok");

    private static final String MESSAGE_SW_SIMULATION_RUN_OK = SolidWorksNodeManager
            .getString("solidworks.job.message.simulation.run.ok");

    private static final String MESSAGE_SW_SIMULATION_RESULT_OK = SolidWorksNodeManager
            .getString("solidworks.job.message.simulation.result.ok");

    private static final String CANNOT_SET_EQUATION = SolidWorksNodeManager
            .getString("solidworks.job.error.equation.update");

    private static final String ERROR_EQUATION_CHECK_CONNECTION = SolidWorksNodeManager
            .getString("solidworks.job.error.equation.name");

    /**
     * Compared with lowercased file names, so a model named Part.SLDPRT still counts as a part.
     * The exports also replace it in the lowercased name.
     */
    private static final String SLDPRT_EXTENSION = ".sldprt";
    
    private static final String SLDASM_EXTENSION = ".sldasm";

    
    /**
     * Goes between base name and extension: part.sldprt becomes part_copy.sldprt. It is used for
     * the stored document copy and for the introspection copy.
     */
    public static final String COPY_FILE_INFIX = "_copy.";

    /**
     * Separator between path steps. Callers split on "\\." because String.split takes a regular
     * expression, and a bare dot would match every character.
     */
    public static final String SW_SEPARATOR = ".";

    private static final String MODEL_NAME_ATTR = "modelname";
    
    private static final String SOLIDWORKS_NAME = "SolidWorks";

    /**
     * Prefixed to a lowercased key to form a label lookup key, for example
     * solidworks.label.parameter.out_mass.
     */
    public static final String LABEL_PREFIX = "solidworks.label.parameter.";

    /**
     * Created by initSolidWorks and used in every phase. Before init it is null: kill then does
     * nothing, and isAlive returns false because the NullPointerException is caught.
     */
    protected SolidWorksApplication solidWorksApplication;

    /**
     * Built by introspect. createCadIntro and createSimulationIntro create their elements in it,
     * so it must exist before either of them runs.
     */
    protected Document introDocument;
    
    /**
     * The open document, set by openModelRun or openModel. Its COM handle is released by
     * releaseRuntimeObjects and by dispose.
     */
    protected ModelDoc2 modelDoc2;

    /**
     * Set once by initSolidWorks; init fails if it is null. initCosmosWorks takes the simulation
     * object from it.
     */
    private CosmosWorksAddIn cosmosWorksAddIn;
    
    /**
     * Fetched again for each start or introspect, and set to null by releaseRuntimeObjects. Every
     * null check on it skips the simulation steps.
     */
    private CosmosWorks cosmosWorks;
                             
    /**
     * Resolved by setup, then repointed to the copy placed in processDir, either by
     * copyModelFileInProcessDir or by createModelFileForIntrospection.
     */
    protected File modelFile;
    
    /**
     * Job directory. It receives model copies, exports, simulation result files and macros given
     * by relative path.
     */
    protected File processDir;

    /**
     * Run after the inputs are set and before the studies run. executeMacro accepts null and then
     * does nothing.
     */
    protected File macroBeforeFile;

    private File macroAfterFile;

    /**
     * Mirrors isStoreDocument. When false, start deletes the simulation result files of the
     * studies it ran.
     */
    private boolean storeInDir;

    private String prjVar;

    private String userVar;

    private String idVar;

    private String cwdVar;

    /**
     * Passed unchanged to cosmosWorks before the studies are loaded.
     */
    private int unitSystem;

    /**
     * When true, every study runs, not only those that outputs refer to, and each study's results
     * are written to files.
     */
    private boolean saveSimulationResult;

    /**
     * Controls the extra progress messages for macros, exports and outputs. Errors are reported
     * whatever its value.
     */
    private boolean debugMode;

    /**
     * Writes equation input values into the open document before it is rebuilt. The equation texts
     * are read once into an array indexed like the equation manager. Each port whose path starts
     * with equationsroot uses its index to choose an equation. That index must be within the
     * equation count, and the equation must contain "=" with exactly one character before it, as
     * in "width" = 25.
     */
    public void setNewEquations(ModelDoc2 modelDoc2,
            Map<DataPort, Object> inputPorts) throws Exception {
        // loads the list of existing equation
        EquationManager eqm = modelDoc2.getEquationManager();

        // The array is a local copy. Each change is made in it first and then sent to the manager,
        // so the read-back check can compare the two.
        String equations[] = new String[eqm.getCount()];
        for (int i = 0; i < eqm.getCount(); i++) {
            equations[i] = eqm.equation(i);
        }

        for (DataPort dataPort : inputPorts.keySet()) {
            SolidWorksPort swPort = (SolidWorksPort) dataPort;
            // it extracts the parameter path
            String parameterPath = swPort.getPath();

            // it splits the parameter path and takes the first element
            String[] pathSteps = parameterPath.split("\\" + SolidWorksIntegration.SW_SEPARATOR);

            // it takes the first element of the pathSteps. if it is a equation,
            // it searches through Eqn to find it
            if (SolidWorksIntegration.EQUATIONS_ROOT_KEY.equalsIgnoreCase(pathSteps[0])) {

                // The left side is cut at equalIndex - 1, which drops the character just before
                // '=', and then the quotes are removed. For "width" = 25, '=' is at 8,
                // substring(0, 7) gives "width" with its quotes, and stripping them leaves width,
                // which must equal the port name.
                String parameterName = swPort.getName();

                // to take only the left side of the equation we
                // search for the "=" index
                int equalIndex = equations[swPort.getIndex()].indexOf("=");

                // it takes only the name of the equation
                String equationName = equations[swPort.getIndex()].substring(0, equalIndex - 1)
                        .replace("\"", "");

                // if names are not equal, we throw an exception
                if (!equationName.equals(parameterName)) {
                    // A mismatch means the port's index points at a different equation than its
                    // name, so the job fails rather than overwriting the wrong equation.
                    throw new Exception(ERROR_EQUATION_CHECK_CONNECTION + ": " + parameterName);
                }

                // first part: changes values inside equations to correct
                // the cad file.
                Double value = (Double) inputPorts.get(dataPort);

                // The port value must be a Double, because the cast above fails for any other
                // type. The equation is rewritten whole. With value 30.0 the example becomes
                // "width" = 30.0, so any expression or text on the right side is replaced.
                if (equations[swPort.getIndex()].contains("\"" + parameterName + "\"")) {
                    equations[swPort.getIndex()] = "\"" + parameterName + "\" = "
                            + value.toString();
                }

                // second part: c'è un parametro denominato con il nome
                // dell'equazione, che viene reso modificabile.
                Parameter parameter = modelDoc2.getParameter(parameterName);
                // A model parameter with the equation's name is made writable before the equation
                // is sent. A failure is wrapped with the name, and the COM handle is released
                // whether or not the call succeeds.
                if (parameter != null) {
                    try {
                        System.err.println("parameter : " + parameter.getName());
                        parameter.putReadOnly(false);
                    } catch (Exception e) {
                        throw new Exception(CANNOT_SET_EQUATION + " " + parameterName, e);
                    } finally {
                        parameter.safeRelease();
                    }
                }

                // we send the equation changes to the eqn manager
                String equation = equations[swPort.getIndex()];
                // Sends the rewritten equation text back to the manager at the same position.
                eqm.equation(swPort.getIndex(), equation);

                // Reads the equation back. Any difference from the text sent, such as the manager
                // rejecting or reformatting it, stops the job with the intended text in the
                // message.
                if (!equation.equals(eqm.equation(swPort.getIndex()))) { // test the equation
                    throw new Exception(CANNOT_SET_EQUATION + " "
                            + equations[swPort.getIndex()]);
                }
            }
        }
    }


    /**
     * Called before start or introspect; it starts the application and checks for the simulation
     * add-in.
     */
    protected void init() throws Exception {
        initSolidWorks();
    }

    /**
     * Ends the SolidWorks process. It uses the process id when one is known, and otherwise matches
     * processes by command line.
     */
    public void kill() throws Exception {
        if (solidWorksApplication != null) {
            if (solidWorksApplication.getPid() != -1) {
                try {
                    WindowsUtils.killPid(solidWorksApplication.getPid());
                } catch (Exception e) {
                    // Failures are logged and not rethrown.
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            e.getMessage(), e);
                }
            } else {
                try {
                    // Without a known pid, processes are matched by the executable path followed
                    // by -Embedded.
                    WindowsUtils.killByCommandLine(solidWorksApplication
                            .getExecutablePath()
                            + " -Embedded");
                } catch (Exception e) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Any call on the application works as a liveness probe; an exception, including one from a
     * null application, means it is not alive.
     */
    protected boolean isAlive() {
        try {
            solidWorksApplication.isVisible();
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Runs one job in a fixed order: inputs, rebuild, simulation setup, first macro, studies,
     * second macro, result files, remaining outputs, exports, save. Any exception stops the
     * sequence, but the finally block still closes documents, copies or deletes the model file,
     * and releases COM handles. Returns 0 on success.
     */
    protected int start() throws Exception {
        try {
            // cosmosWorks is fetched again here because releaseRuntimeObjects set it to null at
            // the end of the previous run.
            initCosmosWorks();         
            openModelRun(); 
            // Equations must be set before the rebuild, so that the rebuilt geometry and the mass
            // properties read later reflect the new values.
            setNewEquations(modelDoc2, getJobBean().getInputPorts());
            System.out.println(MESSAGE_EQUATIONS_SETUP_OK);
            // A rebuild that returns false stops the job before any simulation or macro runs.
            boolean rebuild = solidWorksApplication.rebuild();
            if (!rebuild) { 
                throw new Exception(UPDATE_ERROR_LABEL);
            }
            // The working directory and unit system are set before loadStudies, and simulation
            // inputs are written only after the studies are loaded.
            if (cosmosWorks != null) {
                cosmosWorks.setWorkingDir(processDir);           
                cosmosWorks.setUnitSystem(unitSystem);
                cosmosWorks.loadStudies();
            
                setSWSimulationInput(cosmosWorks);
            }
        
            // The first macro runs on the rebuilt model with all inputs applied and before any
            // study runs.
            executeMacro(macroBeforeFile);

            // Stays empty when no simulation object exists. The same set later drives the saving
            // and deleting of result files.
            Set<String> studies = new HashSet<String>();
            //get studies that have to be run
            if (cosmosWorks != null) {
                System.out.println(MESSAGE_SW_SIMULATION_SETUP_OK);
                studies = getStudiesToRun(cosmosWorks);
                // Runs each selected study and fills the simulation output ports right after that
                // study finishes.
                getOutputSimulationResult(studies, cosmosWorks);
            }
           
            // The second macro runs after the studies but before the mass and equation outputs are
            // read, so its changes show up in those outputs.
            executeMacro(macroAfterFile);

            if (cosmosWorks != null) {
                // With saveSimulationResult set, getStudiesToRun returned every study, so results
                // are written for all of them.
                if (saveSimulationResult) {
                    saveResultToFile(studies, cosmosWorks);
                }
                // The .CWR result files are removed unless the document is stored.
                if (!storeInDir) {
                    deleteResultsFiles(studies);
                }
            }
            //extract mass properties and equation outputs
            getOutputVariables();
            // Exports and the final save come after all outputs are read. The save writes the
            // working copy, which the finally block may then copy or delete.
            exportDocuments();            
            modelDoc2.save();
        } finally {
            // This runs whether or not the job succeeded. Documents are closed before the model
            // file is copied and deleted. The file at modelFile is deleted unless it is still the
            // original non-relative model, which was never copied. When the
            // document is stored, part.sldprt is first copied to processDir as part_copy.sldprt.
            solidWorksApplication.closeAllDocuments(); 
            System.out.println(MESSAGE_DOCUMENT_CLOSED_OK);
            
            // The document was closed just above, so the file is copied after SolidWorks has
            // written it and let go of it.
            if (getJobBean().isStoreDocument()) {
                String fileName = IOUtils.getNameWithoutExtension(modelFile);
                String fileExtension = modelFile.getName().substring(fileName.length() + 1);

                File modelFileCopy = new File(processDir, fileName + COPY_FILE_INFIX
                        + fileExtension);

                IOUtils.copyFile(modelFile, modelFileCopy);
            }
            // Runs after the optional copy, so the stored copy is taken before the working file is
            // removed.
            deleteModelFile();
            releaseRuntimeObjects();
        }

        return 0;
    }

    /**
     * Each enabled option writes one file into processDir through saveAs. The first extension of
     * each pair is used for parts and the second for assemblies. The options do not depend on one
     * another, and several may produce files in one run.
     */
    protected void exportDocuments() throws Exception {
        // For a part the empty extension leaves only the lowercased base name. For an assembly,
        // .sldasm is replaced by .sldprt.
        if (getJobBean().isSwpart()) {
            exportDocumentOrCaptureScreen("", SLDPRT_EXTENSION, EXPORT_DOCUMENT_LABEL);
        }   
        
        if (getJobBean().isExportParTemplate()) {
            exportDocumentOrCaptureScreen(".prtdot", ".asmdot", EXPORT_DOCUMENT_LABEL);
        }

        if (getJobBean().isExportParasolid()) {
            exportDocumentOrCaptureScreen(".x_t", ".x_t", EXPORT_DOCUMENT_LABEL);
        }

        if (getJobBean().isExportParasolidBinary()) {
            exportDocumentOrCaptureScreen(".x_b", ".x_b", EXPORT_DOCUMENT_LABEL);
        }

        if (getJobBean().isExportIGS()) {
            exportDocumentOrCaptureScreen(".igs", ".igs", EXPORT_DOCUMENT_LABEL);
        }

        if (getJobBean().isExportSTEP()) {
            exportDocumentOrCaptureScreen(".step", ".step", EXPORT_DOCUMENT_LABEL);
        }

        if (getJobBean().isExportACIS()) {
            exportDocumentOrCaptureScreen(".sat", ".sat", EXPORT_DOCUMENT_LABEL);
        }

        if (getJobBean().isExportVDAFS()) {
            exportDocumentOrCaptureScreen(".vda", ".vda", EXPORT_DOCUMENT_LABEL);
        }

        if (getJobBean().isExportVRML()) {
            exportDocumentOrCaptureScreen(".wrl", ".wrl", EXPORT_DOCUMENT_LABEL);
        }

        if (getJobBean().isExportSTL()) {
            exportDocumentOrCaptureScreen(".stl", ".stl", EXPORT_DOCUMENT_LABEL);
        }

        if (getJobBean().isExportEDrawings()) {
            // eDrawings uses different extensions for parts and assemblies, and so do the
            // templates above.
            exportDocumentOrCaptureScreen(".eprt", ".easm", EXPORT_DOCUMENT_LABEL);

        }

        if (getJobBean().isExportCatiaGraphics()) {
            exportDocumentOrCaptureScreen(".cgr", ".cgr", EXPORT_DOCUMENT_LABEL);
        }

        if (getJobBean().isExportProePart()) {
            exportDocumentOrCaptureScreen(".prt", ".prt", EXPORT_DOCUMENT_LABEL);
        }

        // Image captures go through the same saveAs call; only the log label differs.
        if (getJobBean().isCaptureJPEG()) {
            exportDocumentOrCaptureScreen(".jpg", ".jpg", CAPTURE_IMAGE_LABEL);
        }

        if (getJobBean().isCaptureHCG()) {
            exportDocumentOrCaptureScreen(".hcg", ".hcg", CAPTURE_IMAGE_LABEL);
        }

        if (getJobBean().isCaptureHOOPSHSF()) {
            exportDocumentOrCaptureScreen(".hsf", ".hsf", CAPTURE_IMAGE_LABEL);
        }

        if (getJobBean().isCaptureTIF()) {
            exportDocumentOrCaptureScreen(".tif", ".tif", CAPTURE_IMAGE_LABEL);
        }

    }

    /**
     * Builds the target name by lowercasing the model file name and replacing its SolidWorks
     * extension. Bracket.SLDPRT with ".x_t" becomes bracket.x_t in processDir. replace changes
     * every occurrence of the extension in the name, not only the last one.
     */
    private void exportDocumentOrCaptureScreen(String prtExtension, String asmExtension,
            String debugLabel) throws Exception {
           
        String pre = IOUtils.getNameWithoutExtension(modelFile);
        String post = modelFile.getName().substring(pre.length() + 1);
        File file;
        if (isPart()) {
            file = new File(processDir, (pre + "." + post).toLowerCase().replace(
                    SolidWorksIntegration.SLDPRT_EXTENSION, prtExtension));
        } else {
            file = new File(processDir, (pre + "." + post).toLowerCase().replace(
                    SolidWorksIntegration.SLDASM_EXTENSION, asmExtension));
        }
        
        // A failed save is logged as severe and not thrown, so the remaining exports still run.
        boolean val = modelDoc2.saveAs(file.getAbsolutePath());
        if (!val) {
            getIntegrationLogger().severe(
                    WARNING_WHEN_SAVING_THE_FILE + " " + file.getAbsolutePath());
        } else {
            if (debugMode) {
                getIntegrationLogger().info(debugLabel + " " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Fills the output ports that are not simulation ports. Mass-extraction ports take an element
     * of the joined mass and inertia arrays at the port index. All other ports take the value of
     * the equation at the port index.
     */
    protected void getOutputVariables() throws Exception {

        for (Iterator i = getJobBean().getOutputPorts().keySet().iterator(); i
                .hasNext();) {

            SolidWorksPort swPort = (SolidWorksPort) i.next();
            // Simulation ports were already filled by getSWSimulationOutput during the study runs.
            if (!isSimulationPort(swPort)) {
                if (swPort.isMassExtraction()) {
                    // Both arrays are fetched again for every mass port. The moments of inertia
                    // follow the mass properties, so their indices continue from massVet.length.
                    Object[] massVet = modelDoc2.getMassProperties();
                    Object[] momentOfInertia_CoordSys = solidWorksApplication.momentOfInertia();
                    Object[] massAndInertia = new Object[massVet.length + momentOfInertia_CoordSys.length];
                    System.arraycopy(massVet, 0, massAndInertia, 0, massVet.length);
                    System.arraycopy(momentOfInertia_CoordSys, 0, massAndInertia, massVet.length,
                            momentOfInertia_CoordSys.length);
                    // Only an empty joined array leads to the NaN fallback. An index beyond a
                    // non-empty array throws instead.
                    if (massAndInertia.length > 0) {
                        // Ports declared as double[] expect a SafeArray at their index and convert
                        // it. All other ports receive the element as it is.
                        if (swPort.getDataClass() == double[].class) {                            
                            double outputVal[] = ((SafeArray) massAndInertia[swPort.getIndex()])
                                    .toDoubleArray();
                            getJobBean().getOutputPorts().put(swPort, outputVal);
                     
                        } else {
                            getJobBean().getOutputPorts().put(swPort,
                                    massAndInertia[swPort.getIndex()]);
                        }
                        if (debugMode) {

                            System.out.println(PARAMETERS_OUTPUT_LABEL + " " + swPort.getName());
                        }
                    } else {
                        // The port is still filled, with NaN, so later steps always find a value,
                        // and the failure is logged.
                        getJobBean().getOutputPorts().put(swPort, Double.NaN);
                        getIntegrationLogger().log(Level.SEVERE,
                                CANNOT_GET_OUTPUT_LABEL + " " + swPort.getName());
                    }
                } else { 

                    //get Equations parameters

                    EquationManager eqm = modelDoc2.getEquationManager();
                    // Non-mass, non-simulation ports read the current value of the equation at
                    // their index. This includes the equationsroot outputs from introspection.
                    if (eqm != null) {              
                        getJobBean().getOutputPorts().put(swPort,
                                eqm.value(swPort.getIndex()));
                        if (debugMode) {

                            System.out.println(PARAMETERS_OUTPUT_LABEL + " " + swPort.getName());
                        }
                    } else {
                        // Without an equation manager the port gets NaN, and unlike the mass case
                        // nothing is logged.
                        getJobBean().getOutputPorts().put(swPort, Double.NaN);

                    }
                }
            }
        }
        System.out.println(MESSAGE_SW_RESULT_OK);
    }

    /**
     * Only the first path step is tested, case-insensitively. A path with no separator is compared
     * whole.
     */
    protected boolean isSimulationPort(SolidWorksPort swPort) {
        return swPort.getPath().split("\\" + SolidWorksIntegration.SW_SEPARATOR)[0]
                .equalsIgnoreCase(SolidWorksIntegration.SIMULATION_KEY);
    }

    /**
     * Deletes the result file of each study in processDir. With modelFile part.sldprt and study
     * Static 1, the file is part-Static 1.CWR. The base name is cut at the last dot.
     */
    private void deleteResultsFiles(Set<String> studies) throws Exception {
        for (String study : studies) {
            String name = modelFile.getName().substring(0,
                    modelFile.getName().toLowerCase().lastIndexOf("."));
            String resultName = name + "-" + study + ".CWR";
            File file = new File(processDir, resultName);

            if (file.exists()) {
                // The result of delete is not checked, and the message is printed either way.
                file.delete();
                System.out.println(MESSAGE_DELETING_RESULT_LABEL + " " + resultName);
            }

        }
    }

    /**
     * Writes the results of each given study to files in processDir, using a single writer shared
     * by all studies.
     */
    private void saveResultToFile(Set<String> studies, CosmosWorks cwObj) throws Exception {
        SimulationResultWriter resultWriter = new SimulationResultWriter();
        resultWriter.setProcessDir(processDir);
        // Passes this job as the statistics listener; handleStatisticMessage drops what the writer
        // reports.
        resultWriter.useStatistics(this, cwObj, studies);

        for (String studyName : studies) {
            // Each study is looked up by name and made active before its results are written. Its
            // COM handle is released after each iteration.
            CWStudy study = cwObj.getStudyByName(studyName);
            cwObj.setActiveStudy(study.getIndex());
            resultWriter.saveSimulationResultToFile(study);

            study.safeRelease();
        }

    }

    /**
     * Runs the named studies one after another. Each study's outputs are read right after its own
     * run, while it is still the active study.
     */
    private void getOutputSimulationResult(Set<String> studies, CosmosWorks cwObj)
            throws Exception {
        //call runStudyAnalysis
        for (String studyName : studies) {        	
            CWStudy study = cwObj.getStudyByName(studyName);
            cwObj.setActiveStudy(study.getIndex());
            // The result ports of this study are filled only after this call returns.
            study.runStudyAnalysis(1);
            System.out.println(MESSAGE_SW_SIMULATION_RUN_OK + ": " + study.getName());

            // An error while reading the outputs propagates and stops the remaining studies. The
            // study's handle is then not released here.
            getSWSimulationOutput(cwObj, study);     
            study.safeRelease();           
        }
        System.out.println(MESSAGE_SW_SIMULATION_RESULT_OK);
    }

    /**
     * Fills every output port that belongs to the given study. This method splits the port name,
     * not its path. A port qualifies when its name's first step is simulation, compared
     * case-insensitively, and its second step equals the study name exactly.
     */
    private void getSWSimulationOutput(CosmosWorks cwObj, CWStudy study) throws Exception {
       
        for (Iterator i = getJobBean().getOutputPorts().keySet()
                .iterator(); i.hasNext();) {       
            SolidWorksPort solidworksPort = (SolidWorksPort) i.next(); 

            String parameterPath = solidworksPort.getName(); 
            String[] pathSteps = parameterPath.split("\\" + SolidWorksIntegration.SW_SEPARATOR);
            
            if (SolidWorksIntegration.SIMULATION_KEY.equalsIgnoreCase(pathSteps[0])&& pathSteps[1].equals(study.getName())) {               
                try {   
                    // The full step array is passed so the study can resolve the rest of the path
                    // itself.
                    Object result = study.getOutputResult(pathSteps);
                    // The result type must match the port's declared data class, compared by the
                    // classes' toString. A Double result for a double[] port fails here.
                    if (result.getClass().toString().equals(solidworksPort.getDataClass().toString())) {
                        getJobBean().getOutputPorts().put(solidworksPort, result);
                        
                        System.out.println(MESSAGE_SW_SIMULATION_RESULT_OK + ": "+ solidworksPort.getName());
                    } else {
                        
                        throw new Exception("data class error");
                    }
                } catch (Exception extractOutputException) {                 
                	System.err.println(CANNOT_PUT_OUTPUT_PORT + ": "+ solidworksPort.getName());
                    throw extractOutputException; 
                }
            }
        }
    }

    /**
     * Chooses which studies start will run. When results are to be saved it is every study;
     * otherwise it is the study named by the second path step of each simulation output port. The
     * set holds each name once however many ports refer to it.
     */
    public Set<String> getStudiesToRun(CosmosWorks cwObj) throws Exception {
        // it should search all output ports and select the studies to execute.

        HashSet<String> studiesToRun = new HashSet<String>();

        if (saveSimulationResult) {
            // Returns the set from the simulation object directly, without looking at any ports.
            return cwObj.getAllStudiesNames();
        }

        for (Iterator i = getJobBean().getOutputPorts().keySet().iterator(); i
                .hasNext();) {
            SolidWorksPort swPort = (SolidWorksPort) i.next();

            // it extracts the parameter path
            String parameterPath = swPort.getPath();

            // it splits the parameter path and takes the first element
            String[] pathSteps = parameterPath.split("\\" + SolidWorksIntegration.SW_SEPARATOR);

            // it takes the first element of the pathSteps. if it is a simulation
            // parameter, it extracts the name of the study
            if (pathSteps[0].equalsIgnoreCase(SolidWorksIntegration.SIMULATION_KEY)) {

                // it takes the name of the study
                String studyName = pathSteps[1];
                studiesToRun.add(studyName);
            }
        }

        return studiesToRun;
    }

    /**
     * Applies the simulation input ports in the order given by sortSimulationInputPorts, so that
     * convection bulk curves are set before the other inputs.
     */
    private void setSWSimulationInput(CosmosWorks cwObj) throws Exception {

        //first sort the simulation inputs so that convection curve inputs can be set before
        ArrayList<DataPort> sortedSimulationInputPorts = sortSimulationInputPorts(getJobBean().getInputPorts());
                
        for (Iterator i = sortedSimulationInputPorts.iterator(); i.hasNext();) {
        	DataPort dataPort = (DataPort) i.next();
            SolidWorksPort swPort = (SolidWorksPort) dataPort;
            // it extracts the parameter path
            String parameterPath = swPort.getPath();

            // it splits the parameter path and takes the first element
            String[] pathSteps = parameterPath.split("\\" + SolidWorksIntegration.SW_SEPARATOR);

            // if it is a simulation parameter, it assigns the value to the right
            // study
            if (pathSteps[0].equalsIgnoreCase(SolidWorksIntegration.SIMULATION_KEY)) {               
                // The value is passed uncast, together with the full path, and the simulation
                // object places it by path.
                cwObj.setInputParameter(pathSteps, getJobBean().getInputPorts().get(dataPort)); 
           }      
        }
    }

    
    /**
     * Keeps only the simulation input ports. Each port whose fourth path step is
     * convection_bulk_curve moves to the front. Every simulation path must have at least four
     * steps, or the indexing throws.
     */
    private ArrayList<DataPort> sortSimulationInputPorts(HashMap<DataPort, Object> inputPorts) {
        ArrayList<DataPort> result = new ArrayList<DataPort>();
		for (Iterator i = inputPorts.keySet().iterator(); i.hasNext();) {
            DataPort dataPort = (DataPort) i.next();
            SolidWorksPort swPort = (SolidWorksPort) dataPort;
            // it extracts the parameter path
            String parameterPath = swPort.getPath();

            // it splits the parameter path and takes the first element
            String[] pathSteps = parameterPath.split("\\" + SolidWorksIntegration.SW_SEPARATOR);

            // if it is a simulation parameter
            if (pathSteps[0].equalsIgnoreCase(SolidWorksIntegration.SIMULATION_KEY)) {
            	// add(0, ...) puts each curve port before all ports added so far, so several curve
            	// ports end up in the reverse of iteration order.
            	if (pathSteps[3].equals("convection_bulk_curve")) {
            		//move at the beginning of simulation parameters.
            		result.add(0,dataPort);   		
            	} else {
            		result.add(dataPort);
            	}
            }
		}
		return result;
	}

	/**
     * It executes the macro file
     * 
     * @param macroFile
     *            file macro name
     * @throws Exception
     *             if an error occurs
     */
    protected void executeMacro(File macroFile) throws Exception {
        // A relative macro path is replaced by a file of the same name in processDir, and its
        // parent folders are dropped: macros/pre.swp becomes processDir/pre.swp.
        try {
            if (macroFile != null && !macroFile.isAbsolute()) {
                macroFile = new File(processDir, macroFile.getName());
            }
            if (macroFile != null) {
                if (debugMode) {
                    System.out.println(MACRO_STARTING_LABEL);
                }
                // A false return is not an error; it is reported only in debug mode and the job
                // continues.
                boolean returnValue = solidWorksApplication.runMacro(macroFile.getAbsolutePath());
                if (debugMode) {
                    if (returnValue) {
                        System.out.println(MACRO_EXECUTED_LABEL);
                    } else {
                        System.err.println(MACRO_ERROR_LABEL);
                    }
                }
            }
        } catch (Exception macroException) {
            // Any exception from resolving or running the macro is wrapped with the macro error
            // message.
            throw new Exception(MACRO_ERROR_LABEL, macroException);
        }
    }

    /**
     * Must run before start or introspect. All file fields and flags they read are set here from
     * the job bean.
     */
    protected void setup() throws Exception {
        modelFile = getUriHandler().resolve(getJobBean().getModelFile());
        processDir = getUriHandler().resolve(getJobBean().getJobDir());

        macroBeforeFile = getUriHandler().resolve(getJobBean().getMacroBefore());
        macroAfterFile = getUriHandler().resolve(getJobBean().getMacroAfter());

        storeInDir = getJobBean().isStoreDocument();
        saveSimulationResult = getJobBean().isSaveSimulationResult();
        unitSystem = getJobBean().getUnitSystem();
        debugMode = getJobBean().isDebugMode();
        cwdVar = getJobBean().getCwdVar();
        idVar = getJobBean().getIdVar();
        userVar = getJobBean().getUserVar();
        prjVar = getJobBean().getPrjVar();
    }

    /**
     * Opens a copy of the model and writes an INTROSPECTION document with the job signature, an
     * INPUT_INTRO and an OUTPUT_INTRO to the introspection file. COM handles are released even on
     * failure. Returns 0 on success.
     */
    public int introspect() throws Exception {
        File resultFile = getUriHandler().resolve(
                getJobBean().getIntrospectionFile());

        try {
            initCosmosWorks();                      
            openModel();

            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            introDocument = documentBuilder.newDocument();

            // The root element is attached before any subtree is built, so that
            // updateParametersAttr can later walk up to it.
            Element introElement = introDocument.createElement("INTROSPECTION");
            introElement.setAttribute("signature", getJobBean().getIntrospectionSignature());
            introDocument.appendChild(introElement);

            Element inputs = introDocument.createElement("INPUT_INTRO");
            Element outputs = introDocument.createElement("OUTPUT_INTRO");

            // The CAD section runs first, so the equations and mass folder come before the
            // simulation trees in each section.
            createCadIntro(inputs, outputs, SOLIDWORKS_KEY);
            createSimulationIntro(inputs, outputs);

            introElement.appendChild(inputs);
            introElement.appendChild(outputs);

            // Runs after both sections are attached to the root, because every path is built by
            // walking from a parameter up to the root.
            updateParametersAttr(introElement);

            XMLUtils.write(introDocument, resultFile);
        } finally {
            releaseRuntimeObjects();
        }
        return 0;
    }

    /**
     * Writes a dot-joined path on each PARAMETER from the keys of its ancestors. For an equation
     * named width with index 2, the parts are "" for INPUT_INTRO, which has no key, then
     * equationsroot, then width.2. The empty first part adds no dot, so the path is
     * equationsroot.width.2.
     */
    protected void updateParametersAttr(Element rootElement) {
        List<Element> parameterList = XMLUtils.getElementsByTagNameRecursively(rootElement,
                "PARAMETER");

        for (Element parameter : parameterList) {
            // break, not continue: the first parameter without a key ends the whole loop, and
            // later parameters get no path.
            if (!parameter.hasAttribute(KEY_ATTR)) {
                break;
            }

            List<String> path = new ArrayList<String>();
            Element currentElement = parameter;

            // Walks up until the root, and adds one step for each element on the way, including
            // the parameter itself.
            while (currentElement != rootElement) {
                String name = XMLUtils.getStringAttribute(currentElement, KEY_ATTR, "");

                // For equation, simulation, study and load keys the element's name is used instead
                // of the key, so paths carry equation and study names. A study named Static 1
                // gives simulation.Static 1.
                if (name.equals(EQUATION_KEY) || name.equals(SIMULATION_KEY)
                        || name.equals("study_static") || name.equals("study_frequency")
                        || name.equals("study_buckling") || name.equals("force")
                        || name.equals("study_buckling") || name.equals("study_thermal")
                        || name.equals("radiation") || name.equals("study_nonlinear")
                        || name.equals("centrifugal") || name.equals("gravity")
                        || name.equals("convection") || name.equals("bearing")
                        || name.equals("elastic_connector") || name.equals("pressure")
                        || name.equals("temperature") || name.equals("heatflux_k")
                        || name.equals("heatpower_k")) {
                    name = XMLUtils.getStringAttribute(currentElement, NAME_ATTR, "");
                }

                // Mass parameters carry both index and massIndex, so they get no suffix: out_mass
                // inside mass_folder gives mass_folder.out_mass.
                if (currentElement.hasAttribute(INDEX_ATTR) && !currentElement.hasAttribute(MASS_INDEX_ATTR)) {
                    name += "." + currentElement.getAttribute(INDEX_ATTR);
                }

                // Inserting at the front turns the bottom-up walk into a root-first list.
                path.add(0, name);
                currentElement = (Element) currentElement.getParentNode();
            }

            // The join adds a dot only once the path is non-empty, so leading empty parts
            // disappear.
            String parameterPath = "";
            for (String s : path) {
                parameterPath += (parameterPath.equals("") ? "" : ".") + s;
            }

            if (parameterPath != "") {
                parameter.setAttribute(PARAM_PATH_ATTR, parameterPath);
                String name = XMLUtils.getStringAttribute(parameter, KEY_ATTR, "");

                // Equation parameters keep their short name, which setNewEquations compares with
                // the equation text. All other parameters take the path as their name.
                if (!name.equals(EQUATION_KEY)) {
                    parameter.setAttribute(NAME_ATTR, parameterPath);
                }
            }
        }
    }

    /**
     * Builds the CAD and simulation sections and then closes all documents.
     */
    private void createIntro(Element inputs, Element outputs) throws Exception {
    	createCadIntro(inputs, outputs, SOLIDWORKS_KEY);
        createSimulationIntro(inputs, outputs);

        solidWorksApplication.closeAllDocuments();
    }

    /**
     * Adds the simulation input and output trees when a simulation object exists. The working
     * directory is set and the studies are loaded before the trees are built from them.
     */
    private void createSimulationIntro(Element inputs, Element outputs) throws Exception {
        if (cosmosWorks != null) {
            System.err.println("cosmosWorks 2: "+cosmosWorks);
            cosmosWorks.setWorkingDir(processDir);
            cosmosWorks.loadStudies();

            CosmosWorks.SimulationIntrospectionBuilder introspectionBuilder = cosmosWorks.getIntrospectionBuilder(getIntegrationLogger());
            introspectionBuilder.createTrees();

            // importNode makes deep copies owned by introDocument, as DOM requires before nodes
            // from another document can be appended. Each tree is added only if the builder
            // produced it.
            if (introspectionBuilder.getInputTree() != null) {
                inputs.appendChild(introDocument.importNode(introspectionBuilder.getInputTree(),
                        true));
            }
            if (introspectionBuilder.getOutputTree() != null) {
                outputs.appendChild(introDocument.importNode(introspectionBuilder.getOutputTree(),
                        true));
            }
        }
    }

    /**
     * Fills the header attributes of both sections, adds an equations element built from the
     * equations whose right side is numeric, and adds the fixed mass-properties folder to the
     * outputs.
     */
    protected void createCadIntro(Element inputs, Element outputs, String iconKey) throws Exception {
             
    	// ---------------------  INPUTS SECTION --------------------------------------
    	
    	inputs.setAttribute(NAME_ATTR, SOLIDWORKS_NAME);
    	inputs.setAttribute("label", SOLIDWORKS_NAME);
    	// modelFile already points to the copy in processDir, so the copy's path is recorded here.
    	inputs.setAttribute(MODEL_NAME_ATTR, modelFile.getAbsolutePath());
    	inputs.setAttribute("type", TYPE_INPUT_NAME);
        inputs.setAttribute(ICON_ATTR, iconKey);        
        
        // ---------------------  OUTPUTS SECTION --------------------------------------
        
        outputs.setAttribute(NAME_ATTR, SOLIDWORKS_NAME);
        outputs.setAttribute("label", SOLIDWORKS_NAME);
        outputs.setAttribute(MODEL_NAME_ATTR, modelFile.getAbsolutePath());
        outputs.setAttribute("type", TYPE_OUTPUT_NAME);
        outputs.setAttribute(ICON_ATTR, iconKey);
                
        // Equations-root label key, for example solidworks.label.parameter.equationsroot.
        String labelKey = LABEL_PREFIX + EQUATIONS_ROOT_KEY.toLowerCase();
        String name = SolidWorksNodeManager.getString(labelKey.trim());
        
        if (modelDoc2 != null) {
			EquationManager eqm = modelDoc2.getEquationManager();
			int index = eqm.getCount();
            // A model without equations gets no equations element in either section.
            if (index != 0) {
            	Element equationsRoot = introDocument.createElement("ELEMENT");
                equationsRoot.setAttribute(KEY_ATTR, EQUATIONS_ROOT_KEY);
                equationsRoot.setAttribute(NAME_ATTR, name);
                equationsRoot.setAttribute("label", name);
                equationsRoot.setAttribute(ICON_ATTR, EQUATIONS_ROOT_KEY);
                
                for (int i = 0; i < index; i++) {

                	// The name is cut one character before '=', as in setNewEquations. The value
                	// starts after '='; for "width" = 25 it is " 25".
                	int equalIndex = eqm.equation(i).indexOf("=");
                	String leftPart = eqm.equation(i).substring(0, equalIndex - 1);
                	leftPart = leftPart.replace("\"", "");   
                	String value;  
                    // If the equation contains a ', the value ends before the first '.
                    if(eqm.equation(i).contains("'")) { // the value ends before the first ' character
                    	int endIndex = eqm.equation(i).indexOf("'");
                    	value = eqm.equation(i).substring(equalIndex + 1, endIndex);                       	
                    } else {
                    	value = eqm.equation(i).substring(equalIndex + 1);
                    }
                	// parseDouble ignores the surrounding spaces, so " 25" becomes 25.0. An
                	// equation whose right side is an expression fails to parse and gets no
                	// parameter; its position is still used as the index of later equations.
                	try {
                		double rightPart = Double.parseDouble(value);
                		
	                    Element child = introDocument.createElement("PARAMETER");
	                    child.setAttribute(VALUE_ATTR, rightPart+"");
	                    child.setAttribute(NAME_ATTR, leftPart);
	                    child.setAttribute("label", leftPart);
	                    child.setAttribute(KEY_ATTR, SolidWorksIntegration.EQUATION_KEY);
	                    // The position in the manager is stored, and setNewEquations and
	                    // getOutputVariables use it as the port index.
	                    child.setAttribute(INDEX_ATTR, i + "");
	                    child.setAttribute(ISSCALAR_ATTR, "true");
	                    child.setAttribute("datatype", "scalar");
	                    child.setAttribute(ICON_ATTR, EQUATION_KEY);
	                    equationsRoot.appendChild(child);
                   
                    } catch (NumberFormatException e) {
                    	System.out.println("invalid format : " + leftPart);
                    }
                }
		
            	// Inputs receive a deep copy and outputs receive the original element, so each
            	// equation can serve as both input and output.
            	inputs.appendChild(introDocument.importNode(equationsRoot, true));
	            outputs.appendChild(equationsRoot);
            }                  
       }
       
        /*parse and extract mass properties */
        Element centerMassX = introDocument.createElement("PARAMETER");
        // Each mass parameter stores the same number in massIndex and index: its position in the
        // joined mass and moment array. The numbers used are 0 to 14, 16, 17 and 20 to 26.
        centerMassX.setAttribute(KEY_ATTR, CENTER_MASS_X_KEY);
        centerMassX.setAttribute(ISSCALAR_ATTR, "true");
        centerMassX.setAttribute("datatype", "scalar");
        centerMassX.setAttribute(MASS_INDEX_ATTR, "0");
        centerMassX.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        centerMassX.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(0));
        
        labelKey = LABEL_PREFIX + CENTER_MASS_X_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        centerMassX.setAttribute(NAME_ATTR, name);
        centerMassX.setAttribute("label", name);
        centerMassX.setAttribute(ICON_ATTR, CENTER_MASS_X_KEY);
                
        Element centerMassY = introDocument.createElement("PARAMETER");
        centerMassY.setAttribute(KEY_ATTR, CENTER_MASS_Y_KEY);
        centerMassY.setAttribute(ISSCALAR_ATTR, "true");
        centerMassY.setAttribute("datatype", "scalar");
        centerMassY.setAttribute(MASS_INDEX_ATTR, "1");
        centerMassY.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        centerMassY.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(1));
        
        labelKey = LABEL_PREFIX + CENTER_MASS_Y_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        centerMassY.setAttribute(NAME_ATTR, name);
        centerMassY.setAttribute("label", name);
        centerMassY.setAttribute(ICON_ATTR, CENTER_MASS_Y_KEY);
        
        
        Element centerMassZ = introDocument.createElement("PARAMETER");
        centerMassZ.setAttribute(KEY_ATTR, CENTER_MASS_Z_KEY);       
        centerMassZ.setAttribute(ISSCALAR_ATTR, "true");
        centerMassZ.setAttribute("datatype", "scalar");
        centerMassZ.setAttribute(MASS_INDEX_ATTR, "2");  
        centerMassZ.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        centerMassZ.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(2));
        
        labelKey = LABEL_PREFIX + CENTER_MASS_Z_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        centerMassZ.setAttribute(NAME_ATTR, name);
        centerMassZ.setAttribute("label", name);
        centerMassZ.setAttribute(ICON_ATTR, CENTER_MASS_Z_KEY);

        Element volume = introDocument.createElement("PARAMETER");
        volume.setAttribute(KEY_ATTR, VOLUME_KEY);
        volume.setAttribute(ISSCALAR_ATTR, "true");
        volume.setAttribute("datatype", "scalar");
        volume.setAttribute(MASS_INDEX_ATTR, "3");
        volume.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        volume.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(3));
        
        labelKey = LABEL_PREFIX + VOLUME_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        volume.setAttribute(NAME_ATTR, name);
        volume.setAttribute("label", name);
        volume.setAttribute(ICON_ATTR, VOLUME_KEY);

        Element area = introDocument.createElement("PARAMETER");
        area.setAttribute(KEY_ATTR, AREA_KEY);
        area.setAttribute(ISSCALAR_ATTR, "true");   
        area.setAttribute("datatype", "scalar");
        area.setAttribute(MASS_INDEX_ATTR, "4");
        area.setAttribute(IS_MASS_EXTRACTION_ATTR, "true"); 
        area.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(4));
        
        labelKey = LABEL_PREFIX + AREA_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        area.setAttribute(NAME_ATTR, name);
        area.setAttribute("label", name);
        area.setAttribute(ICON_ATTR, AREA_KEY);

        Element mass = introDocument.createElement("PARAMETER");
        mass.setAttribute(KEY_ATTR, MASS_KEY);
        mass.setAttribute(ISSCALAR_ATTR, "true");
        mass.setAttribute("datatype", "scalar");
        mass.setAttribute(MASS_INDEX_ATTR, "5"); 
        mass.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        mass.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(5));
        
        labelKey = LABEL_PREFIX + MASS_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        mass.setAttribute(NAME_ATTR, name);
        mass.setAttribute("label", name);
        mass.setAttribute(ICON_ATTR, MASS_KEY);

        Element momXX = introDocument.createElement("PARAMETER");
        momXX.setAttribute(KEY_ATTR, MOM_XX_KEY);
        momXX.setAttribute(ISSCALAR_ATTR, "true");
        momXX.setAttribute("datatype", "scalar");
        momXX.setAttribute(MASS_INDEX_ATTR, "6");  
        momXX.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momXX.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(6));
        
        labelKey = LABEL_PREFIX + MOM_XX_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momXX.setAttribute(NAME_ATTR, name);
        momXX.setAttribute("label", name);
        momXX.setAttribute(ICON_ATTR, MOM_XX_KEY);

        Element momYY = introDocument.createElement("PARAMETER");
        momYY.setAttribute(KEY_ATTR, MOM_YY_KEY);
        momYY.setAttribute(ISSCALAR_ATTR, "true");
        momYY.setAttribute("datatype", "scalar");
        momYY.setAttribute(MASS_INDEX_ATTR, "7");    
        momYY.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momYY.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(7));
        
        labelKey = LABEL_PREFIX + MOM_YY_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momYY.setAttribute(ICON_ATTR, MOM_YY_KEY);
        momYY.setAttribute(NAME_ATTR, name);
        momYY.setAttribute("label", name);       

        Element momZZ = introDocument.createElement("PARAMETER");
        momZZ.setAttribute(KEY_ATTR, MOM_ZZ_KEY);
        momZZ.setAttribute(ISSCALAR_ATTR, "true");
        momZZ.setAttribute("datatype", "scalar");
        momZZ.setAttribute(MASS_INDEX_ATTR, "8"); 
        momZZ.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momZZ.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(8));
        
        labelKey = LABEL_PREFIX + MOM_ZZ_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momZZ.setAttribute(NAME_ATTR, name);
        // A path set here is replaced by updateParametersAttr whenever that method reaches this
        // element.
        momZZ.setAttribute(PARAM_PATH_ATTR, MASS_FOLDER_KEY + SolidWorksIntegration.SW_SEPARATOR + MOM_ZZ_KEY);
        momZZ.setAttribute("label", name);
        momZZ.setAttribute(ICON_ATTR, MOM_ZZ_KEY);

        Element momXY = introDocument.createElement("PARAMETER");
        momXY.setAttribute(KEY_ATTR, MOM_XY_KEY);
        momXY.setAttribute(ISSCALAR_ATTR, "true");
        momXY.setAttribute("datatype", "scalar");
        momXY.setAttribute(MASS_INDEX_ATTR, "9");
        momXY.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momXY.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(9));
        
        labelKey = LABEL_PREFIX + MOM_XY_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momXY.setAttribute(NAME_ATTR, name);
        momXY.setAttribute("label", name);
        momXY.setAttribute(ICON_ATTR, MOM_XY_KEY);

        Element momZX = introDocument.createElement("PARAMETER");
        momZX.setAttribute(KEY_ATTR, MOM_ZX_KEY);
        momZX.setAttribute(ISSCALAR_ATTR, "true");
        momZX.setAttribute("datatype", "scalar");
        momZX.setAttribute(MASS_INDEX_ATTR, "10");
        momZX.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momZX.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(10));
        
        labelKey = LABEL_PREFIX + MOM_ZX_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momZX.setAttribute(NAME_ATTR, name);
        momZX.setAttribute("label", name);
        momZX.setAttribute(ICON_ATTR, MOM_ZX_KEY);

        Element momYZ = introDocument.createElement("PARAMETER");
        momYZ.setAttribute(KEY_ATTR, MOM_YZ_KEY);
        momYZ.setAttribute(ISSCALAR_ATTR, "true");
        momYZ.setAttribute("datatype", "scalar");
        momYZ.setAttribute(MASS_INDEX_ATTR, "11");
        momYZ.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momYZ.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(11));
        
        labelKey = LABEL_PREFIX + MOM_YZ_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momYZ.setAttribute(NAME_ATTR, name);
        momYZ.setAttribute("label", name);
        momYZ.setAttribute(ICON_ATTR, MOM_YZ_KEY);

        Element momIXX = introDocument.createElement("PARAMETER");
        momIXX.setAttribute(KEY_ATTR, MOM_IXX_KEY);
        momIXX.setAttribute(ISSCALAR_ATTR, "true");
        momIXX.setAttribute("datatype", "scalar");
        momIXX.setAttribute(MASS_INDEX_ATTR, "12");
        momIXX.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momIXX.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(12));
        
        labelKey = LABEL_PREFIX + MOM_IXX_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momIXX.setAttribute(NAME_ATTR, name);
        momIXX.setAttribute("label", name);
        momIXX.setAttribute(ICON_ATTR, MOM_KEY);

        Element momIXY = introDocument.createElement("PARAMETER");
        momIXY.setAttribute(KEY_ATTR, MOM_IXY_KEY);
        momIXY.setAttribute(ISSCALAR_ATTR, "true");
        momIXY.setAttribute("datatype", "scalar");
        momIXY.setAttribute(MASS_INDEX_ATTR, "13");
        momIXY.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momIXY.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(13));
        
        labelKey = LABEL_PREFIX + MOM_IXY_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momIXY.setAttribute(NAME_ATTR, name);
        momIXY.setAttribute("label", name);
        momIXY.setAttribute(ICON_ATTR, MOM_KEY);

        Element momIZX = introDocument.createElement("PARAMETER");
        momIZX.setAttribute(KEY_ATTR, MOM_IZX_KEY);
        momIZX.setAttribute(ISSCALAR_ATTR, "true");
        momIZX.setAttribute("datatype", "scalar");
        momIZX.setAttribute(MASS_INDEX_ATTR, "14");
        momIZX.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momIZX.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(14));
        
        labelKey = LABEL_PREFIX + MOM_IZX_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momIZX.setAttribute(NAME_ATTR, name);
        momIZX.setAttribute("label", name);
        momIZX.setAttribute(ICON_ATTR, MOM_KEY);

        Element momIYY = introDocument.createElement("PARAMETER");
        momIYY.setAttribute(KEY_ATTR, MOM_IYY_KEY);
        momIYY.setAttribute(ISSCALAR_ATTR, "true");
        momIYY.setAttribute("datatype", "scalar");
        // The index jumps from 14 to 16, and later from 17 to 20; positions 15, 18 and 19 are not
        // exposed.
        momIYY.setAttribute(MASS_INDEX_ATTR, "16");
        momIYY.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momIYY.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(16));
        
        labelKey = LABEL_PREFIX + MOM_IYY_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momIYY.setAttribute(ICON_ATTR, MOM_KEY);
        momIYY.setAttribute(NAME_ATTR, name);
        momIYY.setAttribute("label", name);

        Element momIYZ = introDocument.createElement("PARAMETER");
        momIYZ.setAttribute(KEY_ATTR, MOM_IYZ_KEY);
        momIYZ.setAttribute(ISSCALAR_ATTR, "true");
        momIYZ.setAttribute("datatype", "scalar");
        momIYZ.setAttribute(MASS_INDEX_ATTR, "17");
        momIYZ.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momIYZ.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(17));
        
        labelKey = LABEL_PREFIX + MOM_IYZ_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momIYZ.setAttribute(NAME_ATTR, name);
        momIYZ.setAttribute("label", name);
        momIYZ.setAttribute(ICON_ATTR, MOM_KEY);

        Element momIZZ = introDocument.createElement("PARAMETER");
        momIZZ.setAttribute(KEY_ATTR, MOM_IZZ_KEY);
        momIZZ.setAttribute(ISSCALAR_ATTR, "true");
        momIZZ.setAttribute("datatype", "scalar");
        momIZZ.setAttribute(MASS_INDEX_ATTR, "20");    
        momIZZ.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        momIZZ.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(20));       
             
        labelKey = LABEL_PREFIX + MOM_IZZ_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        momIZZ.setAttribute(NAME_ATTR, name);
        momIZZ.setAttribute(PARAM_PATH_ATTR, MASS_FOLDER_KEY + SolidWorksIntegration.SW_SEPARATOR + MOM_IZZ_KEY);
        momIZZ.setAttribute("label", name);
        momIZZ.setAttribute(ICON_ATTR, MOM_KEY);

        Element px = introDocument.createElement("PARAMETER");
        px.setAttribute(KEY_ATTR, MOM_PX_KEY);
        px.setAttribute(ISSCALAR_ATTR, "true");
        px.setAttribute("datatype", "scalar");
        px.setAttribute(MASS_INDEX_ATTR, "21"); 
        px.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        px.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(21));
                
        labelKey = LABEL_PREFIX + MOM_PX_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        px.setAttribute(NAME_ATTR, name);
        px.setAttribute(PARAM_PATH_ATTR, MASS_FOLDER_KEY + SolidWorksIntegration.SW_SEPARATOR + MOM_PX_KEY);
        px.setAttribute("label", name);
        px.setAttribute(ICON_ATTR, MOM_KEY);

        Element py = introDocument.createElement("PARAMETER");
        py.setAttribute(KEY_ATTR, MOM_PY_KEY);
        py.setAttribute(ISSCALAR_ATTR, "true");
        py.setAttribute("datatype", "scalar");
        py.setAttribute(MASS_INDEX_ATTR, "22"); 
        py.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        py.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(22));
        
        labelKey = LABEL_PREFIX + MOM_PY_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        py.setAttribute(NAME_ATTR, name);
        py.setAttribute(PARAM_PATH_ATTR, MASS_FOLDER_KEY + SolidWorksIntegration.SW_SEPARATOR + MOM_PY_KEY);
        py.setAttribute("label", name);
        py.setAttribute(ICON_ATTR, MOM_KEY);

        Element pz = introDocument.createElement("PARAMETER");
        pz.setAttribute(KEY_ATTR, MOM_PZ_KEY);
        pz.setAttribute(ISSCALAR_ATTR, "true");
        pz.setAttribute("datatype", "scalar");
        pz.setAttribute(MASS_INDEX_ATTR, "23"); 
        pz.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        pz.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(23));
        
        labelKey = LABEL_PREFIX + MOM_PZ_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        pz.setAttribute(NAME_ATTR, name);
        pz.setAttribute(PARAM_PATH_ATTR, MASS_FOLDER_KEY + SolidWorksIntegration.SW_SEPARATOR + MOM_PZ_KEY);
        pz.setAttribute("label", name);
        pz.setAttribute(ICON_ATTR, MOM_KEY);

        Element ix = introDocument.createElement("PARAMETER");
        ix.setAttribute(KEY_ATTR, MOM_IX_KEY);
        // The vector parameters add a VALUE child with three dimensions. iy and iz also carry the
        // dimensions attribute on the parameter itself, and ix carries it only on its child.
        ix.setAttribute(ISVECTOR_ATTR, "true"); 
        ix.setAttribute("datatype", "vector"); 
        ix.setAttribute(MASS_INDEX_ATTR, "24");
        ix.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        ix.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(24));
    
        labelKey = LABEL_PREFIX + MOM_IX_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        ix.setAttribute(NAME_ATTR, name);
        ix.setAttribute(PARAM_PATH_ATTR, MASS_FOLDER_KEY + SolidWorksIntegration.SW_SEPARATOR + MOM_IX_KEY);
        ix.setAttribute("label", name);
        ix.setAttribute(ICON_ATTR, MOM_KEY);

        Element valuex = introDocument.createElement(VALUE_TAG);
        ix.appendChild(valuex);
        valuex.setAttribute("dimensions", "3");

        Element iy = introDocument.createElement("PARAMETER");
        iy.setAttribute(KEY_ATTR, MOM_IY_KEY);
        iy.setAttribute(ISVECTOR_ATTR, "true"); 
        iy.setAttribute("datatype", "vector"); 
        iy.setAttribute("dimensions", "3");
        iy.setAttribute(MASS_INDEX_ATTR, "25");
        iy.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        iy.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(25));
        
        labelKey = LABEL_PREFIX + MOM_IY_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        iy.setAttribute(NAME_ATTR, name);
        iy.setAttribute(PARAM_PATH_ATTR, MASS_FOLDER_KEY + SolidWorksIntegration.SW_SEPARATOR + MOM_IY_KEY);
        iy.setAttribute("label", name);
        iy.setAttribute(ICON_ATTR, MOM_KEY);

        Element valuey = introDocument.createElement(VALUE_TAG);
        iy.appendChild(valuey);
        valuey.setAttribute("dimensions", "3");

        Element iz = introDocument.createElement("PARAMETER");
        iz.setAttribute(KEY_ATTR, MOM_IZ_KEY);
        iz.setAttribute(ISVECTOR_ATTR, "true"); 
        iz.setAttribute("datatype", "vector"); 
        iz.setAttribute("dimensions", "3");
        iz.setAttribute(MASS_INDEX_ATTR, "26");  
        iz.setAttribute(IS_MASS_EXTRACTION_ATTR, "true");
        iz.setAttribute(SolidWorksIntegration.INDEX_ATTR, Integer.toString(26));
        
        labelKey = LABEL_PREFIX + MOM_IZ_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        iz.setAttribute(NAME_ATTR, name);
        iz.setAttribute(PARAM_PATH_ATTR, MASS_FOLDER_KEY + SolidWorksIntegration.SW_SEPARATOR + MOM_IZ_KEY);
        iz.setAttribute("label", name);
        iz.setAttribute(ICON_ATTR, MOM_KEY);

        Element valuez = introDocument.createElement(VALUE_TAG);
        iz.appendChild(valuez);
        valuez.setAttribute("dimensions", "3");

        // Created only under outputs, so mass properties appear only as outputs, with paths such
        // as mass_folder.out_mass.
        Element massFolder = introDocument.createElement("ELEMENT");     
        massFolder.setAttribute(KEY_ATTR, MASS_FOLDER_KEY); 
 
        labelKey = LABEL_PREFIX + MASS_FOLDER_KEY.toLowerCase();
        name = SolidWorksNodeManager.getString(labelKey.trim());
        massFolder.setAttribute(NAME_ATTR, name);
        massFolder.setAttribute("label", name);
        massFolder.setAttribute(ICON_ATTR, MASS_FOLDER_KEY);
        
        // The folder is attached before its children; DOM allows that, and the final tree is the
        // same either way.
        outputs.appendChild(massFolder);        

        massFolder.appendChild(centerMassX);
        massFolder.appendChild(centerMassY);
        massFolder.appendChild(centerMassZ);
        massFolder.appendChild(volume);
        massFolder.appendChild(area);
        massFolder.appendChild(mass);
        massFolder.appendChild(momXX);
        massFolder.appendChild(momYY);
        massFolder.appendChild(momZZ);
        massFolder.appendChild(momXY);
        massFolder.appendChild(momZX);
        massFolder.appendChild(momYZ);
        massFolder.appendChild(momIXX);
        massFolder.appendChild(momIYY);
        massFolder.appendChild(momIZZ);
        massFolder.appendChild(momIXY);
        massFolder.appendChild(momIZX);
        massFolder.appendChild(momIYZ);
        massFolder.appendChild(px);
        massFolder.appendChild(py);
        massFolder.appendChild(pz);
        massFolder.appendChild(ix);
        massFolder.appendChild(iy);
        massFolder.appendChild(iz);
    }

    /**
     * Releases the document and simulation handles. Only cosmosWorks is set to null, so later null
     * checks skip simulation work until initCosmosWorks runs again.
     */
    private void releaseRuntimeObjects() {
        if (modelDoc2 != null) {
        	modelDoc2.safeRelease();
        }
        if (cosmosWorks != null) {
            cosmosWorks.safeRelease();
            cosmosWorks = null;
        }
    }

    /**
     * Closes any open documents, then opens the model as a part or an assembly according to its
     * extension. A model given by an absolute location is first copied into processDir and opened
     * from there.
     */
    protected void openModelRun() throws Exception {
        solidWorksApplication.closeAllDocuments();
        // A model given by a relative URI is opened where it resolved, without a copy.
        if (!RelativeFileURIResolver.isRelativeURI(getJobBean().getModelFile())) {
            copyModelFileInProcessDir();
        }
        // document type 1 is a part, 2 is an assembly
        if (isPart()) {
        	modelDoc2 = solidWorksApplication.openDoc6(modelFile.getAbsolutePath(), 1);
        } else if (isAssembly()) {
        	modelDoc2 = solidWorksApplication.openDoc6(modelFile.getAbsolutePath(), 2);
        } else {
            // Anything other than .sldprt or .sldasm stops the run before any document is opened.
            throw new Exception(UNRECOGNIZED_DOCUMENT_LABEL);
        }
        
        // Activates the opened document and releases the handle returned by activation right away.
        solidWorksApplication.activateDoc3(modelDoc2.getPathName()).safeRelease();
        
        if (debugMode) {
            System.out.println(DOCUMENT_OPENED_LABEL + " "
                    + modelFile.getAbsolutePath());
        }
    }

    /**
     * The copy keeps the original file name. Because modelFile no longer equals the resolved
     * original, deleteModelFile will remove the copy.
     */
    private void copyModelFileInProcessDir() throws IOException, InterruptedException {
        ExtFile modelFileExt = new ExtFile(modelFile.getAbsolutePath());
        modelFile = new File(processDir, modelFile.getName());
        modelFileExt.copyTo(modelFile);
    }

    /**
     * Deletes modelFile, unless it is still the user's non-relative model, which was never copied.
     */
    protected void deleteModelFile() {
        // For a model resolved to a location outside processDir, the copy processDir/part.sldprt
        // differs from that location and is deleted. A relative URI always leads to deletion.
        if (RelativeFileURIResolver.isRelativeURI(getJobBean().getModelFile())
                || !modelFile.equals(getUriHandler().resolve(getJobBean().getModelFile()))) {
            modelFile.delete();
        }
    }

    /**
     * Copies the model for introspection and opens the file returned by the copy step. Names
     * ending in .sldprt open as parts, and every other name opens as an assembly.
     */
    protected void openModel() throws Exception {
        ExtFile modelFileExt = createModelFileForIntrospection();

        // document type 1 is a part, 2 is an assembly
        if (modelFileExt.getName().toLowerCase().endsWith(SLDPRT_EXTENSION)) {
        	modelDoc2 = solidWorksApplication.openDoc6(modelFileExt.getAbsolutePath(), 1);
        } else {
        	modelDoc2 = solidWorksApplication.openDoc6(modelFileExt.getAbsolutePath(), 2);
        }
        solidWorksApplication.activateDoc3(modelDoc2.getPathName()).safeRelease();
    }

    /**
     * Copies the model to processDir as name_copy.ext and repoints modelFile to that copy. It
     * returns a handle on the file that was copied from, not on the copy.
     */
    private ExtFile createModelFileForIntrospection() throws IOException, InterruptedException {
        ExtFile modelFileExt = new ExtFile(modelFile.getAbsolutePath());
        String prefix = IOUtils.getNameWithoutExtension(modelFile);
        String suffix = modelFile.getName().substring(prefix.length() + 1);
        modelFile = new File(processDir, prefix + COPY_FILE_INFIX + suffix);
        modelFileExt.copyTo(modelFile);
        return modelFileExt;
    }

    /**
     * Both checks use the current modelFile name, so they follow any change made by the copy
     * methods.
     */
    private boolean isPart() {
        return modelFile.getName().toLowerCase().endsWith(SLDPRT_EXTENSION);
    }

    private boolean isAssembly() {
        return modelFile.getName().toLowerCase().endsWith(SLDASM_EXTENSION);
    }

    /**
     * Starts the application on an ActiveX single-threaded apartment and sets its visibility. It
     * fails if the Simulation add-in cannot be loaded.
     */
    private void initSolidWorks() throws Exception {
        // The apartment is initialized before any ActiveX object is created.
        ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
        solidWorksApplication = new SolidWorksApplication();
        solidWorksApplication.setVisible(SolidWorksUtils.isVisible());
        cosmosWorksAddIn = solidWorksApplication.loadSimulationLibrary();
        if (cosmosWorksAddIn == null) {
            throw new Exception(CANNOT_LOAD_SOLIDWORSK_SIMULATION);
        }
        System.out.println( SW_SIMULATION_FOUND_LABEL);
    }

    /**
     * Closes documents and exits the application. The finally block releases the COM handles and
     * the ActiveX builder even if closing or exiting fails.
     */
    public void dispose() throws Exception {
        try {
            if (solidWorksApplication != null) {
                solidWorksApplication.closeAllDocuments();
                solidWorksApplication.exitApp();
            }
        } finally {
            if (modelDoc2 != null) {
            	modelDoc2.safeRelease();
            }
            if (solidWorksApplication != null) {
                solidWorksApplication.safeRelease();
            }
            // Released last, after all objects created through the builder.
            ActiveXObjectBuilderFactory.defaultBuilder().release();
        }
    }

    /**
     * Takes a fresh simulation object from the add-in, or null when there is none. Callers then
     * skip every simulation step.
     */
    protected void initCosmosWorks() throws Exception {
        if (cosmosWorksAddIn != null) {
        	cosmosWorks = cosmosWorksAddIn.getCosmosWorks();
        } else {
        	cosmosWorks = null;
        }
    }
    
	/**
	 * Required by StatisticsListener; it receives the writer's messages while saveResultToFile
	 * runs.
	 */
	@Override
	public void handleStatisticMessage(String message) {
		// statistics messages are ignored
	}

}
