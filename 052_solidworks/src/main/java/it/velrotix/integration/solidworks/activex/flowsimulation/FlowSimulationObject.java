/*
 * Drives a flow simulation application over COM. It attaches to a running instance, opens the
 * model file and gets the analysis project. It then reads the project's features and goals into
 * XML parameter trees, writes input values, solves, and reads goal values back. Call order
 * matters: setModel, optionally calculatePid, then initializeAPIAndExeSettings, loadSettings and
 * getFluidDynamicObj must run first, because createTrees, setInputParameter, run and getOut use
 * the fields those calls fill. All XML elements come from one shared document, and COM wrappers
 * are released with safeRelease once no longer needed; closeFlowDoc, dispose and kill tear the
 * session down.
 */
package it.velrotix.integration.solidworks.activex.flowsimulation;

import it.velrotix.integration.solidworks.workflow.library.SolidWorksFlowNodeManager;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.util.system.windows.WindowsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FlowSimulationObject {

	// Error description
	private static final String ERROR_TO_RUN_SIMULATION = SolidWorksNodeManager
			.getString("solidworks.error.solve");
	private static final String ERROR_TO_REBUILD = SolidWorksNodeManager
			.getString("solidworks.error.rebuild");
	private static final String EXTRACT_GOALS_ERROR = SolidWorksNodeManager
			.getString("solidworks.error.goals");

	// Icons
	public static final String GOALS_ICON_KEY = "goals";
	/**
	 * These keys also act as the type selector that createTree compares against, besides being
	 * written as icon attributes.
	 */
	private static final String BOUNDARY_CONDITIONS_ICON_KEY = "bc";
	private static final String FLOW_ICON_KEY = "flow";
	private static final String HEAT_ICON_KEY = "heat";
	private static final String GENERIC_ICON_KEY = "generic";

	// Name
	public static final String FLOW_SIMULATION = "flowsimulation";
	/**
	 * GOALS has the same value as GOALS_ICON_KEY ("goals"), which is why createGoalsTree can pass
	 * GOALS and still reach the goals branch of createTree.
	 */
	public static final String BOUNDARY = "boundary";
	public static final String HEAT = "heat";
	public static final String GENERIC = "generic";
	public static final String GOALS = "goals";

	// Attribute
	public static final String KEY_ATTR = "key";
	public static final String VALUE_ATTR = "value";
	public static final String INDEX_ATTR = "index";
	public static final String MASS_INDEX_ATTR = "massIndex";
	public static final String DONTSORTCHILD_ATTR = "dontsortchid";
	public static final String PARAM_PATH_ATTR = "path";
	public static final String PARAMETER_TYPE = "parameterType";
	public static final String ISSCALAR_ATTR = "isscalar";
	public static final String ISVECTOR_ATTR = "isvector";
	public static final String ISMATRIX_ATTR = "ismatrix";
	public static final String IS_MASS_EXTRACTION_ATTR = "massextraction";

	public static final String EQUATIONS_ROOT_KEY = "equationsroot";
	public static final String EQUATION_KEY = "equation";
	public static final String MASS_FOLDER_KEY = "mass_folder";

	// Label
	private static final String NAME_PREFIX = "solidworks.flowsimulation";
	private static final String BOUNDARY_CONDITIONS_NAME_INFIX = "boundaryconditions";
	private static final String HEAT_NAME_INFIX = "heat";
	private static final String GENERIC_NAME_INFIX = "generic";
	private static final String GOALS_NAME_INFIX = "goals";

	/**
	 * kill() terminates processes with this executable name in addition to the simulation pid.
	 */
	private static final String FLOW_SIMULATION_MONITOR_EXE = "fw_monitor.exe";

	/**
	 * Feature.type() is compared with nikBoundaryCondition, and Parameter.type() with the other
	 * four codes, to sort parameters into the boundary, heat and generic trees.
	 */
	private static final int nikBoundaryCondition = 2;
	private static final int nikHeatGenerationRate = 21;
	private static final int nikSpecificSurfaceHeatGenerationRate = 22;
	private static final int nikSpecificVolumeHeatGenerationRate = 23;
	private static final int nikTemperature = 10;

	/**
	 * Every element is created on this document; getInputTree and getOutputTree hand out deep
	 * copies imported into it.
	 */
	private Document document;
	private Element inputTree;
	private Element outputTree;
	private BaseApiObject baseApiObject;
	private InteractiveApplication interactiveApplication;
	private ModelDoc modelDoc;
	private ModelConfiguration modelConfiguration;
	private FDAProject fdaProject;
	private File modelFile;
	/**
	 * Stays 0 until calculatePid reads the pid file; initializeAPIAndExeSettings attaches by pid
	 * only when this is positive.
	 */
	private int flowSimulationPid;

	/**
	 * Goal names in this list are skipped by both loadGoals and getOut, so they never become
	 * output parameters and never match a lookup.
	 */
	private final String[] internalParameters = { "dm/m",
			"Calculate_inc time/NC_Fluid", "Serv Temp", "Serv Mflow",
			"Serv Press", "Serv Heatf", "Serv Press", "Serv Heatf" };

	// true until a rebuild or a solve in run() fails
	private boolean isALive = true;

	private final static Logger LOGGER = Logger
			.getLogger(FlowSimulationObject.class.getName());

	/**
	 * Only prepares an empty DOM document and the API loader; no COM connection exists until
	 * initializeAPIAndExeSettings runs.
	 */
	public FlowSimulationObject() throws Exception {
		super();
		DocumentBuilder documentBuilder;

		documentBuilder = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		document = documentBuilder.newDocument();
		baseApiObject = new BaseApiObject();

	}

	/**
	 * Returns the result of loadProductApi, but the attach step below runs whatever that result
	 * is.
	 */
	public boolean initializeAPIAndExeSettings() throws Exception {
		// load Flow Simulation Suite
		String productAPI = SolidWorksFlowNodeManager.getNodePreferences()
				.getProductAPI();
		Boolean retVal = baseApiObject.loadProductApi(productAPI);

		// With a pid from calculatePid, attaches to that specific process; otherwise uses
		// attachToRunningObject with no pid.
		if (flowSimulationPid > 0) {
			interactiveApplication = baseApiObject.attachToRunningObject2(
					flowSimulationPid);
		} else {
			interactiveApplication = baseApiObject.attachToRunningObject();
		}

		return retVal;
	}

	public int getPid() {
		return flowSimulationPid;
	}

	// Model's Doc
	public void loadSettings() throws Exception {

		// Requires setModel and initializeAPIAndExeSettings first. The config name passed is
		// empty, and the next line replaces the returned document with whatever the application
		// reports as active.
		modelDoc = interactiveApplication.openDocument(
				modelFile.getAbsolutePath(), "");
		modelDoc = interactiveApplication.activeDocument();
		// The configuration kept here is what getFluidDynamicObj asks for the analysis project.
		modelConfiguration = modelDoc.activeConfiguration();
	}

	/**
	 * Adds one scalar PARAMETER per non-internal goal, named key + goal name, to the given
	 * element. If no results exist yet, the model is solved first.
	 */
	private void loadGoals(Element goals, String key) throws Exception {

		FDAResultHandler fDAResHandler;
		FDAGoalCalculationResults fDAGoalCalcRes;
		String goalName;
		FDAGoalsCalculationResults goalsResults;
		EnumFDAGoalsCalculationResults eFDAGoalsCalcRes;

		ArrayList<String> internalParameterList = new ArrayList<>(Arrays.asList(internalParameters));

		// A null handler means there are no results yet. run() then rebuilds and solves, and any
		// failure it throws propagates out through createTree and createTrees.
		fDAResHandler = fdaProject.loadResults(true);

		if (fDAResHandler != null) {

			goalsResults = fDAResHandler.getGoalsCalculationResults2();
		} else {

			this.run();
			fDAResHandler = fdaProject.loadResults(true);
			goalsResults = fDAResHandler.getGoalsCalculationResults2();
		}

		// With no goals, the element is left without children, so createTrees omits the goals
		// subtree from the output tree.
		if (goalsResults.getVariant().isNull()) {

			LOGGER.log(Level.SEVERE, EXTRACT_GOALS_ERROR);
			fDAResHandler.safeRelease();
			goalsResults.safeRelease();
			return;
		}

		eFDAGoalsCalcRes = goalsResults.getGoalsEnum();

		while ((fDAGoalCalcRes = eFDAGoalsCalcRes.next()) != null) {
			goalName = fDAGoalCalcRes.getGoalName();

			if (!internalParameterList.contains(goalName)) {
				Element child = document.createElement("PARAMETER");
				child.setAttribute("name", key + goalName);
				child.setAttribute("label", goalName);
				child.setAttribute("icon", GOALS_ICON_KEY);
				child.setAttribute("datatype", "scalar");
				goals.appendChild(child);
			}

			fDAGoalCalcRes.safeRelease();
		}

		fDAResHandler.safeRelease();
		goalsResults.safeRelease();
		eFDAGoalsCalcRes.safeRelease();
	}

	/**
	 * Walks every feature. On each feature whose name equals the last path step, ignoring case, it
	 * sets the first parameter whose type equals parameterType. If several features share that
	 * name, each of them gets the value. Features that don't match still have their parameter
	 * enumerator opened and released.
	 */
	private void setParameters(String[] inputPath, int parameterType,
			Object data) throws Exception {

		EnumFeatures efFeature;
		Feature feature;
		String name;
		EnumParameters eParameters;
		Parameter param;

		efFeature = fdaProject.enumFeatures();
		efFeature.reset();

		while ((feature = efFeature.next()) != null) {

			name = feature.name();
			eParameters = feature.enumParameters();
			eParameters.reset();

			if (name.equalsIgnoreCase(inputPath[inputPath.length - 1])) {

				while ((param = eParameters.next()) != null) {
					int pType = param.type();

					if (pType == parameterType) {
						// The cast requires data to be a Double; an Integer or any other type
						// throws ClassCastException here.
						param.setValue((Double) data);
						param.safeRelease();
						// Stops at the first matching parameter, so a second parameter of the same
						// type on that feature is left unchanged.
						break;
					}
					param.safeRelease();
				}
			}
			eParameters.safeRelease();
			feature.safeRelease();

		}
		efFeature.safeRelease();
	}

	/*
	 * Returns the last calculated value of the goal named by the last path
	 * step, taken from the results of the last simulation, or null if no such
	 * goal exists.
	 */
	public Double getOut(String[] pathStep) throws Exception {

		ArrayList<String> internalParameterList = new ArrayList<>(Arrays.asList(internalParameters));
		FDAResultHandler fDAResHandler;
		String goalName;
		double goalValue;
		FDAGoalsCalculationResults fDAGoalsCalcRes;
		EnumFDAGoalsCalculationResults eFDAGoalsCalcRes;
		FDAGoalCalculationResults fDAGoalCalcRes;

		fDAResHandler = fdaProject.loadResults(true);
		fDAGoalsCalcRes = fDAResHandler.getGoalsCalculationResults2();
		eFDAGoalsCalcRes = fDAGoalsCalcRes.getGoalsEnum();
		fDAGoalsCalcRes.safeRelease();

		// Goal names are compared with the last path step ignoring case, and the first
		// non-internal match wins. For example, path {"out", "avg temp"} matches a goal named "Avg
		// Temp"; the double is boxed into the returned Double.
		while ((fDAGoalCalcRes = eFDAGoalsCalcRes.next()) != null) {
			goalName = fDAGoalCalcRes.getGoalName();
			goalValue = fDAGoalCalcRes.getLastCalculatedValue();

			if (!internalParameterList.contains(goalName)) {

				if (goalName.equalsIgnoreCase(
						pathStep[pathStep.length - 1])) {
					fDAGoalCalcRes.safeRelease();
					eFDAGoalsCalcRes.safeRelease();
					fDAResHandler.safeRelease();
					return goalValue;
				}

			}

			fDAGoalCalcRes.safeRelease();
		}

		eFDAGoalsCalcRes.safeRelease();
		fDAResHandler.safeRelease();
		return null;
	}

	/**
	 * Adds one PARAMETER per boundary-condition feature. Only the first parameter's type is read
	 * and stored as parameterType, which is the value setInputParameter later needs to target it.
	 */
	private void loadBCParameters(Element boundaryCond, String key)
			throws Exception {

		EnumFeatures efFeature;
		Feature feature;
		String name;
		int pFeatureType;
		EnumParameters eParameters;

		efFeature = fdaProject.enumFeatures();

		// A null enumerator adds nothing, so the boundary subtree stays empty and createTrees
		// skips it.
		if (efFeature != null) {
			while ((feature = efFeature.next()) != null) {

				name = feature.name(); // name (String)
				pFeatureType = feature.type(); // type (int)
				eParameters = feature.enumParameters(); // EnumParameters
				eParameters.reset();

				if (pFeatureType == nikBoundaryCondition) {
					Parameter param = eParameters.next();
					eParameters.safeRelease();

					// type (int)
					int paramType = param.type();

					// parameter (Param)
					param.safeRelease();

					Element child = document.createElement("PARAMETER");
					child.setAttribute("name", key + name);
					child.setAttribute("label", name);
					child.setAttribute("icon", BOUNDARY_CONDITIONS_ICON_KEY);
					child.setAttribute("datatype", "scalar");
					child.setAttribute(PARAMETER_TYPE, "" + paramType);
					boundaryCond.appendChild(child);
				} else {
					eParameters.safeRelease();
				}

				feature.safeRelease();
			}
			efFeature.safeRelease();

		}
	}

	/**
	 * Scans every feature that is not a boundary condition and adds one PARAMETER per heat-related
	 * parameter. A feature with both a type-21 and a type-10 parameter yields two children with
	 * the same name but parameterType "21" and "10".
	 */
	private void loadHeatParameters(Element heat, String key) throws Exception {

		EnumFeatures efFeature;
		Feature feature;
		String name;
		int pFeatureType;
		EnumParameters eParameters;
		Parameter param;

		efFeature = fdaProject.enumFeatures();

		if (efFeature != null) {
			while ((feature = efFeature.next()) != null) {

				// name (String)
				name = feature.name();
				// type (int)
				pFeatureType = feature.type();

				if (pFeatureType != nikBoundaryCondition) {// 2
					// enumParam (EnumParameters)
					eParameters = feature.enumParameters();

					while ((param = eParameters.next()) != null) {

						// type (int)
						int pType = param.type();
						if (pType == nikHeatGenerationRate || // 21
								pType == nikSpecificSurfaceHeatGenerationRate || // 22
								pType == nikSpecificVolumeHeatGenerationRate || // 23
								pType == nikTemperature) { // 10
							Element child = document.createElement("PARAMETER");
							child.setAttribute("name", key + name);
							child.setAttribute("label", name);
							child.setAttribute("icon", HEAT_ICON_KEY);
							child.setAttribute("datatype", "scalar");
							child.setAttribute(PARAMETER_TYPE, "" + pType);
							heat.appendChild(child);
						}
						param.safeRelease();
					}

					eParameters.safeRelease();
				}

				feature.safeRelease();

			}

			efFeature.safeRelease();
		}

	}

	/**
	 * Applies the complement of the heat filter to features that are not boundary conditions, so
	 * between them the heat and generic trees cover every parameter of those features. No icon
	 * attribute is set here.
	 */
	private void loadGenericParameters(Element heat, String key)
			throws Exception {

		EnumFeatures efFeature;
		Feature feature;
		String name;
		int pFeatureType;
		EnumParameters eParameters;
		Parameter param;

		efFeature = fdaProject.enumFeatures();

		if (efFeature != null) {
			while ((feature = efFeature.next()) != null) {

				// name (String)
				name = feature.name();
				// type (int)
				pFeatureType = feature.type();

				if (pFeatureType != nikBoundaryCondition) { // 2

					// enumParam (EnumParameters)
					eParameters = feature.enumParameters();
					while ((param = eParameters.next()) != null) {

						// type (int)
						int pType = param.type();
						if (pType != nikHeatGenerationRate && // 21
								pType != nikSpecificSurfaceHeatGenerationRate && // 22
								pType != nikSpecificVolumeHeatGenerationRate && // 23
								pType != nikTemperature) { // 10

							Element child = document.createElement("PARAMETER");
							child.setAttribute("name", key + name);
							child.setAttribute("label", name);
							child.setAttribute("datatype", "scalar");
							child.setAttribute(PARAMETER_TYPE, "" + pType);
							heat.appendChild(child);
						}
						param.safeRelease();
					}

					eParameters.safeRelease();
				}

				feature.safeRelease();

			}

			efFeature.safeRelease();
		}
	}

	/**
	 * Sets the value of the parameter of the given type on the feature named
	 * by the last step of the input path.
	 */
	public void setInputParameter(String[] inputPath, int parameterType,
			Object data) throws Exception {

		setParameters(inputPath, parameterType, data);

	}

	/**
	 * Builds input and output roots with identical name, label, icon and key, fills the four
	 * category subtrees, and attaches each one only if it has children. Building the goals subtree
	 * can trigger a full solve through loadGoals.
	 */
	public void createTrees() throws Exception {

		Element bc;
		Element heat;
		Element generic;
		Element goals;

		String key = NAME_PREFIX;
		String labelKey = "solidworks.label.parameter."
				+ FLOW_SIMULATION.toLowerCase();
		String tmpName = SolidWorksNodeManager.getString(labelKey.trim());

		inputTree = document.createElement("ELEMENT");
		inputTree.setAttribute("name", key);
		inputTree.setAttribute("label", tmpName);
		inputTree.setAttribute("icon", FLOW_ICON_KEY);
		inputTree.setAttribute(KEY_ATTR, "simulation");

		outputTree = document.createElement("ELEMENT");
		outputTree.setAttribute("name", key);
		outputTree.setAttribute("label", tmpName);
		outputTree.setAttribute("icon", FLOW_ICON_KEY);
		outputTree.setAttribute(KEY_ATTR, "simulation");

		bc = createBCVarTree(key);
		heat = createHeatVarTree(key);
		generic = createGenericVarTree(key);
		goals = createGoalsTree(key);

		if (bc.hasChildNodes()) {
			// importNode always creates a copy, even within the same document, so the copy is what
			// ends up attached to the root.
			inputTree.appendChild(document.importNode(bc, true));
		}

		if (heat.hasChildNodes()) {
			inputTree.appendChild(document.importNode(heat, true));
		}

		if (generic.hasChildNodes()) {
			inputTree.appendChild(document.importNode(generic, true));
		}

		if (goals.hasChildNodes()) {
			outputTree.appendChild(document.importNode(goals, true));
		}

	}

	public Element createBCVarTree(String key)
			throws Exception {
		return createTree(
				FlowSimulationObject.BOUNDARY_CONDITIONS_ICON_KEY, key);
	}

	public Element createHeatVarTree(String key)
			throws Exception {
		return createTree(FlowSimulationObject.HEAT_ICON_KEY, key);
	}

	public Element createGenericVarTree(String key)
			throws Exception {
		return createTree(FlowSimulationObject.GENERIC_ICON_KEY, key);
	}

	/**
	 * The type picks the branch, and the key is extended with that category's infix before the
	 * parameter loaders use it; an unrecognised type returns null. Unlike the other three, the
	 * goals element gets no key or isscalar attribute.
	 */
	public Element createTree(String type, String key)
			throws Exception {
		Element element = null;
		String labelKey;
		String tmpName;

		if (BOUNDARY_CONDITIONS_ICON_KEY.equals(type)) {
			key = key + "." + BOUNDARY_CONDITIONS_NAME_INFIX + ".";
			labelKey = "solidworks.label.parameter." + BOUNDARY.toLowerCase();
			tmpName = SolidWorksNodeManager.getString(labelKey.trim());

			element = document.createElement("ELEMENT");
			element.setAttribute(KEY_ATTR, BOUNDARY);
			element.setAttribute(ISSCALAR_ATTR, "true");
			element.setAttribute("name", tmpName);
			element.setAttribute("label", tmpName);
			element.setAttribute("icon", BOUNDARY_CONDITIONS_ICON_KEY);

			loadBCParameters(element, key);

		}

		if (HEAT_ICON_KEY.equals(type)) {
			key = key + "." + HEAT_NAME_INFIX + ".";
			labelKey = "solidworks.label.parameter." + HEAT.toLowerCase();
			tmpName = SolidWorksNodeManager.getString(labelKey.trim());

			element = document.createElement("ELEMENT");
			element.setAttribute(KEY_ATTR, HEAT);
			element.setAttribute(ISSCALAR_ATTR, "true");
			element.setAttribute("name", tmpName);
			element.setAttribute("label", tmpName);
			element.setAttribute("icon", HEAT_ICON_KEY);

			loadHeatParameters(element, key);

		}

		if (GENERIC_ICON_KEY.equals(type)) {
			key = key + "." + GENERIC_NAME_INFIX + ".";
			labelKey = "solidworks.label.parameter." + GENERIC.toLowerCase();
			tmpName = SolidWorksNodeManager.getString(labelKey.trim());

			element = document.createElement("ELEMENT");
			element.setAttribute(KEY_ATTR, GENERIC);
			element.setAttribute(ISSCALAR_ATTR, "true");
			element.setAttribute("name", tmpName);
			element.setAttribute("label", tmpName);
			element.setAttribute("icon", GENERIC_ICON_KEY);

			loadGenericParameters(element, key);

		}

		if (GOALS_ICON_KEY.equals(type)) {
			key = key + "." + GOALS_NAME_INFIX + ".";
			labelKey = "solidworks.label.parameter." + GOALS.toLowerCase();
			tmpName = SolidWorksNodeManager.getString(labelKey.trim());

			element = document.createElement("ELEMENT");
			element.setAttribute("name", tmpName);
			element.setAttribute("label", tmpName);
			element.setAttribute("icon", GOALS_ICON_KEY);

			loadGoals(element, key);
		}

		return element;

	}

	/**
	 * Rebuilds the model with a reset domain and mesh, then solves with meshing, recalculation and
	 * closing the monitor. A failure in either step clears isALive and throws; no method sets it
	 * back to true.
	 */
	public void run() throws Exception {
		Boolean resetComputationalDomain = true;
		Boolean resetMesh = true;
		Boolean skipDatabaseItemsIfProblemFound = false;
		Boolean addMissingItems2Database = true;
		Boolean addOrReloadChangedDatabaseItem = true;

		Boolean buildMesh = true;
		Boolean recalculate = true;
		Boolean closeMonitor = true;

		boolean rebuildSuccessful;
		boolean solveSuccessful;

		rebuildSuccessful = modelDoc.rebuild(resetComputationalDomain,
				resetMesh, skipDatabaseItemsIfProblemFound,
				addMissingItems2Database, addOrReloadChangedDatabaseItem);

		if (!rebuildSuccessful) {
			isALive = false;
			throw new Exception(ERROR_TO_REBUILD);
		}

		solveSuccessful = fdaProject.solve(buildMesh, recalculate, closeMonitor);
		if (!solveSuccessful) {
			isALive = false;
			throw new Exception(ERROR_TO_RUN_SIMULATION);
		}

	}

	/**
	 * Null checks let this run before loadSettings or getFluidDynamicObj. The active document is
	 * closed before its wrappers are released.
	 */
	public void closeFlowDoc() throws Exception {
		if (interactiveApplication != null) {
			interactiveApplication.closeActiveDoc();
		}
		if (fdaProject != null) {
			fdaProject.safeRelease();
		}

		if (modelConfiguration != null) {
			modelConfiguration.safeRelease();
		}

		if (modelDoc != null) {
			modelDoc.safeRelease();
		}
	}

	public Element createGoalsTree(String key) throws Exception {
		return createTree(GOALS, key);
	}

	/**
	 * Returns a deep copy, so changes made by callers don't reach the stored tree; returns null
	 * until createTrees has run.
	 */
	public Node getInputTree() throws ParserConfigurationException {
		if (inputTree != null) {
			return document.importNode(inputTree, true);
		}

		return null;
	}

	public Node getOutputTree() throws ParserConfigurationException {
		if (outputTree != null) {
			return document.importNode(outputTree, true);
		}

		return null;
	}

	public void setModel(File modelFile) {
		this.modelFile = modelFile;

	}

	/**
	 * Exits the application before releasing it, then unloads the product API that
	 * initializeAPIAndExeSettings loaded.
	 */
	public void dispose() throws Exception {

		if (interactiveApplication != null) {
			interactiveApplication.exitApp();
			interactiveApplication.safeRelease();
		}
		if (baseApiObject != null) {
			baseApiObject.unloadProductApi();
			baseApiObject.safeRelease();
		}
	}

	/**
	 * Sets flowSimulationPid from the first non-empty line of flow.pid in processDir. For example,
	 * a file holding an empty line and then "4312" yields pid 4312.
	 */
	public void calculatePid(File processDir)
			throws IOException, InterruptedException {
		File pidFile = new File(processDir, "flow.pid");

		// wait up to 50 seconds for the pid file to appear
		for (int i = 0; !pidFile.exists() && i < 500; i++) {
			Thread.sleep(100);
		}

		// If the file never appeared, FileReader throws FileNotFoundException here; a line that is
		// not an integer makes parseInt throw NumberFormatException.
		BufferedReader reader = new BufferedReader(new FileReader(pidFile));

		try {
			while (reader.ready()) {
				// Reads at most 100 lines per pass and stops at the first non-empty one or at end
				// of file.
				for (int ii = 0; ii < 100; ii++) {
					String newLineRead = reader.readLine();
					if (newLineRead == null) {
						break;
					}
					if (!newLineRead.isEmpty()) {
						flowSimulationPid = Integer.parseInt(newLineRead);
						break;
					}
				}
			}
		} finally {
			reader.close();
		}

	}

	/**
	 * Ends the stored pid first, then the monitor executable by name.
	 */
	public void kill() throws Exception {
		WindowsUtils.killPid(flowSimulationPid);
		WindowsUtils.killByName(FLOW_SIMULATION_MONITOR_EXE);
	}

	/**
	 * Needs loadSettings first. The project stored here is used by every feature, goal, result and
	 * solve call.
	 */
	public void getFluidDynamicObj() throws Exception {

		fdaProject = modelConfiguration.getFluidDynamicAnalysisProject();

	}

	public boolean isALive() {
		return isALive;
	}

}
