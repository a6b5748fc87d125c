/*
 * Drives a simulation application over COM through JACOB as a job-agent integration, keeping one
 * application handle and one document handle that all entry points share. init creates the ActiveX
 * component after preparing the thread for COM. start copies options from the job bean and waits
 * until the application answers. It then opens or reuses the model, writes input ports, switches
 * recording on for output entities, runs, reads results back into the output port map, and closes
 * the model unless keep-alive is set. introspect collects the model's objects and connections into
 * two parent-to-children maps, assembles them into an XML tree and writes it to a file.
 * performTest copies a bundled model and either queries the version or runs it.
 */
package it.velrotix.integration.simulationx.remote;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

import it.velrotix.integration.simulationx.job.SimulationXJobBean;
import it.velrotix.integration.simulationx.props.SimulationXPort;
import it.velrotix.integration.simulationx.workflow.SimulationXNode;
import it.velrotix.integration.simulationx.workflow.library.SimulationXNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.util.IOUtils;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimulationXIntegration extends IntegrationJob<SimulationXJobBean> {

	/**
	 * These message strings are resolved once, during class initialisation, through
	 * SimulationXNodeManager.getString with the shown resource keys, so each later use prints the
	 * text fixed at that time.
	 */
	private static final String POLLING_TIME_CHANGED_TO =
		SimulationXNodeManager.getString("simulationx.error.polling_time.changed");
	private static final String appName = SimulationXNodeManager.getString("simulationx.file.executable");
	/**
	 * Value of Dispatch.m_pDispatch that marks a handle with no COM object behind it; handles
	 * returned by get, Lookup and Item calls are compared with it before use.
	 */
	private static final int NOT_ATTACHED = 0;
	/**
	 * Required value of an entity's Kind property; parseEntity ignores any entity whose Kind
	 * differs.
	 */
	private static final int SIMTYPE = 0;
	/**
	 * Mode arguments for the document's Start method: runSimulationX passes the transient value
	 * for a transient run and the equilibrium value for an equilibrium run.
	 */
	private static final int MODETRANSIENT = 0;
	private static final int MODEEQUILIBRIUM = 1;
	/**
	 * Property indexes passed to the entity GetProperty method in parseEntity; a nonzero result
	 * for the hidden, protected or compatibility index excludes the entity from the tree.
	 */
	private static final int SIM_ISHIDDEN     =  0;
	private static final int SIM_ISDISABLED    =  8;
	private static final int SIM_ISINPUT       = 11;
	private static final int SIM_ISOUTPUT      = 12;
	private static final int SIM_ISPROTECTED   = 18;
	private static final int SIM_ISFORCOMPAT   = 21;
	/**
	 * Class codes compared with an entity's Class property or passed to IsA. The namespace and
	 * enumeration codes make createParameterElementInput reject a value-less parameter, and the
	 * boolean code selects true/false handling. The four curve codes are tested by isCurve, and
	 * the object and connection codes decide which entities become group elements.
	 */
	private static final int SIM_NAMESPACE   		= 1;
	private static final int SIM_PARAMETER   		= 2;
	private static final int SIM_ENUMERATION 		= 6;
	private static final int SIM_BOOLEAN   			= 7;
	private static final int SIM_VARIABLE   		= 9;
	private static final int SIM_CURVE      		= 13;
	private static final int SIM_CURVESET   		= 14;
	private static final int SIM_CURVE2D    		= 15;
	private static final int SIM_CURVE3D    		= 16;
	private static final int SIM_SIMOBJECT  		= 32;
	private static final int SIM_CONSERVCONNECTION  = 38;
	private static final int SIM_FLUIDCONNECTION    = 39;
	private static final int SIM_GENERALPARAMETER   = 49;
	/**
	 * SolutionState values polled by runSimulation: ready or stopped ends the wait, and failed
	 * triggers one reset and restart before an exception.
	 */
	private static final int SIM_READY   			= 2;
	private static final int SIM_STOPPED 			= 16;
	private static final int SIM_FAILED  			= 32;
	/**
	 * Selector for createParameterElement: the input value produces a single PARAMETER element,
	 * the output value a group holding time, curve and statistic leaves.
	 */
	private static final int IS_INPUT     = 0;
	private static final int IS_OUTPUT    = 1;
	/**
	 * Flag passed as the first argument to every CurveValues, ProtValues and statistic call, so
	 * all curve values are written and read with the same setting.
	 */
	private static final Variant CURRENT_UNIT_SYSTEM = new Variant(false);
	private static final String MESSAGE_APPLICATION_STARTING =
		SimulationXNodeManager.getString("simulationx.message.application.starting");
	private static final String MESSAGE_APPLICATION_WAIT =
		SimulationXNodeManager.getString("simulationx.message.application.wait");
	private static final String MESSAGE_APPLICATION_STARTED =
		SimulationXNodeManager.getString("simulationx.message.application.started");
	private static final String MESSAGE_APPLICATION_VISIBLE =
		SimulationXNodeManager.getString("simulationx.message.application.visible");
	private static final String MESSAGE_MODEL_ALREADY_OPEN =
		SimulationXNodeManager.getString("simulationx.message.model.already_open");
	private static final String MESSAGE_OPENED_MODEL =
		SimulationXNodeManager.getString("simulationx.message.model.open");
	private static final String MESSAGE_CLOSING_MODEL =
		SimulationXNodeManager.getString("simulationx.message.model.close");
	private static final String MESSAGE_STARTING_RUN =
		SimulationXNodeManager.getString("simulationx.message.run.starting");
	private static final String MESSAGE_RUN_COMPLETED =
		SimulationXNodeManager.getString("simulationx.message.run.completed");
	private static final String MESSAGE_RUN_TRANSIENT =
		SimulationXNodeManager.getString("simulationx.prefs.adv.label.transient");
	private static final String MESSAGE_RUN_EQUILIBRIUM =
		SimulationXNodeManager.getString("simulationx.prefs.adv.label.equilibrium");
	private static final String MESSAGE_SET_PARAMETER =
		SimulationXNodeManager.getString("simulationx.message.parameter.set");
	private static final String MESSAGE_GET_PARAMETER =
		SimulationXNodeManager.getString("simulationx.message.parameter.get");
	private static final String ERROR_COM_APPLICATION =
		SimulationXNodeManager.getString("simulationx.error.com.application");
	private static final String ERROR_COM_OPEN_MODEL =
		SimulationXNodeManager.getString("simulationx.error.com.model");
	private static final String ERROR_COM_COMPONENT =
		SimulationXNodeManager.getString("simulationx.error.com.component");
	private static final String ERROR_CURVE_OBJECT_NOT_ATTACHED =
		SimulationXNodeManager.getString("simulationx.error.com.curve");
	private static final String ERROR_STARTING_APPLICATION =
		SimulationXNodeManager.getString("simulationx.error.application.start");
	private static final String ERROR_ONQUIT_APPLICATION =
		SimulationXNodeManager.getString("simulationx.error.application.quit");
	private static final String ERROR_OPENING_MODEL =
		SimulationXNodeManager.getString("simulationx.error.model.open");
	private static final String ERROR_CLOSING_MODEL =
		SimulationXNodeManager.getString("simulationx.error.model.close");
	private static final String ERROR_CREATING_INTRO_DOCUMENT =
		SimulationXNodeManager.getString("simulationx.error.intro.document");
	private static final String ERROR_CREATING_INTRO =
		SimulationXNodeManager.getString("simulationx.error.intro");
	private static final String ERROR_CREATING_INTRO_ELEMENT =
		SimulationXNodeManager.getString("simulationx.error.intro.element");
	private static final String ERROR_RUNNING_SIMULATION=
		SimulationXNodeManager.getString("simulationx.error.run");
	private static final String ERROR_SETTING_CURVE =
		SimulationXNodeManager.getString("simulationx.error.curve");
	private static final String ERROR_MATRIX_EXPECTED =
		SimulationXNodeManager.getString("simulationx.error.expected.matrix");
	private static final String ERROR_VECTOR_EXPECTED =
		SimulationXNodeManager.getString("simulationx.error.expected.vector");
	private static final String ERROR_SCALAR_EXPECTED =
		SimulationXNodeManager.getString("simulationx.error.expected.scalar");
	private static final String ERROR_PARAMETER_NOT_FOUND =
		SimulationXNodeManager.getString("simulationx.error.parameter.found");
	private static final String ERROR_SETTING_INPUT_PARAMETER =
		SimulationXNodeManager.getString("simulationx.error.set_input");
	private static final String ERROR_SAVING_MODEL =
		SimulationXNodeManager.getString("simulationx.error.save");
	private static final String ERROR_EXTRACTING_TIME_CURVE =
		SimulationXNodeManager.getString("simulationx.error.get_output.curve");
	private static final String ERROR_GETTING_OUTPUT_PARAMETER =
		SimulationXNodeManager.getString("simulationx.error.get_output");
	private static final String ERROR_TURNING_ON_RESULT =
		SimulationXNodeManager.getString("simulationx.error.result.on");
	private static final String ERROR_CANNOT_SAVE_INTRO =
		SimulationXNodeManager.getString("simulationx.error.intro.save");
	private static final String WARNING_PARSING_DIMENSION_INPUT =
		SimulationXNodeManager.getString("simulationx.warning.dimension.in");
	private static final String WARNING_PARSING_DIMENSION_OUTPUT =
		SimulationXNodeManager.getString("simulationx.warning.dimension.out");
	private static final String FILE_NOT_FOUND =
		SimulationXNodeManager.getString("simulationx.error.file.not.found");
	/**
	 * Resource key prefix for class labels; the numeric class code is appended, so class 13 looks
	 * up simulationx.intro.attribute.class.13.
	 */
	private static final String CLASS_LABEL_PREFIX = "simulationx.intro.attribute.class.";

	// INTRO CONSTANTS
	public static final String SIMULATIONX_TAG = "INTROSPECTION";
	/**
	 * Tag names of the introspection tree: INTROSPECTION holds INPUT_INTRO and OUTPUT_INTRO, each
	 * holding ELEMENT groups, one MODEL_PARAMS group and PARAMETER leaves.
	 */
	public static final String INPUTS_TAG = "INPUT_INTRO";
	public static final String OUTPUTS_TAG = "OUTPUT_INTRO";
	public static final String PARAMETER_TAG = "PARAMETER";
	/**
	 * Object groups and connection groups share the tag ELEMENT and differ only by their icon;
	 * output wrappers made by createParameterElement use the same tag.
	 */
	public static final String SIMOBJECT_TAG = "ELEMENT";
	public static final String CONNECTION_TAG = "ELEMENT";
	public static final String MIN_VALUE_TAG = "MIN_VALUE";
	public static final String MAX_VALUE_TAG = "MAX_VALUE";
	public static final String LAST_VALUE_TAG = "LAST_VALUE";
	public static final String RMS_VALUE_TAG = "RMS_VALUE";
	public static final String MEAN_VALUE_TAG = "MEAN_VALUE";
	public static final String ALL_VALUE_TAG = "ALL_VALUE";
	public static final String MODEL_PARAMS_TAG = "MODEL_PARAMS";
	/**
	 * Time-curve and curve leaves reuse the PARAMETER tag, so removeNodeWithoutChildren keeps them
	 * as leaves like any other parameter.
	 */
	public static final String TIME_CURVE_TAG = PARAMETER_TAG;
	public static final String CURVE_TAG = PARAMETER_TAG;

	/**
	 * Icon names written into the icon attribute. The statistic icons equal the lower-cased
	 * statistic tags, which createParameterElementOutput relies on when it writes
	 * name.toLowerCase() as the icon, so MIN_VALUE becomes min_value.
	 */
	public static final String SIMULATIONX_ICON = "simulationx";
	public static final String INPUTS_ICON = "inputs";
	public static final String OUTPUTS_ICON = "outputs";
	public static final String PARAMETER_ICON = "parameter";
	public static final String SIMOBJECT_ICON = "simobject";
	public static final String CONNECTION_ICON = "connection";
	public static final String MIN_VALUE_ICON = "min_value";
	public static final String MAX_VALUE_ICON = "max_value";
	public static final String LAST_VALUE_ICON = "last_value";
	public static final String RMS_VALUE_ICON = "rms_value";
	public static final String MEAN_VALUE_ICON = "mean_value";
	public static final String ALL_VALUE_ICON = "all_value";
	public static final String MODEL_PARAMS_ICON = "model_params";
	public static final String TIME_CURVE_ICON = "time_curve";
	public static final String CURVE_ICON = "curve";
	/**
	 * binaryicon carries a group's tree picture as a list of signed byte values, each followed by
	 * a semicolon.
	 */
	public static final String VALUE_ATTR = "value";
	public static final String TYPE_ATTR = "type";
	public static final String COMMENT_ATTR = "comment";
	public static final String CLASS_ATTR = "class";
	public static final String CLASS_NAME_ATTR = "classstringname";
	public static final String UNIT_ATTR = "unit";
	public static final String ICON_ATTR = "binaryicon";
	/**
	 * Shape flags on tree nodes. The literal "s" and "v" written in createParameterElementInput
	 * are these same names, and setClassForNode copies each flag from any child to its parent.
	 */
	public static final String ISSCALAR_ATTR = "s";
	public static final String ISVECTOR_ATTR = "v";
	public static final String ISMATRIX_ATTR = "m";
	private static final String INTROSPECTION_LOG_LABEL = SimulationXNodeManager.getString("simulationx.intro.message.process.log");
	private static final String INTROSPECTION_TERMINATED = SimulationXNodeManager.getString("simulationx.intro.message.intro.terminated");
	private static final String INTROSPECTION_INTERRUPTED = SimulationXNodeManager.getString("simulationx.intro.message.intro.interrupted");
	private static final String INTROSPECTION_START_LABEL = SimulationXNodeManager.getString("simulationx.intro.message.start");
	private static final String INTROSPECTION_IS_EMPTY_LABEL = SimulationXNodeManager.getString("simulationx.intro.error.intro.isempty");
	private static final String INTROSPECTION_VERBOSE_MODE_FILE = SimulationXNodeManager.getString("simulationx.intro.message.logfile");
	private static final String CANNOT_READ_INTRO_FILE_LABEL = SimulationXNodeManager.getString("simulationx.intro.error.xml.read");
	private static final String INTRO_DIR_LABEL = SimulationXNodeManager.getString("simulationx.intro.message.temp.dir");
	private static final String MODEL_LABEL = SimulationXNodeManager.getString("simulationx.intro.message.project.file");
	private static final String CANNOT_DELETE_INTRO_FILE_LABEL = SimulationXNodeManager.getString("simulationx.intro.warning.xml.delete");
	private static final String SAVE_INTROSPECTION_ERROR_LABEL = SimulationXNodeManager.getString("simulationx.intro.error.xml.save");
	private static final String SAVE_INTROSPECTION_LABEL = SimulationXNodeManager.getString("simulationx.intro.message.xml.save");
	private static final String INTROSPECTION_START = SimulationXNodeManager.getString("simulationx.intro.message.starting");
	/**
	 * Display name given to both the input and the output root elements; MODEL_PARAMS_LABEL names
	 * both model-parameter groups.
	 */
	public static final String SIMULATIONX_LABEL = SimulationXNodeManager.getString("simulationx.intro.label.simulationx");
	public static final String MODEL_PARAMS_LABEL = SimulationXNodeManager.getString("simulationx.intro.label.model_params");
	/**
	 * Classpath resource and target file name for the bundled test model that performTest copies
	 * into the job directory.
	 */
	private static final String TEST_FILE = SimulationXNodeManager.getString("simulationx.test.file");
	private static final String TEST_FILE_NAME = SimulationXNodeManager.getString("simulationx.test.file.name");



	//Intro constants tag
	private ArrayList<String> withoutChildrenTags = new ArrayList<String>() {{
		// Tags that removeNodeWithoutChildren keeps even without children. TIME_CURVE_TAG and
		// CURVE_TAG equal PARAMETER_TAG, so the list holds six distinct names; ELEMENT and
		// MODEL_PARAMS are absent, so groups with those tags are pruned when empty.
		add(PARAMETER_TAG);
		add(MAX_VALUE_TAG);
		add(MIN_VALUE_TAG);
		add(MEAN_VALUE_TAG);
		add(LAST_VALUE_TAG);
		add(ALL_VALUE_TAG);
		add(RMS_VALUE_TAG);
		add(TIME_CURVE_TAG);
		add(CURVE_TAG);
	}};
	/**
	 * DOM document that createXMLIntro fills; setupIntrospection must replace it before each
	 * createXMLIntro call because a DOM document accepts only one root element.
	 */
	private Document introDocument;

	/**
	 * Model file resolved from the job's URI; openModel matches already open documents against its
	 * absolute path, and saveAs reuses its name.
	 */
	private File modelFile;
	/**
	 * Job directory resolved from the bean; saveAs writes the stored model here and performTest
	 * copies the test model here.
	 */
	private File processDir;
	/**
	 * COM handle to the application, created once by init and then used by every method that talks
	 * to the application until dispose quits and releases it.
	 */
	private ActiveXComponent simulationxApplication = null;
	/**
	 * Handle of the model document chosen by openModel; simulation, input, output and
	 * introspection calls all work on it, so openModel must run first.
	 */
	private Dispatch doc;
	/**
	 * Parent-to-children maps filled during introspection: putInMap appends under a parent
	 * element, and mapToTree later attaches the children in list order. Both are recreated on
	 * every createXMLIntro call.
	 */
	private HashMap<Element, ArrayList<Element>> outputMap;
	private HashMap<Element, ArrayList<Element>> inputMap;
	/**
	 * When set, runSimulationX saves the simulated model into processDir after the run.
	 */
	private boolean isStore = false;
	private boolean isVisible = false;
	/**
	 * Seconds between polls, both while waiting for the application and during a run; zero is
	 * replaced by the node default in checkPollingTime.
	 */
	private double pollingTime;
	/**
	 * Run mode compared with the SimulationXNode SIMTYPE constants in runSimulationX.
	 */
	private int simtype = 0;
	private boolean isDebug;

	/**
	 * Read from node preferences in init; when true, start leaves the model open after reading
	 * outputs.
	 */
	private boolean keepAlive;


	/**
	 * Waits for the application to accept the Visible property, sleeping pollingTime seconds after
	 * each failed put. The polling time is normalised first, so a zero value cannot turn the loop
	 * into a busy spin. An interrupt during the sleep leaves through the outer catch and is
	 * rethrown wrapped in a plain Exception.
	 */
	public void getSimulationXApplicationObject() throws Exception {
		try {
			checkPollingTime();
			// The loop has no attempt limit; it ends after the first successful put, or when the
			// sleep or a later call in its body throws.
			while (true) {
				try {
					Dispatch.put(simulationxApplication, "Visible", isVisible);
				} catch (Exception e) {
					System.err.println(MESSAGE_APPLICATION_WAIT);
					sleepServer();
					continue;
				}
				// Result windows are hidden only in invisible mode; failures there are logged
				// inside turnOffResultsWindows and do not stop start-up.
				if (!isVisible) {
					turnOffResultsWindows();
				}
				System.out.println(MESSAGE_APPLICATION_VISIBLE + ": " + Dispatch.get(simulationxApplication, "Visible").getBoolean());
				System.out.println(MESSAGE_APPLICATION_STARTED);
				break;
			}
		} catch (Exception e) {
			System.err.println(ERROR_STARTING_APPLICATION + " " + e.getLocalizedMessage());
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Falls back to terminating the application by its executable name from resources; any error
	 * is printed and swallowed, so callers get no signal that the process survived.
	 */
	public void kill(){
		 try {
			WindowsUtils.killByName(appName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches Interactive back on after openModel turned it off, asks the application to quit and
	 * releases the JACOB reference. If any of these calls throws, the process is killed by name
	 * instead, and nothing is rethrown even though the method declares Exception.
	 */
	public void dispose() throws Exception {
		try {
			Dispatch.put(simulationxApplication, "Interactive", true);
			simulationxApplication.invoke("Quit");
			simulationxApplication.safeRelease();
		} catch (Exception e) {
			System.err.println(ERROR_ONQUIT_APPLICATION);
			e.printStackTrace();
			kill();
		}
	}

	/**
	 * Closes the current document, passing false as the single Close argument; without an attached
	 * document it logs and throws. The doc field still holds the closed handle afterwards, so
	 * openModel must run before the document is used again.
	 */
	public void closeModel() throws Exception {
		if (doc == null || doc.m_pDispatch == NOT_ATTACHED) {
			System.err.println(ERROR_CLOSING_MODEL);
			throw new Exception(ERROR_CLOSING_MODEL);
		}
		Dispatch.invoke(doc, "Close", Dispatch.Method, new Object[]{new Variant(false)}, new int[1]);
		System.out.println(MESSAGE_CLOSING_MODEL);
	}

	/**
	 * Chooses the document for modelFile: open documents are reused when their FullName equals the
	 * model's absolute path ignoring case; otherwise the file is opened. doc is cleared first, so
	 * no handle from an earlier call survives when the model is not found. Any failure, including
	 * a detached result, is logged with the path and rethrown wrapped.
	 */
	public void openModel() throws Exception {
		try {
			doc = null;
			ArrayList<Dispatch> docsToBeClosed = new ArrayList<Dispatch>();
			// Interactive is switched off before any document call; dispose switches it back on.
			Dispatch.put(simulationxApplication, "Interactive", false);
			Dispatch docs = Dispatch.get(simulationxApplication, "Documents").toDispatch();

			int docOpenCount = Dispatch.get(docs, "Count").getInt();
			// The Documents collection is indexed from 1 to Count, so with three open documents
			// items 1, 2 and 3 are requested. If several documents match the path, the last one
			// wins.
			for (int i = 1; i < docOpenCount + 1; i++) {
				Dispatch docOpen = Dispatch.invoke(docs, "Item", Dispatch.Method, new Object[] { new Variant(i) }, new int[1]).toDispatch();
				if (docOpen.m_pDispatch != NOT_ATTACHED) {
					String docName = Dispatch.get(docOpen, "Name").toString();
					String docFullName = Dispatch.get(docOpen, "FullName").toString();
					if (docFullName.equalsIgnoreCase(modelFile.getAbsolutePath())) {
						doc = docOpen;
						System.out.println(MESSAGE_MODEL_ALREADY_OPEN + " " + docFullName + ": " + docName);
					} else {
						docsToBeClosed.add(docOpen);
					}
				}
			}
			// Reached only when no open document matched; Open receives the absolute path.
			if (doc == null) {
				doc = Dispatch.invoke(docs, "Open", Dispatch.Method, new Object[] { modelFile.getAbsolutePath() }, new int[1]).toDispatch();
				System.out.println(MESSAGE_OPENED_MODEL + " " + Dispatch.get(doc, "FullName").toString() + ": " + Dispatch.get(doc, "Name").toString());
			}
			// Guards both the reused and the newly opened handle; the exception is caught below
			// and rethrown with the model path.
			if (doc.m_pDispatch == NOT_ATTACHED) {
				throw new Exception(ERROR_COM_OPEN_MODEL);
			}
		} catch ( Exception e) {
			System.err.println(ERROR_OPENING_MODEL + " " + modelFile.getAbsolutePath() + " :" + e.getLocalizedMessage());
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Creates a fresh, empty DOM document for createXMLIntro; introspect calls it before
	 * openModel, so a parser configuration error surfaces before any model work.
	 */
	public void setupIntrospection() throws Exception {
		try {
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			introDocument = documentBuilder.newDocument();

		} catch (Exception e) {
			System.err.println(ERROR_CREATING_INTRO_DOCUMENT);
			e.printStackTrace();
			throw new Exception(e);
		}
	}


	/**
	 * Extracts input and output parameters of the model and saves them in
	 * introDocument.
	 *
	 * @param signature signature stored on the introspection element
	 * @throws Exception
	 */
	public void createXMLIntro(String signature) throws Exception {
		try {
			// The model must already be open; without an attached document introspection stops
			// here with the model path in the message.
			if (doc == null || doc.m_pDispatch == NOT_ATTACHED)
				throw new Exception(ERROR_OPENING_MODEL + " " + modelFile.getAbsolutePath());

			// Four collections feed the tree. SimObjects and Connections are walked recursively by
			// parseEntities, while Parameters and Children are filtered by parseModelParameters to
			// entities owned by the document itself. Only the first two are checked for
			// attachment.
			Dispatch simObjects = Dispatch.get(doc, "SimObjects").toDispatch();
			Dispatch connections = Dispatch.get(doc, "Connections").toDispatch();
			Dispatch customParameters = Dispatch.get(doc, "Children").toDispatch();
			Dispatch parameters = Dispatch.get(doc, "Parameters").toDispatch();
			if (simObjects == null || simObjects.m_pDispatch == NOT_ATTACHED || connections == null || connections.m_pDispatch == NOT_ATTACHED)
				throw new Exception(ERROR_COM_COMPONENT);
			// Input
			Element inputElement = introDocument.createElement(INPUTS_TAG);
			inputElement.setAttribute("name", SIMULATIONX_LABEL);
			inputElement.setAttribute("icon", INPUTS_ICON);
			// Two separate model-parameter groups are needed because a DOM element can have only
			// one parent; one ends under the input root, the other under the output root.
			Element modelElementInput = introDocument.createElement(MODEL_PARAMS_TAG);
			modelElementInput.setAttribute("name", MODEL_PARAMS_LABEL);
			Element modelElementOutput = introDocument.createElement(MODEL_PARAMS_TAG);
			modelElementOutput.setAttribute("name", MODEL_PARAMS_LABEL);

			// Output
			Element outputElement = introDocument.createElement(OUTPUTS_TAG);
			outputElement.setAttribute("name", SIMULATIONX_LABEL);
			outputElement.setAttribute("icon", OUTPUTS_ICON);

			//parse entities: parse input variables and output variables from model
			outputMap = new HashMap<Element, ArrayList<Element>>();
			// Rebuilt here so entries from an earlier introspection cannot leak into this tree.
			inputMap = new HashMap<Element, ArrayList<Element>>();
			// Each root gets its own passes over the same collections, and each pass creates its
			// own group elements. Groups are registered in both maps under the pass's root, but
			// mapToTree starts only from inputElement in inputMap and from outputElement in
			// outputMap. The input tree therefore comes from the passes with inputElement as
			// parent, and entries registered under the other root stay detached.
			parseEntities(inputElement,  simObjects, "\t");
			parseEntities(outputElement, simObjects, "\t");
			parseEntities(inputElement,  connections, "\t");
			parseEntities(outputElement, connections, "\t");

			//parse model customParameters i.e. general parameters
			parseModelParameters(modelElementInput, parameters, "\t");
			// Document parameters feed the input model group and the document's children feed the
			// output one; parseEntity routes each entity to inputMap or outputMap, so only entries
			// in the matching map are attached below.
			parseModelParameters(modelElementOutput, customParameters, "\t");
			logVerbose("-------------------");
			//remap entities according to interactive entities
			mapToTree(modelElementInput, inputMap);
			// mapToTree appends children in the order they were put into the map, so inside each
			// root object groups come before connection groups.
			mapToTree(modelElementOutput, outputMap);

			mapToTree(inputElement, inputMap);
			mapToTree(outputElement, outputMap);

			//append model params to inputTree
			inputElement.appendChild(modelElementInput);
			// Appended after mapToTree so the model-parameter group is the last child of each
			// root.
			outputElement.appendChild(modelElementOutput);

			//update flags
			setClassForNode(inputElement);
			// Runs after the tree is complete, so the s, v and m flags from every leaf bubble up
			// to the roots.
			setClassForNode(outputElement);

			// Creates the introspection element and appends input, output (parameters, class and
			// output variables) and model variables

			Element introElement = introDocument.createElement(SIMULATIONX_TAG);
			introElement.setAttribute("icon", SIMULATIONX_ICON);
			if (inputElement != null)
				introElement.appendChild(inputElement);
			if( outputElement != null)
				introElement.appendChild(outputElement);
			introElement.setAttribute("signature", signature);
			// This append fails if the document already has a root element, which is why
			// setupIntrospection must precede each call.
			introDocument.appendChild(introElement);

			//removing node without children
			removeNodeWithoutChildren(introDocument);

		} catch (Exception e) {
			// Helpers already log and wrap their own failures, so an error reaching here can carry
			// several wrapping layers.
			System.err.println(ERROR_CREATING_INTRO + " " + e.getLocalizedMessage());
			e.printStackTrace();
			throw new Exception(e);
		}
	}


	/**
	 * Prints only when isDebug is set; callers still build the string argument even when nothing
	 * is printed.
	 */
	private void logVerbose(String string) {
		if(isDebug)System.out.println(string);
	}

	/**
	 * Post-order walk: the recursive call settles a child's flags before they are copied up, so a
	 * PARAMETER with s set makes every ancestor up to the root carry s too. Children are cast to
	 * Element because the tree is built only from elements, with no text nodes.
	 */
	private void setClassForNode(Element node) {
		for (int i = 0; i<node.getChildNodes().getLength(); i++) {
			Element child = (Element) node.getChildNodes().item(i);
			setClassForNode(child);
			if(child.hasAttribute(ISSCALAR_ATTR)) node.setAttribute(ISSCALAR_ATTR, "true");
			if(child.hasAttribute(ISMATRIX_ATTR)) node.setAttribute(ISMATRIX_ATTR, "true");
			if(child.hasAttribute(ISVECTOR_ATTR)) node.setAttribute(ISVECTOR_ATTR, "true");
		}
	}

	/**
	 * Removes recursively the nodes that have no children, except the value tags
	 * listed in withoutChildrenTags.
	 *
	 * @param node : Node where the check starts
	 */
	private void removeNodeWithoutChildren(Node node) {
		// A node survives when its tag is a listed leaf tag or it has children; every other
		// childless node is removed from its parent. The walk starts at the document, which holds
		// the root element.
		if (withoutChildrenTags.contains(node.getNodeName()) || node.hasChildNodes()){ //check if valueTag
			// Children are visited from last to first, so removing one does not shift the indexes
			// still to be visited.
			for(int i=node.getChildNodes().getLength()-1;i>=0; i--)
				removeNodeWithoutChildren(node.getChildNodes().item(i));		//don't remove valuetagchild
		}else {
			Node parent = node.getParentNode();
			if(parent != null) {
				parent.removeChild(node);
				logVerbose("removing: " + ((Element) parent).getAttribute("name") + " -> " + ((Element) node).getAttribute("name") + ": " +  node.getNodeName());
				logVerbose("\t-> not allowed: " + !withoutChildrenTags.contains(node.getNodeName()));
				logVerbose("\t-> without children: " + !node.hasChildNodes());
			}
		}
	}

	/**
	 * This method remaps the nodes of a document according to the given HashMap object.
	 * This Map represents the interactive simulationx tree, because in SimulationX you could
	 * set up trees in a very flexible way with folders.
	 *
	 * @param parent : Element whose mapped children are appended recursively
	 * @param map : The parent relationship.
	 */
	private void mapToTree(Element parent, HashMap<Element, ArrayList<Element>> map) {
		// Depth-first: each child's own subtree is attached before the child is appended to its
		// parent. A parent with no map entry is left unchanged, and elements not reachable from
		// the starting parent stay unattached.
		ArrayList<Element> children = map.get(parent);

		if(children != null) { //we have found a parent with childs in map
			for(Element child: children) {
				mapToTree(child, map);
				parent.appendChild(child);
				logVerbose(parent.getAttribute("name") + "->" + child.getAttribute("name"));
			}
		}
	}

	/**
	 * This method creates the tree iteratively using a HashMap object that represents the
	 * parent relationship. So it's possible to store the parent node before appending the child node
	 * to the parent in a second task.
	 * At first we check if the parent exists in the map. Then we append the child to existing children array, otherwise
	 * we create an array.
	 *
	 * @param parent Parent node.
	 * @param e The child node.
	 * @param map The parent relationship.
	 */
	private void putInMap(Element parent, Element e, HashMap<Element, ArrayList<Element>> map) {
		// Null arguments are ignored, which is how the null results of createParameterElement for
		// unsupported parameters are kept out of the tree.
		if (parent == null || e == null) return;
		// Children keep their insertion order, which becomes their order under the parent when
		// mapToTree appends them.
		if(map.get(parent) == null) {
			//puts the first couple parent->child in the map
			ArrayList<Element> value = new ArrayList<Element>();
			value.add(e);
			map.put(parent, value);
		} else {
			//add another child to the existing children
			ArrayList<Element> value = map.get(parent);
			value.add(e);
			map.put(parent, value);
		}
		logVerbose(" putInMap:" + parent.getAttribute("name") + "->" + e.getAttribute("name"));
	}


	/**
	 * Extracts parameters, input variables and output variables from a SimObject/Connection in
	 * the model. Iterates recursively into children.
	 *
	 * @param parent :internal parameters between the recursion depends on the hierarchical order of SimObjects
	 * @param entities
	 * @param tabs
	 * @throws Exception
	 */
	private void parseEntities(Element parent, Dispatch entities, String tabs) throws Exception {
		try {
			// Item is called with i + 1 because the collection is indexed from 1; a detached item
			// is skipped without stopping the loop.
			int entitiesCount = Dispatch.get(entities, "Count").getInt();
			logVerbose("\n--------" + tabs + "entities: " + entitiesCount);
			for (int i = 0; i < entitiesCount; i++) {
				Dispatch entity = Dispatch.invoke(entities, "Item", Dispatch.Method, new Object[] { new Variant(i + 1) }, new int[1]).toDispatch();
				if (entity == null || entity.m_pDispatch == NOT_ATTACHED) continue;
				logVerbose("\n" + tabs + "parsing entity " + i + ": " + Dispatch.get(entity, "Name"));
				logVerbose(tabs + "Ident: " + Dispatch.get(entity, "Ident").getString());

				//Parse parameters and input/output variables
				parseEntity(parent, entity, tabs);

				// test whether the components has children or not
				String entityClassStr = Dispatch.get(entity, "Class").toString();
				int entityClass = Integer.valueOf(entityClassStr);
				if (entityClass == SIM_SIMOBJECT || entityClass == SIM_CONSERVCONNECTION || entityClass == SIM_FLUIDCONNECTION) {
					Dispatch children = Dispatch.get(entity, "Children").toDispatch();
					// Only objects and connections with at least one child become groups;
					// childless ones add nothing beyond what parseEntity contributed.
					if (Dispatch.get(children, "Count").getInt() > 0) {
						String elementTag = null;
						String elementIcon = "";
						if (entityClass == SIM_SIMOBJECT) {
							elementTag = SIMOBJECT_TAG;
							elementIcon = SIMOBJECT_ICON;
						} else if (entityClass == SIM_CONSERVCONNECTION || entityClass == SIM_FLUIDCONNECTION) {
							elementTag = CONNECTION_TAG;
							elementIcon = CONNECTION_ICON;
						} else {
							logVerbose("unknown component class type " + entityClass);
						}

						if (elementTag != null) {
							// The group element carries the entity's Name and Comment.
							Element element = introDocument.createElement(elementTag);
							element.setAttribute("name", Dispatch.get(entity, "Name").getString());
							element.setAttribute("comment", Dispatch.get(entity, "Comment").getString());
							try
							{
								// The tree picture bytes are written as signed decimals, each
								// followed by a semicolon, so bytes 1 and -2 become "1;-2;". Any
								// failure reading or converting the picture falls back to the
								// plain icon name.
								Variant variant = Dispatch.get(entity, "TreeItemPicture");
								SafeArray sa = variant.toSafeArray();
								String s = "";
								for (byte b : sa.toByteArray()) {
									s += Byte.toString(b) +  ";";
								}
								// String.replace rewrites every occurrence of the first byte
								// sequence with the second before the text is stored.
								element.setAttribute(ICON_ATTR, s.replace("-1;0;-1;0;", "-1;-1;-1;0;")) ;
							}
							catch (Exception ee) {
								element.setAttribute("icon", elementIcon);
							}
							logVerbose(tabs + "INPUTTREE WITH CHILD:");
							// The group is registered in both maps under the same parent; which
							// tree shows it depends on the root that mapToTree starts from.
							putInMap(parent, element, inputMap);
							logVerbose(tabs + "OUTPUTTREE WITH CHILD:");
							putInMap(parent, element, outputMap);
							// Recursion continues with the group as the new parent and one more
							// tab of log indentation; nesting depth follows the model's hierarchy.
							parseEntities(element, children, tabs + "\t");
						}
					}
				}
			}
		} catch (Exception e) {
			// Each recursion level wraps the exception again, so a failure deep in the hierarchy
			// arrives with one wrapper per level.
			System.err.println(ERROR_CREATING_INTRO_ELEMENT + e.getLocalizedMessage());
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Extracts from parameters, input variables and output variables.
	 *
	 * @param elementParent
	 * @param entity
	 * @param tabs
	 */
	private void parseEntity(Element elementParent, Dispatch entity, String tabs) {

		//Ident: check SymType
		int kind = Dispatch.get(entity, "Kind").getInt();
		// Entities whose Kind differs from SIMTYPE return before any property is read.
		if(kind != SIMTYPE) {
			logVerbose(tabs + " not SYMTYPE " + kind);
			return;
		}

		// Each GetProperty result is converted with toString and parsed as an int, so a
		// non-numeric result throws NumberFormatException to the caller. The input, output and
		// disabled values are only logged; classification below uses IsA.
		int isHidden        = Integer.valueOf(Dispatch.invoke(entity, "GetProperty", Dispatch.Method, new Object[] { new Variant(SIM_ISHIDDEN)    },new int[1]).toString());
		int isProtected     = Integer.valueOf(Dispatch.invoke(entity, "GetProperty", Dispatch.Method, new Object[] { new Variant(SIM_ISPROTECTED) },new int[1]).toString());
		int isForCompat     = Integer.valueOf(Dispatch.invoke(entity, "GetProperty", Dispatch.Method, new Object[] { new Variant(SIM_ISFORCOMPAT) },new int[1]).toString());
		int isInput         = Integer.valueOf(Dispatch.invoke(entity, "GetProperty", Dispatch.Method, new Object[] { new Variant(SIM_ISINPUT)    },new int[1]).toString());
		int isOutput        = Integer.valueOf(Dispatch.invoke(entity, "GetProperty", Dispatch.Method, new Object[] { new Variant(SIM_ISOUTPUT)   },new int[1]).toString());
		int isDisabled      = Integer.valueOf(Dispatch.invoke(entity, "GetProperty", Dispatch.Method, new Object[] { new Variant(SIM_ISDISABLED) },new int[1]).toString());

		// Hidden, protected and compatibility entities are excluded from both trees.
		if(isProtected != 0 || isForCompat != 0 || isHidden != 0) {
			logVerbose(tabs + " bad attribute: isHidden = " + isHidden + ", isProtected: " + isProtected + ", isForCompat: " + isForCompat);
			return;
		}

		// IsA answers are compared with 1 below; any other value counts as false.
		int isParameter                 = Integer.valueOf(Dispatch.invoke(entity, "IsA", Dispatch.Method, new Object[] { new Variant(SIM_PARAMETER)         },  new int[1]).toString());
		int isGeneralParameter          = Integer.valueOf(Dispatch.invoke(entity, "IsA", Dispatch.Method, new Object[] { new Variant(SIM_GENERALPARAMETER) },  new int[1]).toString());
		int isVariable                  = Integer.valueOf(Dispatch.invoke(entity, "IsA", Dispatch.Method, new Object[] { new Variant(SIM_VARIABLE)         },  new int[1]).toString());
		int simClass 					= Dispatch.get(entity, "Class").getInt();
		String simClassString 			= String.valueOf(simClass);

		// The class label is only needed for logging, and the detailed flag log prints only when
		// this lookup throws, that is for classes without a resource label.
		try {simClassString = SimulationXNodeManager.getString(CLASS_LABEL_PREFIX + simClass);}
		catch (Exception e) {
			logVerbose(tabs + "isParameter "           + isParameter);
			logVerbose(tabs + "isGeneralParameter "    + isGeneralParameter);
			logVerbose(tabs + "isVariable "            + isVariable);
			logVerbose(tabs + "isInput "               + isInput);
			logVerbose(tabs + "isOutput "              + isOutput);
			logVerbose(tabs + "isDisabled "            + isDisabled);
			logVerbose(tabs + "class "                 + simClassString);
			logVerbose(tabs + "isHidden" + isHidden);
		}

		// test if is a SIMULATION CURVE: SIM_CURVE, SIM_CURVESET, SIM_CURVE2D, SIM_CURVE3D
		if(isCurve(simClass)){
			// Curves always go to the input map. The method does not return here, so the parameter
			// test below still runs for curves.
			logVerbose(tabs + "INPUTTREE CURVE: " + simClassString);
			putInMap(elementParent, createParameterElement(entity, IS_INPUT), inputMap);

		}

		//check if parameter
		if (isParameter == 1 || isGeneralParameter == 1) {
			// A parameter that is also a variable is added to neither map; a parameter that is not
			// a variable becomes an input element.
			if(isVariable != 1) {
				logVerbose(tabs + "INPUTTREE PARAMETER:");
				putInMap(elementParent, createParameterElement(entity, IS_INPUT), inputMap);
			}
		}else {
			//check if output variable
			if (isVariable == 1) {
				// Entities that are not parameters become outputs only when IsA reports a
				// variable: isParameter 0, isGeneralParameter 0 and isVariable 1 goes to
				// outputMap, while all zeros is ignored.
				logVerbose(tabs + "OUTPUTTREE PARAMETER:");
				putInMap(elementParent, createParameterElement(entity, IS_OUTPUT), outputMap);
			}
		}
	}

	/**
	 * Membership test for the four curve class codes, shared by introspection, input setting and
	 * debug printing.
	 */
	private boolean isCurve(int simClass) {
		return simClass == SIM_CURVE || simClass == SIM_CURVESET || simClass == SIM_CURVE2D || simClass ==SIM_CURVE3D;
	}

	/**
	 * Iterate general model parameters.
	 *
	 * @param parentElement
	 * @param entities
	 * @param tabs
	 * @throws Exception
	 */
	private void parseModelParameters(Element parentElement, Dispatch entities, String tabs) throws Exception {
		// Applies parseEntity only to entities whose Parent Ident equals the document's Ident
		// ignoring case, so entities owned by nested objects are skipped. There is no recursion
		// here; nested parameters reach the tree through parseEntities.
		try {
			int entitiesCount = Dispatch.get(entities, "Count").getInt();
			logVerbose("\nGeneral parameter --------" + tabs + "entities: " + entitiesCount);
			for (int i = 0; i < entitiesCount; i++) {
				Dispatch entity = Dispatch.invoke(entities, "Item", Dispatch.Method, new Object[] { new Variant(i + 1) }, new int[1]).toDispatch();
				if (entity == null || entity.m_pDispatch == NOT_ATTACHED) continue;
				//Check if the parent of the entity is the model itself
				Dispatch parentObject = Dispatch.get(entity, "Parent").toDispatch();
				// A detached parent is reported on stderr and the entity skipped; the loop goes
				// on.
				if(parentObject != null && parentObject.m_pDispatch != NOT_ATTACHED) {
					String parentIdent = Dispatch.get(parentObject, "Ident").getString();
					String docIdent = Dispatch.get(doc, "Ident").getString();

					if (parentIdent.equalsIgnoreCase(docIdent)) {
						logVerbose("\n" + tabs + "parsing entity " + i + ": " + Dispatch.get(entity, "Name"));
						logVerbose(tabs + "Ident: " + Dispatch.get(entity, "Ident").getString());

						//Parse parameters and input/output variables
						parseEntity(parentElement, entity, tabs);
					}
				}else {
					System.err.println(tabs + "\tparent not attached!");
				}
			}
		} catch (Exception e) {
			System.err.println(ERROR_CREATING_INTRO_ELEMENT + e.getLocalizedMessage());
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Create an xml element with all the attributes of the parameter.
	 *
	 * @param entity
	 * @param type IS_INPUT or IS_OUTPUT
	 * @return the created element, or null if it cannot be created
	 */
	private Element createParameterElement(Dispatch entity, int type) {
		// Each property is read in its own try block, so a missing property only leaves its
		// attribute unset; the -1 class and null strings tell the output builder which attributes
		// to skip.
		int entityClass 		= -1;
		String entityName 		= null;
		String entityComment 	= null;
		String entityUnit 		= null;
		String entityIdent 		= null;
		String entityDimension 	= null;
		Variant entityValue 	= null;

		Element parameter 		= introDocument.createElement(PARAMETER_TAG);
		parameter.setAttribute("icon", PARAMETER_ICON);
		try{
			entityClass = Dispatch.get(entity, "Class").getInt();
			// The class code attribute is set before the label lookup, so an unknown class keeps
			// its code but gets no classstringname.
			parameter.setAttribute(CLASS_ATTR, String.valueOf(entityClass));
			parameter.setAttribute(CLASS_NAME_ATTR, SimulationXNodeManager.getString(CLASS_LABEL_PREFIX + String.valueOf(entityClass)));
		}catch (Exception e){}
		try{
			entityName = Dispatch.get(entity, "Name").getString();
			parameter.setAttribute("name", entityName);
		}catch (Exception e){}
		try{
			entityComment = Dispatch.get(entity, "Comment").getString();
			parameter.setAttribute(COMMENT_ATTR, entityComment);
		}catch (Exception e){}
		try{
			entityUnit = Dispatch.get(entity, "Unit").getString();
			parameter.setAttribute(UNIT_ATTR, entityUnit);
		}catch (Exception e){}
		try{
			entityIdent = Dispatch.get(entity, "Ident").getString();
			// Everything up to and including the first dot is dropped, so "Model1.mass.m" becomes
			// "mass.m"; an Ident without a dot is kept whole because indexOf returns -1.
			// setInputVariables and getOutputVariables later prepend the document Ident and a dot
			// to rebuild the lookup path.
			entityIdent = entityIdent.substring(entityIdent.indexOf(".") + 1);
			parameter.setAttribute("ident", entityIdent);
		}catch (Exception e){}
		try{
			// get dimension from model
			SafeArray sa = new SafeArray(Variant.VariantVariant, 1);
			// Execute receives the command name GetDimension and a one-element VARIANT array; the
			// first element of the returned array, when not empty, becomes the dimension text that
			// calculateDimension splits on commas or that "*" marks as unknown.
			Variant v = Dispatch.invoke(entity, "Execute", Dispatch.Method, new Object[] {new Variant("GetDimension"), sa }, new int[1]);
			Variant[] variants = v.toSafeArray().toVariantArray();
			if (variants.length > 0 )
				if (variants[0].getvt() != Variant.VariantEmpty)
					entityDimension = variants[0].getString();
		} catch (Exception e) {e.printStackTrace();}
		//get value, bounds
		try{entityValue = Dispatch.get(entity, "Value");	}catch (Exception e){}

		// Inputs return the bare PARAMETER element. Outputs wrap it in an ELEMENT group named
		// after the entity's comment, which is empty when the comment could not be read, because
		// DOM getAttribute returns an empty string for a missing attribute.
		if (type == IS_INPUT)
			return createParameterElementInput(parameter, entityValue, entityName, entityClass, entityDimension);
		else if (type == IS_OUTPUT){
			Element parElement = introDocument.createElement(SIMOBJECT_TAG);
			parElement.setAttribute("name", parameter.getAttribute(COMMENT_ATTR));
			parElement.setAttribute("icon", "parameter");
			return createParameterElementOutput(parElement, parameter, entityValue, entityName, entityComment, entityIdent, entityUnit, entityClass, entityDimension);
		}
		else {
			System.err.println("error parsing parameter: " + parameter);
			return null;
		}
	}

	/**
	 * Fills parElement with the raw parameter, one time-curve leaf, one curve leaf per value cell
	 * and five statistic leaves, or returns null when the value or its shape cannot be read. A
	 * null return discards everything built so far, because the caller hands it straight to
	 * putInMap.
	 */
	private Element createParameterElementOutput(Element parElement, Element parameter, Variant entityValue, String entityName, String entityComment, String entityIdent, String entityUnit, int entityClass, String entityDimension) {
		parElement.appendChild(parameter);
		Element timecurveElement = introDocument.createElement(TIME_CURVE_TAG);
		String timecurveName = SimulationXNodeManager.getString("simulationx.intro.label.time");
		timecurveElement.setAttribute(ISVECTOR_ATTR, "true");
		timecurveElement.setAttribute("icon", TIME_CURVE_ICON);
		timecurveElement.setAttribute("datatype", "vector");
		if(entityName != null)	timecurveElement.setAttribute("name", entityName + "[" +timecurveName+"]");
		if(entityComment != null) timecurveElement.setAttribute(COMMENT_ATTR, entityComment);
		if (entityClass != -1)	{
			timecurveElement.setAttribute(CLASS_ATTR, String.valueOf(entityClass));
			timecurveElement.setAttribute(CLASS_NAME_ATTR, SimulationXNodeManager.getString(CLASS_LABEL_PREFIX + String.valueOf(entityClass)));
		}
		if(entityUnit != null) timecurveElement.setAttribute(UNIT_ATTR, entityUnit);
		if(entityIdent != null) timecurveElement.setAttribute("ident", entityIdent);
		// The value attributes "7" here and "4" on the raw parameter are constant codes written
		// into the tree, while the statistic leaves use SimulationXPort constants.
		timecurveElement.setAttribute(VALUE_ATTR, "7");
		parElement.appendChild(timecurveElement);

		//get dimension
		int numDims = 0;
		int firstDim=0;
		int secondDim=0;
		// Without a readable value no shape can be derived, so the whole output group is dropped.
		if(entityValue == null) {
			logVerbose("\terror reading value for parameter: " + entityName);
			return null;
		}
		// A VARIANT array gives its shape directly: getUBound returns the highest index per
		// dimension, so a zero-based 3-by-4 array yields firstDim 2 and secondDim 3.
		if(entityValue.getvt() == (Variant.VariantArray | Variant.VariantVariant)){
			SafeArray safeArray = entityValue.toSafeArray();
			numDims = safeArray.getNumDim();
			if(numDims>0) firstDim = safeArray.getUBound(1);
			if(numDims>1) secondDim = safeArray.getUBound(2);
			logVerbose("VariantArray Dimensions: + " + numDims + " first: " + firstDim + " second: " + secondDim);
		}else if (entityValue.getvt() == Variant.VariantString) {
			ArrayList<Integer> dimension = new ArrayList<Integer>();

			//let's try to calculate the dimension from the dimension attribute in the model
			if(entityDimension != null && !entityDimension.equals("*")) {
				// A text value takes its shape from the model's dimension text when one is given
				// and not "*", otherwise from the braces in the value itself via BracketParser.
				dimension = calculateDimension(entityDimension);
			} else {
				//we don't have dimension property of the parameter: calculate the dimension by the data
				dimension = BracketParser.calculateDimensions(entityValue.getString());
			}
			// Only BracketParser can return null here, for an empty value; calculateDimension
			// always returns a list.
			if(dimension == null) {
				try {System.out.println(WARNING_PARSING_DIMENSION_OUTPUT + entityIdent);}catch (Exception e){}
				logVerbose("\terror calculating dimension for parameter: " + entityName);
				return null;
			}else {
				// we found the dimension for the parameter
				numDims = dimension.size();
				// Counts become upper bounds to match the array branch: the list [2, 3] gives
				// firstDim 1 and secondDim 2, and the loops below use <= on them.
				if(numDims>0) firstDim = dimension.get(0) - 1;
				if(numDims>1) secondDim = dimension.get(1) - 1;
				System.err.println("VariantString Dimensions:  " + numDims + " first: " + firstDim + " second: " + secondDim + " <" + entityValue.getString() + ">");
			}
		} else {
			// Any other variant type, such as a plain number, drops the output group.
			System.err.println("error parsing parameter variant type " + entityValue.getvt());
			return null;
		}

		//set curve array
		if(numDims == 1) { //vector
			// Vector: one curve leaf per element, named with a 1-based index and carrying the
			// 0-based dim1, so firstDim 2 gives name[1] to name[3] with dim1 0 to 2.
			for(int i=0; i<=firstDim; i++) {
				Element curveElement = introDocument.createElement(CURVE_TAG);
				curveElement.setAttribute(ISVECTOR_ATTR, "true");
				curveElement.setAttribute("icon", CURVE_ICON);
				curveElement.setAttribute("datatype", "vector");
				if(entityName != null) curveElement.setAttribute("name", entityName + "[" + (i+1) + "]");
				if(entityComment != null) curveElement.setAttribute(COMMENT_ATTR, entityComment + "[" + (i+1) + "]");
				if (entityClass != -1) {
					curveElement.setAttribute(CLASS_ATTR, String.valueOf(entityClass));
					curveElement.setAttribute(CLASS_NAME_ATTR, SimulationXNodeManager.getString(CLASS_LABEL_PREFIX + String.valueOf(entityClass)));
				}
				if(entityUnit != null) curveElement.setAttribute(UNIT_ATTR, entityUnit);
				if(entityIdent != null) curveElement.setAttribute("ident", entityIdent);
				curveElement.setAttribute("dim1", String.valueOf(i));
				curveElement.setAttribute(VALUE_ATTR, "7");
				parElement.appendChild(curveElement);

			}
		}else if(numDims == 2) {
			// Matrix: one leaf per cell in row-major order with 0-based dim1 and dim2, so firstDim
			// 1 and secondDim 2 give six leaves, name[1,1] to name[2,3].
			for(int i=0; i<=firstDim; i++) {
				for(int j=0; j<=secondDim; j++) {
					Element curveElement = introDocument.createElement(CURVE_TAG);
					curveElement.setAttribute(ISVECTOR_ATTR, "true");
					curveElement.setAttribute("icon", CURVE_ICON);
					curveElement.setAttribute("datatype", "vector");
					String comment = "";
					String name = "";
					// A single row (upper bound 0) is named like a vector.
					if(firstDim == 0) {
						comment = entityComment + "[" + (j+1) + "]";
						name = entityName + "[" + (j+1) + "]";
					} else {
						comment = entityComment + "["+(i+1) + "," + (j+1) + "]";
						name = entityName + "["+(i+1) + "," + (j+1) + "]";
					}
					if(entityName != null)  	curveElement.setAttribute("name", name);
					if(comment != null) 		curveElement.setAttribute(COMMENT_ATTR, comment);
					if (entityClass != -1)	{
						curveElement.setAttribute(CLASS_ATTR, String.valueOf(entityClass));
						curveElement.setAttribute(CLASS_NAME_ATTR, SimulationXNodeManager.getString(CLASS_LABEL_PREFIX + String.valueOf(entityClass)));
					}
					if(entityUnit != null) curveElement.setAttribute(UNIT_ATTR, entityUnit);
					if(entityIdent != null) curveElement.setAttribute("ident", entityIdent);
					curveElement.setAttribute("dim1", String.valueOf(i));
					curveElement.setAttribute("dim2", String.valueOf(j));
					curveElement.setAttribute(VALUE_ATTR, "7");
					parElement.appendChild(curveElement);
				}
			}
		} else {
			// Zero dimensions, as for a scalar text value, and more than two dimensions both land
			// here and drop the output group.
			logVerbose("error: wrong parameter dimension: " + numDims + " for parameter: " + entityIdent);
			return null;
		}

		//set parameter values
		String[] valueNames = {MIN_VALUE_TAG, MAX_VALUE_TAG, MEAN_VALUE_TAG, LAST_VALUE_TAG, RMS_VALUE_TAG};
		// Five statistic leaves follow in the order min, max, mean, last, RMS; each name comes
		// from the resource key simulationx.intro.label plus the lower-cased tag, such as
		// simulationx.intro.label.min_value.
		for (String name : valueNames) {
			Element valueElement = introDocument.createElement(PARAMETER_TAG);
			entityName = SimulationXNodeManager.getString("simulationx.intro.label." + name.toLowerCase());

			valueElement.setAttribute("name", entityName);
			valueElement.setAttribute("icon", name.toLowerCase());
			if(entityComment != null) valueElement.setAttribute(COMMENT_ATTR, entityComment);
			if (entityClass != -1)	{
				valueElement.setAttribute(CLASS_ATTR, String.valueOf(entityClass));
				valueElement.setAttribute(CLASS_NAME_ATTR, SimulationXNodeManager.getString(CLASS_LABEL_PREFIX + String.valueOf(entityClass)));
			}
			if(entityUnit != null) valueElement.setAttribute(UNIT_ATTR, entityUnit);
			if(entityIdent != null) valueElement.setAttribute("ident", entityIdent);
			valueElement.setAttribute(ISSCALAR_ATTR, "true");
			valueElement.setAttribute("datatype", "scalar");
			// The value attribute holds the same SimulationXPort constant that getOutputVariables
			// switches on; a tag without a match would keep NOT_CALCULATED_VALUE.
			int valueType = SimulationXPort.NOT_CALCULATED_VALUE;
			if(name.equals(MEAN_VALUE_TAG)) valueType = SimulationXPort.MEAN_VALUE;
			if(name.equals(MIN_VALUE_TAG)) valueType = SimulationXPort.MIN_VALUE;
			if(name.equals(MAX_VALUE_TAG)) valueType = SimulationXPort.MAX_VALUE;
			if(name.equals(LAST_VALUE_TAG)) valueType = SimulationXPort.LAST_VALUE;
			if(name.equals(RMS_VALUE_TAG)) valueType = SimulationXPort.RMS_VALUE;
			valueElement.setAttribute(VALUE_ATTR, valueType + "");
			parElement.appendChild(valueElement);
		}


		// The raw parameter inside the group is flagged as a matrix, so setClassForNode gives the
		// group and its ancestors m as well as v from the curves and s from the statistics.
		parameter.setAttribute(ISMATRIX_ATTR, "true");
		parameter.setAttribute("datatype", "matrix");
		parameter.setAttribute(VALUE_ATTR, "4");
		return parElement;
	}


	/**
	 * Annotates an input PARAMETER with its value and shape flags and returns it, or returns null
	 * to keep it out of the tree. A null value, an enumeration or a namespace goes straight to the
	 * final branch, where only curves are kept.
	 */
	private Element createParameterElementInput(Element parameter, Variant entityValue, String entityName, int entityClass, String entityDimension) {
		//get value, bounds
		if(entityValue != null && entityClass != SIM_ENUMERATION && entityClass != SIM_NAMESPACE){
			logVerbose("variant type:" + entityValue.getvt());
			// Text values are stored verbatim and their shape sets the flag: no dimensions gives a
			// scalar, one a vector with dimension "3", two a matrix with dimension "2,3", and more
			// drop the parameter. For "{{1,2,3},{4,5,6}}" without dimension text, BracketParser
			// yields [2, 3], so a matrix.
			if (entityValue.getvt() == Variant.VariantString){
				parameter.setAttribute(VALUE_ATTR, entityValue.getString());
				ArrayList<Integer> dimension = new ArrayList<Integer>();
				logVerbose("<" + entityValue.getString() + ">");
				if(entityDimension != null && !entityDimension.equals("*")) {
					dimension = calculateDimension(entityDimension);
				} else {
					//we don't have dimension property of the parameter: calculate the dimension by the data
					dimension = BracketParser.calculateDimensions(entityValue.getString());
				}
				// Only an empty value string reaches this branch, since calculateDimension never
				// returns null.
				if(dimension == null) {
					try {System.out.println(WARNING_PARSING_DIMENSION_INPUT + entityName);}catch (Exception e){}
					logVerbose("\terror calculating dimension for parameter: " + entityName);
					return null;
				}else {
					if(dimension.size() == 0) {
						parameter.setAttribute("s", "true");
						parameter.setAttribute("datatype", "scalar");
						logVerbose("\tdimension.size() == 0");
					}else if(dimension.size() == 1) {
						parameter.setAttribute("v", "true");
						parameter.setAttribute("dimension", String.valueOf(dimension.get(0)));
						parameter.setAttribute("datatype", "vector");
						logVerbose("\tdimension.size() == 1");
					}else if( dimension.size() == 2) {
						parameter.setAttribute(ISMATRIX_ATTR, "true");
						parameter.setAttribute("dimension", String.valueOf(dimension.get(0) + "," + String.valueOf(dimension.get(1))));
						parameter.setAttribute("datatype", "matrix");
						logVerbose("\tdimension.size() == 2");
					}else {
						System.err.println(entityName +  ": cannot parse parameter dimensions: " + dimension.toString());
						return null;
					}
				}
			}else {
				// A VARIANT array is flagged as a matrix; its bounds are only logged.
				if (entityValue.getvt() == (Variant.VariantArray | Variant.VariantVariant)){
					SafeArray curve = entityValue.toSafeArray();
					logVerbose(entityName + ", safearray type: " + curve.getvt());
					logVerbose(entityName + ", safearray[0] type: " + curve.getVariant(0).getvt());
					logVerbose(entityName + ", bounds: [" + curve.getLBound() + ", " + curve.getUBound() + "]");
					parameter.setAttribute(ISMATRIX_ATTR, "true");
					parameter.setAttribute("datatype", "matrix");
				}else if(entityClass == SIM_BOOLEAN && entityValue.getvt()  == Variant.VariantInt){
					parameter.setAttribute(VALUE_ATTR, Boolean.toString(entityValue.getInt() != 0));
					parameter.setAttribute("s", "true");
					parameter.setAttribute("datatype", "scalar;string");
					logVerbose("boolean value (variant int): " + entityValue.getInt());
				}
				else {
					// Other types, such as numbers, are kept without any shape flag, so
					// setClassForNode propagates nothing from them.
					logVerbose("Variant type of " + entityName + ": " + entityValue.getvt());
				}
			}
		}else{
			// Only curve classes are kept here, flagged as matrices; every other class, including
			// enumerations and namespaces, is rejected with null.
			if(isCurve(entityClass)){
				parameter.setAttribute(ISMATRIX_ATTR, "true");
				parameter.setAttribute("datatype", "matrix");
			}else {
				System.err.println(entityName + ": cannot set parameter type: " + entityClass);
				return null;
			}
		}
		return parameter;
	}

	/**
	 * Parses comma-separated dimension text: "2,3" gives [2, 3] and "3," gives [3] because empty
	 * pieces are skipped. A non-numeric piece stops parsing with a log line and keeps what came
	 * before it, so "2,x" gives [2]; the result is never null.
	 */
	private ArrayList<Integer> calculateDimension(String entityDimension) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		try {
			//parse single value
			for(String singleDimension: entityDimension.split(",")) {
				if(!singleDimension.isEmpty())
					result.add(Integer.parseInt(singleDimension));
			}
			if(!result.isEmpty())
				logVerbose("dimension: " + result);
		} catch (Exception e) {
			System.err.println("Error parsing dimension " + entityDimension);
		}
		return result;
	}


	/**
	 * Writes the introspection document, UTF-16 encoded, to the file resolved from the given URI.
	 *
	 * @param introURI where to save to
	 * @throws Exception if the document cannot be written or the file cannot be read afterwards
	 */
	public void saveIntroToFile(URI introURI) throws Exception {
		// Serialises the whole DOM with an identity transformer. The ENCODING output property and
		// the writer's charset are both UTF-16, so the XML declaration matches the bytes actually
		// written.
		try {
			// The target URI is resolved through the job's URI handler, the same way the model
			// file and job directory are.
			File introFile = getUriHandler().resolve(introURI);
			DOMSource source = new DOMSource(introDocument);
			StreamResult result = new StreamResult();

			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(introFile), "UTF-16"));
			result.setWriter(writer);

			// The writer is closed in finally, so the file handle is released even when the
			// transform fails.
			try {
				xformer.transform(source, result);
			} finally {
				writer.close();
			}
			//check and return
			if (!introFile.canRead()) throw new Exception(ERROR_CANNOT_SAVE_INTRO + " " + introFile);
		} catch (Exception e) {
			System.err.println(e.getLocalizedMessage());
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Resets the document, then runs according to simtype: transient, equilibrium, or equilibrium
	 * followed by transient. Both equilibrium variants throw when InEquilibrium is false, so the
	 * transient part of the combined mode only starts from a reached equilibrium. An unmatched
	 * simtype runs nothing but still reports the state and may save.
	 */
	public void runSimulationX() throws Exception {
		try {
			Dispatch.invoke(doc, "Reset", Dispatch.Method, new Object[0], new int[1]);
			switch (simtype) {
				case SimulationXNode.SIMTYPE_TRANSIENT:
					System.out.println(MESSAGE_STARTING_RUN + " " + MESSAGE_RUN_TRANSIENT);
					runSimulation(MODETRANSIENT);
					break;
				case SimulationXNode.SIMTYPE_EQUILIBRIUM:
					System.out.println(MESSAGE_STARTING_RUN + " " + MESSAGE_RUN_EQUILIBRIUM);
					runSimulation(MODEEQUILIBRIUM);
					if (!Dispatch.get(doc, "InEquilibrium").getBoolean())
						throw new Exception(MESSAGE_RUN_EQUILIBRIUM);
					break;
				case SimulationXNode.SIMTYPE_EQUI_TRANSIENT:
					System.out.println(MESSAGE_STARTING_RUN + " " + MESSAGE_RUN_EQUILIBRIUM);
					runSimulation(MODEEQUILIBRIUM);
					if (!Dispatch.get(doc, "InEquilibrium").getBoolean())
						throw new Exception(MESSAGE_RUN_EQUILIBRIUM);
					System.out.println(MESSAGE_STARTING_RUN + " " + MESSAGE_RUN_TRANSIENT);
					runSimulation(MODETRANSIENT);
			}
			System.out.println(MESSAGE_RUN_COMPLETED + Dispatch.get(doc, "SolutionState").getInt());
			// Saving happens only after a completed run; a failed save is logged by saveAs and
			// does not fail the job.
			if (isStore) {
				saveAs();
			}
		} catch (Exception e) {
			System.err.println(ERROR_RUNNING_SIMULATION + " " + e.getLocalizedMessage());
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Starts the run and polls SolutionState every pollingTime seconds until it reports stopped or
	 * ready. The parameter shadows the simtype field and holds a Start mode, not a SimulationXNode
	 * constant.
	 */
	private void runSimulation(int simtype) throws Exception {
		Dispatch.invoke(doc, "Start", Dispatch.Method, new Object[]{new Variant(simtype)}, new int[1]);
		int status = Dispatch.get(doc, "SolutionState").getInt();

		checkPollingTime();

		long startTime = System.currentTimeMillis();
		boolean failed = false;
		do {
			try {
				status = Dispatch.get(doc, "SolutionState").getInt();
				// Inside a do-while, continue jumps to the loop condition, which then ends the
				// loop, so a finished run is detected without sleeping.
				if (status == SIM_STOPPED || status == SIM_READY)
					continue;
				logVerbose("wait for simulation run completed: sleeping time: " + pollingTime + " sec");
				sleepServer();
				logVerbose((System.currentTimeMillis() - startTime) / 1000.0 + " seconds, wake up " + SimulationXNodeManager.getString("simulationx.run.status." + status));
			} catch (InterruptedException e) {
				e.printStackTrace();
				// The interrupt flag is set again before rethrowing, since Thread.sleep clears it
				// when it throws.
				Thread.currentThread().interrupt();
				throw e;
			}
			// A failed state gets exactly one retry: the first time, the document is reset and
			// started again and failed is set; a second failed state throws with the status label
			// looked up as simulationx.run.status followed by the code.
			if(status == SIM_FAILED){
				//throw e if it not the first trial
				if(failed){
					throw new Exception(SimulationXNodeManager.getString("simulationx.run.status." + status));
				}
				//try to restart simulation
				Dispatch.invoke(doc, "Reset", Dispatch.Method, new Object[0], new int[1]);
				Dispatch.invoke(doc, "Start", Dispatch.Method, new Object[]{new Variant(simtype)}, new int[1]);
				failed = true;
			}

		} while (status != SIM_STOPPED && status != SIM_READY);
	}

	/**
	 * Converts seconds to milliseconds with truncation: 0.5 sleeps 500 ms, while 0.0004 becomes 0
	 * ms.
	 */
	private void sleepServer() throws InterruptedException {
		Thread.sleep((long) (pollingTime * 1000));
	}

	/**
	 * Writes a matrix into a curve entity column by column: column 0 becomes the X sequence and
	 * column c, from 1 to the YSequences count, becomes Y sequence c. For rows {0,1,2} and
	 * {1,3,4}, X is {0,1} and the Y sequences get {1,3} and {2,4}. A row with fewer than Count + 1
	 * columns throws ArrayIndexOutOfBoundsException, which is wrapped like any other failure.
	 */
	private void setInputVariableCurve(Dispatch curveEntity, Object value) throws Exception {
		try {
			Dispatch xsequence = Dispatch.get(curveEntity, "XSequence").getDispatch();
			Dispatch ysequences = Dispatch.get(curveEntity, "YSequences").getDispatch();
			double[][] matrixValue = (double[][]) value;
			int rows = matrixValue.length;
			double[] xvalues = new double[rows];
			for(int r=0;r<rows;r++) {
				xvalues[r] = matrixValue[r][0];
			}
			if (xsequence.m_pDispatch == NOT_ATTACHED || ysequences.m_pDispatch == NOT_ATTACHED)
				throw new Exception(ERROR_CURVE_OBJECT_NOT_ATTACHED);
			// Values travel as a one-dimensional VARIANT SafeArray filled from the doubles;
			// CurveValues is put with the unit flag ahead of the array.
			SafeArray xvaluesArray = new SafeArray(Variant.VariantVariant, xvalues.length);
			xvaluesArray.fromDoubleArray(xvalues);
			Dispatch.invoke(xsequence, "CurveValues", Dispatch.Put, new Object[]{CURRENT_UNIT_SYSTEM, xvaluesArray}, new int[1]);
			int ysequencesCount = Dispatch.get(ysequences, "Count").getInt();
			for (int c = 1; c <= ysequencesCount; c++) {
				Dispatch ysequence = Dispatch.invoke(ysequences, "Item", Dispatch.Method, new Object[]{new Variant(c)}, new int[1]).toDispatch();
				// A detached Y sequence is skipped but still uses up its column, so columns keep
				// lining up with item numbers.
				if (ysequence == null || ysequence.m_pDispatch == NOT_ATTACHED)
					continue;
				double[] yvalues = new double[rows];
				for(int r=0;r<rows;r++) {
					yvalues[r] = matrixValue[r][c];
				}

				SafeArray yvaluesArray = new SafeArray(Variant.VariantVariant, yvalues.length);
				yvaluesArray.fromDoubleArray(yvalues);
				Dispatch.invoke(ysequence, "CurveValues", Dispatch.Put, new Object[]{CURRENT_UNIT_SYSTEM, yvaluesArray}, new int[1]);
			}
		} catch (Exception e) {
			System.err.println(ERROR_SETTING_CURVE + " " + e.getLocalizedMessage());
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Writes each input port's value into the entity found by Lookup, choosing the encoding from
	 * the entity's class and the value's Java type. The first failure stops the loop and is
	 * rethrown wrapped, so ports after it are not written.
	 */
	public void setInputVariables(HashMap<DataPort, Object> inputPorts) throws Exception {
		try {
			for (DataPort dataPort : inputPorts.keySet()) {
				SimulationXPort port = (SimulationXPort) dataPort;
				String docIdent = Dispatch.get(doc, "Ident").getString();
				// A document Ident "Model1" and port ident "mass.m" give the lookup path
				// "Model1.mass.m", the reverse of the prefix stripping done when the tree was
				// built.
				String parameterIdent = docIdent + "." + port.getIdent();
				Object value = inputPorts.get(dataPort);
				Dispatch entity = Dispatch.invoke(doc, "Lookup", Dispatch.Method, new Object[]{new Variant(parameterIdent)}, new int[1]).toDispatch();
				if (entity == null || entity.m_pDispatch == NOT_ATTACHED)
					throw new Exception(ERROR_PARAMETER_NOT_FOUND + " " + parameterIdent);
				//set value
				int simClass = Dispatch.get(entity, "Class").getInt();
				if(isCurve(simClass)) {
					// Curves accept only double[][]; a null value throws from getClass and aborts
					// like any other failure.
					if (!value.getClass().equals(double[][].class))
						throw new Exception(ERROR_MATRIX_EXPECTED + " " + value.getClass().getSimpleName());
					setInputVariableCurve(entity, value);
				} else if(simClass == SIM_BOOLEAN ) {
					// Booleans are written as the text true or false: a Double is true when
					// nonzero, and a String is true only when it equals true ignoring case, so
					// "yes" writes false.
					if (value.getClass().equals(Double.class)) {
						Boolean booleanValue = ((Double)value != 0);
						Dispatch.put(entity, "Value", new Variant(booleanValue.toString()));
					} else if (value.getClass().equals(String.class)) {
						Boolean booleanValue = Boolean.valueOf((String)value);
						Dispatch.put(entity, "Value", new Variant(booleanValue.toString()));
					} else {
						throw new Exception(ERROR_SCALAR_EXPECTED + " " + value.getClass().getSimpleName());
					}
				} else {
					// Plain Doubles and Strings are passed through unchanged as a Variant.
					if (value.getClass().equals(Double.class) || value.getClass().equals(String.class)) {
						Dispatch.put(entity, "Value", new Variant(value));
					} else {
						// A vector is written as brace text using the port's declared length
						// rather than the array length, so {1.0, 2.0, 3.0} with dimension 3
						// becomes "{1.0,2.0,3.0}". A larger declared length throws an index
						// exception; a smaller one writes only that many elements.
						if (value.getClass().equals(double[].class)){ // vector
							String[] dimensions = port.getDimension();
							if (dimensions.length != 1)
								throw new Exception(ERROR_VECTOR_EXPECTED + " " + dimensions.length);
							double[] doublevalues = (double[]) value;
							String vectorValue = Double.toString(doublevalues[0]);
							for (int i=1; i<Integer.parseInt(dimensions[0]); i++) {
								vectorValue += "," + Double.toString(doublevalues[i]);
							}
							vectorValue = "{" + vectorValue + "}";

							Dispatch.put(entity, "Value", new Variant(vectorValue));
							logVerbose("vector: " + Arrays.toString(doublevalues) + " > " + vectorValue);


						}else if (value.getClass().equals(double[][].class)){ // matrix
							// A matrix becomes nested brace text, row by row, sized by the port's
							// two declared dimensions: {{1,2},{3,4}} with dimensions 2 and 2
							// becomes "{{1.0,2.0},{3.0,4.0}}".
							String[] dimensions = port.getDimension();
							if (dimensions.length != 2)
								throw new Exception(ERROR_MATRIX_EXPECTED + " " + dimensions.length);
							double[][] doublevalues = (double[][]) value;
							String matrixValue = "";
							String rowString = Double.toString(doublevalues[0][0]);
							for (int c=1; c<Integer.parseInt(dimensions[1]); c++) {
								rowString += "," + Double.toString(doublevalues[0][c]);
							}

							matrixValue = "{" + rowString + "}";

							for (int r=1; r<Integer.parseInt(dimensions[0]); r++) {
								rowString = Double.toString(doublevalues[r][0]);
								for (int c=1; c<Integer.parseInt(dimensions[1]); c++) {
									rowString += "," + Double.toString(doublevalues[r][c]);
								}
								matrixValue += ",{" + rowString + "}";
							}

							matrixValue = "{" + matrixValue + "}";
							Dispatch.put(entity, "Value", new Variant(matrixValue));
							logVerbose("matrixValue: " + Arrays.toString(doublevalues) + " > " + matrixValue);
						}else {
							// Any other value type, such as int[] or a boxed Integer, is rejected.
							throw new Exception(ERROR_SCALAR_EXPECTED + " " + value.getClass().getSimpleName());
						}
					}
				}
				printParameter(parameterIdent);
			}
		} catch (Exception e) {
			System.err.println(ERROR_SETTING_INPUT_PARAMETER + " " + e.getLocalizedMessage());
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Saves the document into processDir under the model file's name; failures are logged and
	 * reported only through the false return.
	 */
	private boolean saveAs() throws Exception {
		try {
			File filename = new File(processDir, modelFile.getName());
			Dispatch.invoke(doc, "SaveAs", Dispatch.Method, new Object[] {new Variant(filename.getAbsolutePath())}, new int[1]);
			return true;
		} catch (Exception e) {
			System.err.println(ERROR_SAVING_MODEL);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Debug aid that looks the entity up again and prints its curve or its Value; every failure is
	 * swallowed, so it cannot abort input setting.
	 */
	private void printParameter(String parameterIdent) throws Exception {
		if(isDebug){
			try {
				Dispatch entity = Dispatch.invoke(doc, "Lookup", Dispatch.Method, new Object[] {new Variant(parameterIdent)}, new int[1]).toDispatch();
				if (entity == null || entity.m_pDispatch == NOT_ATTACHED)
					return;
				// print value
				int simClass = Dispatch.get(entity, "Class").getInt();

				if (isCurve(simClass)) {
					printCurveParameter(entity);
				} else {
					Variant value = Dispatch.get(entity, "Value");
					System.out.println("GET scalar value: " + value.toString());
				}
			}catch (Exception e) {

			}
		}
	}

	/**
	 * Prints X and each Y sequence of a curve entity as space-separated numbers; all errors are
	 * swallowed.
	 */
	private void printCurveParameter(Dispatch entity) throws Exception {
		try {
			SafeArray valuesArray = new SafeArray();

			Dispatch xsequence = Dispatch.get(entity, "XSequence").getDispatch();
			Dispatch ysequences = Dispatch.get(entity, "YSequences").getDispatch();

			double[] xvalues = null;
			System.out.println("Matrix: ");
			if (xsequence.m_pDispatch == NOT_ATTACHED) {
				System.err.println("GET XSequencenot attached");
			} else {
				// X print
				valuesArray = Dispatch.invoke(xsequence, "CurveValues", Dispatch.Get, new Object[]{CURRENT_UNIT_SYSTEM}, new int[1]).toSafeArray();
				String xvaluesString = "X ";
				xvalues = valuesArray.toDoubleArray();
				for (double xvalue : xvalues) {
					xvaluesString += xvalue + " ";
				}
				System.out.println(xvaluesString);

			}

			int ysequencesCount = Dispatch.get(ysequences, "Count").getInt();

			// Row 0 stays unused so that row i matches Y item i; the matrix is only used for
			// printing.
			double[][] matrixValues = new double[ysequencesCount + 1][xvalues.length];
			for (int i = 1; i <= ysequencesCount; i++) {
				Dispatch ysequence = Dispatch.invoke(ysequences, "Item", Dispatch.Method, new Object[]{new Variant(i)}, new int[1]).toDispatch();
				if (ysequence == null || ysequence.m_pDispatch == NOT_ATTACHED)
					continue;
				valuesArray = Dispatch.invoke(ysequence, "CurveValues", Dispatch.Get, new Object[]{CURRENT_UNIT_SYSTEM}, new int[1]).toSafeArray();
				matrixValues[i] = valuesArray.toDoubleArray();

				String stringvalue = "Y[" + i + "] ";
				for (double singlevalue : matrixValues[i]) {
					stringvalue += singlevalue + " ";
				}
				System.out.println(stringvalue);

			}
		}
		catch (Exception e) {
		}
	}



	/**
	 * Prints the current value of each port's entity in debug mode; only the map's keys are used,
	 * and every error is swallowed.
	 */
	public void printParameters(HashMap<DataPort, Object> inputPorts) throws Exception {
		try {
			for (DataPort dataPort : inputPorts.keySet()) {
				SimulationXPort simPort = (SimulationXPort) dataPort;
				String docIdent = Dispatch.get(doc, "Ident").getString();
				String parameterIdent = docIdent + "." + simPort.getIdent();
				System.out.println("OUTPUT: " + parameterIdent);
				printParameter(parameterIdent);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Reads the recorded values of the document's t entity, found by Lookup on the document Ident
	 * plus ".t". Anything other than an attached entity with one-dimensional values ends in an
	 * exception that is logged and rethrown wrapped.
	 */
	private double[] getOutputTime() throws Exception {
		try {
			String docIdent = Dispatch.get(doc, "Ident").getString();
			Dispatch time = Dispatch.invoke(doc, "Lookup", Dispatch.Method, new Object[] {new Variant(docIdent + ".t")}, new int[1]).toDispatch();
			if (time.m_pDispatch != NOT_ATTACHED) {
				SafeArray curve = Dispatch.invoke(time, "ProtValues", Dispatch.Get, new Object[]{CURRENT_UNIT_SYSTEM}, new int[1]).toSafeArray();
				if (curve.getNumDim() == 1) {
					return curve.toDoubleArray();
				}
			}
			// Reached only when the entity is detached or its values are not one-dimensional; the
			// catch below wraps this message-less exception.
			throw new Exception();
		} catch (Exception e){
			System.err.println(ERROR_EXTRACTING_TIME_CURVE);
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * Fills outputPorts in place with one value per port and returns the same map. The time curve
	 * is read first, so without it no port is read at all. Statistics come back as Double, the
	 * time curve and single curves as double[], the full protocol as double[][], and an
	 * unrecognised calculated value stores null.
	 */
	public HashMap<DataPort, Object> getOutputVariables(HashMap<DataPort, Object> outputPorts) throws Exception {
		try {
			double[] timeCurve = getOutputTime();
			for (DataPort port : outputPorts.keySet()) {
				SimulationXPort simXPort = (SimulationXPort)port;

				logVerbose("port dim1: " + simXPort.getDim1());
				logVerbose("port dim2: " + simXPort.getDim2());
				logVerbose("type: " + simXPort.getCalculatedValue());

				String docIdent = Dispatch.get(doc, "Ident").getString();
				String parameterIdent = docIdent + "." + simXPort.getIdent();
				int calculatedValue = simXPort.getCalculatedValue();
				logVerbose("OUTPUT: " + parameterIdent);
				Object value = null;
				// A port whose entity cannot be found aborts the whole read; ports handled before
				// it keep their new values in the map.
				Dispatch result = Dispatch.invoke(doc, "Lookup", Dispatch.Method, new Object[] {new Variant(parameterIdent)}, new int[1]).toDispatch();

				if (result != null && result.m_pDispatch != NOT_ATTACHED) {
					// ProtValues is read for every port, including statistic ports; the
					// CURVE_VALUE case reuses this array, and its bounds are logged.
					SafeArray curve =
							Dispatch.invoke(result, "ProtValues", Dispatch.Get, new Object[]{CURRENT_UNIT_SYSTEM}, new int[1]).toSafeArray();
					for(int i=1; i<=curve.getNumDim(); i++) {
						logVerbose(parameterIdent + ": dimension( " + i + " ) " + curve.getUBound(i));
					}

					switch (calculatedValue) {
						case SimulationXPort.MIN_VALUE:
							// Each statistic is read as a property that takes the unit flag as its
							// argument, then boxed into a Double.
							value = new Double(Dispatch.invoke(result, "MinValue", Dispatch.Get, new Object[]{CURRENT_UNIT_SYSTEM}, new int[1]).getDouble());
							logVerbose("minValue: " + value);
							break;
						case SimulationXPort.MAX_VALUE:
							value = new Double(Dispatch.invoke(result, "MaxValue", Dispatch.Get, new Object[]{CURRENT_UNIT_SYSTEM}, new int[1]).getDouble());
							logVerbose("maxValue: " + value);
							break;
						case SimulationXPort.MEAN_VALUE:
							value = new Double(Dispatch.invoke(result, "MeanValue", Dispatch.Get, new Object[]{CURRENT_UNIT_SYSTEM}, new int[1]).getDouble());
							logVerbose("meanValue" + value);
							break;
						case SimulationXPort.LAST_VALUE:
							value = new Double(Dispatch.invoke(result, "LastValue", Dispatch.Get, new Object[]{CURRENT_UNIT_SYSTEM}, new int[1]).getDouble());
							logVerbose("lastValue: " + value);
							break;
						case SimulationXPort.RMS_VALUE:
							value = new Double(Dispatch.invoke(result, "RMSValue", Dispatch.Get, new Object[]{CURRENT_UNIT_SYSTEM}, new int[1]).getDouble());
							logVerbose("RMSValue: " + value);
							break;
						// The same time array is stored for every time port and as row 0 of every
						// full matrix, so changing one changes them all.
						case SimulationXPort.TIME_VALUE:
							value = timeCurve;
							break;
						// Returns the full protocol as a matrix: row 0 is time, each other row
						// holds one combination of the higher indexes, and dimension 1 runs along
						// the columns.
						case SimulationXPort.NOT_CALCULATED_VALUE:

							//retrieve all values
							curve = Dispatch.invoke(result, "ProtValues", Dispatch.Get, new Object[]{CURRENT_UNIT_SYSTEM}, new int[1]).toSafeArray();

							// length is the highest index of dimension 1, so there are length + 1
							// columns. rows multiplies the sizes of dimensions 2 and up and adds
							// one for time: bounds [0..99][0..2] give 4 rows of 100 columns, and a
							// one-dimensional curve gives 2 rows.
							int length = curve.getUBound(1);
							int numDim = curve.getNumDim();
							int rows = 1;
							for(int i=2; i<=numDim; i++) {
								rows *= curve.getUBound(i) + 1;
							}
							rows++;

							//Matrix: first row holds the time curve
							double[][] matrixvalue = new double[rows][length+1];
							matrixvalue[0] =  timeCurve;
							// indices starts at all zeros and is advanced by getNextIndices after
							// each read; iteration counts the data cells, (rows - 1) times (length
							// + 1), which is 300 for the example above.
							int[] indices = new int[numDim];
							int iteration = (rows-1)*(length+1);
							logVerbose("length : " + length);
							logVerbose("numDim : " + numDim);
							logVerbose("rows : " + rows);
							logVerbose("indices start = " + Arrays.toString(indices));
							logVerbose("iteration = " + iteration);

							for(int i = 0; i < iteration; i++) {
								int r = 1;
								// Row-major over the remaining indices: each index strides by the
								// sizes of the dimensions after it. For a two-dimensional curve this
								// gives r = 1 + indices[1], the row below the time row.
								for(int j=1; j<numDim; j++) {
									// For bounds [0..99][0..1][0..2], index 1 strides by 3 and
									// index 2 by 1, so r = 1 + 3*indices[1] + indices[2], covering
									// rows 1 to 6.
									int stride = 1;
									for(int k=j+1; k<numDim; k++) {
										stride *= curve.getUBound(k+1) + 1;
									}
									r += stride*indices[j];
								}
								logVerbose("\tindices " + i + " = " + Arrays.toString(indices));
								logVerbose("    row " + r);
								logVerbose("------------------------------");
								matrixvalue[r][indices[0]] = curve.getDouble(indices);
								// increment indices
								indices = getNextIndices(indices, curve);
							}
							value = matrixvalue;
							break;
						case SimulationXPort.CURVE_VALUE:
							// Here length counts elements rather than the upper bound, so bounds
							// [0..99] give 100.
							length = curve.getUBound(1) + 1;
							logVerbose("length : " + length);
							int dim2 = simXPort.getDim2();
							int dim1 = simXPort.getDim1();
							logVerbose("curve.getNumDim() " + curve.getNumDim());
							for(int i=0; i<curve.getNumDim(); i++){
								logVerbose("curve.getUBound("+i+")"+curve.getUBound(i+1));
							}
							double[] doublevalue = new double[length];
							// A dim2 of -1 selects a vector read: a one-dimensional curve is read
							// directly, and otherwise column dim1 is taken, so dim1 2 reads
							// elements [i, 2]. Any other dim2 reads [i, dim1, dim2] from a
							// three-dimensional curve.
							if (dim2 == -1){
								for(int i=0; i<length; i++){
									if(curve.getNumDim() == 1) {
										doublevalue[i] = curve.getDouble(new int[] {i});
									}else {
										doublevalue[i] = curve.getDouble(new int[] {i, dim1});
									}
								}
							}else{
								for(int i=0; i<length; i++){
									doublevalue[i] = curve.getDouble(new int[] {i, dim1, dim2});
								}
							}
							value = doublevalue;
							break;
						// Unknown calculated values leave value null, and that null is stored for
						// the port.
						default:
							break;
					}
					outputPorts.put(simXPort, value);
				} else {
					throw new Exception(ERROR_PARAMETER_NOT_FOUND + parameterIdent);
				}
			}
		} catch (Exception e) {
			System.err.println(ERROR_GETTING_OUTPUT_PARAMETER + " " + e.getLocalizedMessage());
			e.printStackTrace();
			throw new Exception(e);
		}
		return outputPorts;
	}

	/**
	 * Advances an index tuple like an odometer, with position 0 turning fastest and each position
	 * wrapping after its upper bound. With bounds [0..1][0..2] the sequence is [0,0], [1,0],
	 * [0,1], [1,1], [0,2], [1,2], and the last tuple wraps back to all zeros. The array is changed
	 * in place and also returned.
	 */
	private int[] getNextIndices(int[] indices, SafeArray curve) {
		for(int numIndex=0; numIndex<indices.length; numIndex++){

			if(indices[numIndex]<curve.getUBound(numIndex+1)) {
				indices[numIndex]++;
				break;
			}else{
				// Zeroing positions 0 to numIndex resets the overflowing position; the lower ones
				// are already zero at this point.
				for(int j=0; j<=numIndex; j++){
					indices[j]=0;
				}
			}
		}
		return indices;
	}

	/**
	 * Sets Protocol to true on every output entity that Lookup finds; start calls it before
	 * runSimulationX, and getOutputVariables later reads ProtValues from the same entities.
	 * Entities not found are skipped silently, and the first exception ends the loop with only a
	 * log line.
	 */
	public void turnOnOutputVariables(HashMap<DataPort, Object> outputPorts) throws Exception {
		try {
			for (DataPort port : outputPorts.keySet()) {
				SimulationXPort simXPort = (SimulationXPort)port;
				String docIdent = Dispatch.get(doc, "Ident").getString();
				String parameterIdent = docIdent + "." + simXPort.getIdent();
				Dispatch result = Dispatch.invoke(doc, "Lookup", Dispatch.Method, new Object[] {new Variant(parameterIdent)}, new int[1]).toDispatch();
				if (result != null && result.m_pDispatch != NOT_ATTACHED) {
					Dispatch.put(result, "Protocol", new Variant(true));
				}
			}
		}catch (Exception e) {
			System.err.println(ERROR_TURNING_ON_RESULT);
		}
	}

	/**
	 * Hides every window in the application's ResultWindows collection, which is indexed from 1;
	 * any failure is logged and swallowed, so start-up continues with the windows as they were.
	 */
	private void turnOffResultsWindows() throws Exception {
		try {
			Dispatch resultWindows = Dispatch.get(simulationxApplication, "ResultWindows").toDispatch();
			int resultsCount = Dispatch.get(resultWindows, "Count").getInt();
			for (int i=0;i<resultsCount;i++){
				Dispatch result = Dispatch.invoke(resultWindows, "Item", Dispatch.Method, new Object[]{new Variant(i+1)}, new int[1]).toDispatch();
				if (result != null && result.m_pDispatch != NOT_ATTACHED)
					Dispatch.put(result, "Visible", new Variant(false));
			}
		} catch (Exception e) {
			System.err.println(ERROR_TURNING_ON_RESULT);
			e.printStackTrace();
		}
	}

	/**
	 * Copies all run options in one call; unlike the three-argument overload it also sets simtype
	 * and isStore, which only runs use.
	 */
	public void setOptions(int simtype, boolean isDebug, boolean isStore, boolean isVisible, double pollingTime) throws Exception {
		this.simtype = simtype;
		this.isDebug = isDebug;
		this.isStore = isStore;
		this.isVisible = isVisible;
		this.pollingTime = pollingTime;
	}

	/**
	 * Introspection variant that leaves simtype and isStore untouched.
	 */
	public void setOptions(boolean isDebug, boolean isVisible, double pollingTime) throws Exception {
		this.isDebug = isDebug;
		this.isVisible = isVisible;
		this.pollingTime = pollingTime;
	}

	/**
	 * Only exactly zero is replaced; any other value, including a negative one, is kept as given.
	 */
	private void checkPollingTime() throws Exception {
		// a zero polling time falls back to the node default
		if (pollingTime == 0.0) {
			pollingTime = SimulationXNode.DEFAULT_POLLING_TIME;
			System.out.println(POLLING_TIME_CHANGED_TO + pollingTime);
		}
	}

	/**
	 * Derives the shape of a brace-encoded value by counting the top-level items at each nesting
	 * level along the first item, so the data is taken to be rectangular: "{{1,2,3},{4,5,6}}"
	 * gives [2, 3], and a value without braces gives an empty list.
	 */
	private static class BracketParser {
		/**
		 * Returns the text between the first opening brace and its matching closing brace, or null
		 * when there is no brace or it is never closed: "{{1,2},{3}}" gives "{1,2},{3}". Nested
		 * braces are counted, so inner closing braces stay in the result.
		 */
		private static String getInnerBrackets(String entityValue) {
			boolean start = false;
			int bracketCount = 0;
			String inner = "";
			for (char c: entityValue.toCharArray()) {
				if (start && c == '}') {
					bracketCount--;
					if (bracketCount == 0) {
						return inner;
					}
				}
				if (start && c == '{') {
					bracketCount++;
				}
				if (start) {
					inner += c;
				}
				// The opening brace itself is not copied, because start is still false when the
				// copy step runs for it.
				if (!start && c == '{') {
					start = true;
					bracketCount++;
				}
			}
			return null;
		}

		/**
		 * Splits on commas at nesting depth 0 only: "{1,2},{3,4}" gives "{1,2}" and "{3,4}", while
		 * "1,2,3" without braces uses a plain split. Null or empty input gives an empty list.
		 */
		private static ArrayList<String> splitValues(String string) {
			ArrayList<String> result = new ArrayList<String>();
			if (string == null || string.isEmpty()) {
				return result;
			}
			if (!string.contains("{") && !string.contains("}")) {
				String[] splitted = string.split(",");
				for (String s: splitted) {
					result.add(s);
				}
				return result;
			}
			int depth = 0;
			String split = "";
			for (char c: string.toCharArray()) {
				if (c == '{') {
					depth++;
				}
				if (c == '}') {
					depth--;
				}
				if (c == ',' && depth == 0) {
					result.add(split);
					split = "";
				} else {
					split += c;
				}
			}
			// The last piece is added only when the braces balance; otherwise it is dropped.
			if (depth == 0) {
				result.add(split);
			}
			return result;
		}

		/**
		 * Returns the outer item count followed, recursively, by the dimensions of the first item:
		 * "{{1,2,3},{4,5,6}}" has 2 outer items, "{1,2,3}" adds 3, and "1" adds nothing, giving
		 * [2, 3]. Null or empty input returns null; an exception is logged and whatever was
		 * collected is returned.
		 */
		private static ArrayList<Integer> calculateDimensions(String string) {
			ArrayList<Integer> result = null;
			try {
				if (string == null || string.isEmpty()) {
					return null;
				}
				result = new ArrayList<Integer>();
				ArrayList<String> split = splitValues(getInnerBrackets(string));
				if (split != null && split.size() != 0) {
					// Recursion always descends into the first item; the other items are not
					// checked for the same length.
					result.add(new Integer(split.size()));
					result.addAll(calculateDimensions(split.get(0)));
				}
			} catch (Exception e) {
				System.err.println("Cannot parse dimension from value string: " + string);
			}
			return result;
		}
	}

	/**
	 * Runs one simulation job in a fixed order: the application must answer before the model is
	 * opened, inputs are written and outputs switched on before the run, and outputs are read
	 * after it. keepAlive, read in init, decides whether the model is closed at the end. Any
	 * exception propagates and skips the remaining steps, including the close.
	 */
	@Override
	public int start() throws Exception {
		System.err.println("SimulationXNodeManager.getNodePreferences().isKeepAlive() : " + SimulationXNodeManager.getNodePreferences().isKeepAlive());
		//setting properties from the Bean
		setProcessDir(getJobBean().getJobDir());
		setModelFile(getJobBean().getModelFile());
		setSimtype(getJobBean().getSimtype());
		setDebug(getJobBean().isDebug());
		setStore(getJobBean().isStore());
		setVisible(getJobBean().isVisible());
		setPollingTime(getJobBean().getPollingTime());

		// run the simulation variables
		setOptions(simtype, isDebug, isStore, isVisible, pollingTime);

		// wait until the application responds
		getSimulationXApplicationObject();

		// reuse the model if it is already open, otherwise open it
		openModel();

		setInputVariables(getJobBean().getInputPorts());
		turnOnOutputVariables(getJobBean().getOutputPorts());

		runSimulationX();

		// Results are written into the map that the bean's getOutputPorts returns; the returned
		// map is not used here.
		getOutputVariables(getJobBean().getOutputPorts());
		if(!keepAlive)
			closeModel();
		return 0;
	}

	private void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * Always reports the job as alive; no state is checked.
	 */
	@Override
	public boolean isAlive() {
		return true;
	}

	/**
	 * Creates the COM component once per instance, after ComThread.InitSTA has initialised COM for
	 * the calling thread as a single-threaded apartment. Later calls skip creation but still check
	 * the handle and reload keepAlive from the node preferences.
	 */
	@Override
	public void init() throws Exception {
		System.out.println(MESSAGE_APPLICATION_STARTING);
		if (simulationxApplication == null) {
			ComThread.InitSTA();
			initializeSimulationXApplication();
		}
		// A null or detached component stops the job with the COM application error.
		if (simulationxApplication == null || simulationxApplication.m_pDispatch == NOT_ATTACHED)
			throw new Exception(ERROR_COM_APPLICATION);
		keepAlive = SimulationXNodeManager.getNodePreferences().isKeepAlive();
	}

	/**
	 * The version key from node preferences is passed to ActiveXComponent as its program
	 * identifier, so it selects which application is started.
	 */
	private void initializeSimulationXApplication() {
			String version_key =  SimulationXNodeManager.getNodePreferences().getSimulationXVersion();
			simulationxApplication = new ActiveXComponent(version_key);
	}

	/**
	 * Self-test entry: copies the bundled test model from the classpath into the job directory and
	 * forces a transient run. Step 0 returns the application version, step 1 runs the model, and
	 * any other step throws IllegalArgumentException.
	 */
	public String performTest(int step) throws Exception {
		//setting properties from the Bean
		setProcessDir(getJobBean().getJobDir());
		// modelFile now points at the copy, so openModel in runTest opens the test model rather
		// than the job's own model.
		modelFile = new File(processDir, TEST_FILE_NAME);

		IOUtils.binFileFromInputStream(this.getClass().getClassLoader().getResourceAsStream(TEST_FILE),
			modelFile);

		setSimtype(SimulationXNode.SIMTYPE_TRANSIENT);
		//setting properties from the Bean
		setDebug(getJobBean().isDebug());
		setStore(getJobBean().isStore());
		setVisible(getJobBean().isVisible());
		setPollingTime(getJobBean().getPollingTime());

		switch (step) {
			case 0:
				return checkVersion();
			case 1:
				return runTest();
			default:
				throw new IllegalArgumentException("No such test");
		}
	}

	/**
	 * Returns the application's Version string, or the exception message when the application
	 * cannot be reached, so callers receive errors as ordinary text.
	 */
	private String checkVersion() {
		String version = "";
		// wait until the application responds
		try {
			getSimulationXApplicationObject();
			version = Dispatch.get(simulationxApplication, "Version").getString();
		} catch (Exception e) {
			return e.getMessage();
		}

		return version;
	}


	/**
	 * Sets function1.F to 10.0, turns on recording for function1.y, runs the model and reads its
	 * LastValue, collecting one message per step. On success the collected text is returned; on
	 * any failure only the exception message is returned and the earlier lines are lost.
	 */
	private String runTest() throws Exception {
		String out = "";

		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);
		try {
			// run the simulation variables
			setOptions(simtype, isDebug, isStore, isVisible, pollingTime);

			// wait until the application responds
			getSimulationXApplicationObject();

			// reuse the model if it is already open, otherwise open it
			openModel();
			buffer.println(MESSAGE_OPENED_MODEL);

			String docIdent = Dispatch.get(doc, "Ident").getString();
			// Entity paths are built as the document Ident, a dot, and a literal path inside the
			// test model.
			String inParameterIdent = docIdent + "." + "function1.F";
			Double value = new Double(10.0);

			Dispatch entity = Dispatch.invoke(doc, "Lookup", Dispatch.Method, new Object[] {new Variant(inParameterIdent)}, new int[1]).toDispatch();
			Dispatch.put(entity, "Value", new Variant(value));
			buffer.println(MESSAGE_SET_PARAMETER + " " + inParameterIdent + " = " + value);

			String outParameterIdent = docIdent + "." + "function1.y";
			Dispatch result = Dispatch.invoke(doc, "Lookup", Dispatch.Method, new Object[] {new Variant(outParameterIdent)}, new int[1]).toDispatch();
			if (result != null && result.m_pDispatch != NOT_ATTACHED) {
				Dispatch.put(result, "Protocol", new Variant(true));
			}

			runSimulationX();
			buffer.println(MESSAGE_RUN_COMPLETED + " " + Dispatch.get(doc, "SolutionState").getInt());

			Double outValue = new Double(Dispatch.invoke(result, "LastValue", Dispatch.Get, new Object[]{CURRENT_UNIT_SYSTEM}, new int[1]).getDouble());
			buffer.println(MESSAGE_GET_PARAMETER + " " + outParameterIdent + " = " + outValue);
			// The closing message is written before closeModel runs; if closing throws, the catch
			// replaces the whole output with the error message.
			buffer.println(MESSAGE_CLOSING_MODEL);
			closeModel();
			out = sw.toString();

		} catch (Exception e) {
			out = e.getMessage();
		} finally {
			if (buffer != null) {
				buffer.close();
			}
			if (sw != null) {
				sw.close();
			}
		}

		return out;
	}

	/**
	 * Builds and saves the introspection tree. setupIntrospection runs before openModel, and
	 * createXMLIntro needs both. The model is closed afterwards regardless of keepAlive, but only
	 * when no earlier step threw.
	 */
	@Override
	public int introspect() throws Exception {
		//setting properties from the Bean
		setProcessDir(getJobBean().getJobDir());
		setModelFile(getJobBean().getModelFile());
		setDebug(getJobBean().isDebug());
		setVisible(getJobBean().isVisible());
		setPollingTime(getJobBean().getPollingTime());

		setOptions(isDebug, isVisible, pollingTime);

		// wait until the application responds
		getSimulationXApplicationObject();
		setupIntrospection();
		openModel();
		createXMLIntro(getJobBean().getIntrospectionSignature());
		saveIntroToFile(getJobBean().getIntrospectionFile());
		closeModel();

		return 0;
	}

	/**
	 * Plain setters that copy bean values into fields without validation, so a zero polling time
	 * is only replaced later by checkPollingTime.
	 */
	public void setStore(boolean isStore) {
		this.isStore = isStore;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public void setPollingTime(double pollingTime) {
		this.pollingTime = pollingTime;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public void setSimtype(int simtype) {
		this.simtype = simtype;
	}

	/**
	 * Both URI setters resolve through the job's URI handler and pass on any exception it throws.
	 */
	public void setModelFile(URI modelFile) throws Exception {
		this.modelFile = getUriHandler().resolve(modelFile);
	}

	public void setProcessDir(URI processDir) throws Exception {
		this.processDir = getUriHandler().resolve(processDir);
	}

	/**
	 * Prints the Ident and Class of each object in the document's current selection; it needs an
	 * open document and changes nothing.
	 */
	public void startSelection() throws Exception {
		Dispatch selection = Dispatch.get(doc, "Selection").toDispatch();
		Dispatch simObjects = Dispatch.get(selection, "SimObjects").toDispatch();
		int simObjectsCount = Dispatch.get(simObjects, "Count").getInt();
		System.err.println("selection");
		for (int i = 0; i < simObjectsCount; i++) {
			// The selection's collection is indexed from 1, and detached items are skipped.
			Dispatch simObject = Dispatch.invoke(simObjects, "Item", Dispatch.Method, new Object[] { new Variant(i + 1) }, new int[1]).toDispatch();
			if (simObject == null || simObject.m_pDispatch == NOT_ATTACHED) continue;

			String ident = Dispatch.get(simObject, "Ident").getString();
			int clazz = Dispatch.get(simObject, "Class").getInt();
			System.out.println(ident + ", " + clazz);
		}
	}


}
