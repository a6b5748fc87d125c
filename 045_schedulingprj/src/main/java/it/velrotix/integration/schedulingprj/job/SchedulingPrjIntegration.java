/*
 * Runs a scheduling project as an integration job and maps the job bean's data ports onto the
 * project's data. init loads platform globals and plugin libraries. setup turns the bean's URIs
 * into files and builds the engine and its explorer; start or introspect can only run after it.
 * start writes input port values into the engine's session maps or the static design databases,
 * runs the engine, derives a Pareto database and reads output port values back into the bean.
 * Ports are routed by data source key: keys for doe, design, robust or an existing Pareto database
 * take the database path, and any other key takes the node input/output path.
 */
package it.velrotix.integration.schedulingprj.job;

import it.velrotix.frontier.browser.Frontier;
import it.velrotix.frontier.design.DesignConstraint;
import it.velrotix.frontier.design.DesignObjective;
import it.velrotix.frontier.design.FrontierDesign;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.Goals;
import it.velrotix.frontier.doe.DOEPlugIn;
import it.velrotix.frontier.mva.clustering.ClusteringPlugIn;
import it.velrotix.frontier.mva.som.SOMPlugIn;
import it.velrotix.frontier.plugins.PlugInLibraries;
import it.velrotix.frontier.plugins.PlugInLibrary;
import it.velrotix.frontier.rsm.RSMPlugIn;
import it.velrotix.frontier.schedulers.SchedulerPlugIn;
import it.velrotix.frontier.util.FrontierUtils;
import it.velrotix.grid.GridTool;
import it.velrotix.integration.schedulingprj.workflow.SchedulingPrjPort;
import it.velrotix.integration.schedulingprj.workflow.library.SchedulingPrjNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.license.DefaultLicense;
import it.velrotix.procint.design.DesignInputVariable;
import it.velrotix.procint.design.DesignOutputVariable;
import it.velrotix.procint.workflow.InputParameterNode;
import it.velrotix.procint.workflow.OutputParameterNode;
import it.velrotix.procint.workflow.specialbehaviour.WorkflowContextConfigurator;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManagerContextConfigurator;
import it.velrotix.somo.DefaultSomoConnectionManager;
import it.velrotix.util.Debug;
import it.velrotix.util.Resources;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.datanodes.interfaces.InputFileInterface;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Driven by the IntegrationJob lifecycle: fields filled by init and setup are read later by start,
 * introspect, kill and dispose.
 */
public class SchedulingPrjIntegration extends IntegrationJob<SchedulingPrjJobBean> {
	/**
	 * Resolved from the job bean in setup and resolved again in introspect.
	 */
	private File jobDir;
	private File projectFile;

	/**
	 * The five plugin libraries and the node library are loaded once in init and passed to the
	 * engine's initBatch, so setup needs init to have run first.
	 */
	private PlugInLibrary<SchedulerPlugIn> schedulerLibrary;
	private PlugInLibrary<DOEPlugIn> doeLibrary;
	private PlugInLibrary<SOMPlugIn> somLibrary;
	private PlugInLibrary<RSMPlugIn> rsmLibrary;
	private PlugInLibrary<ClusteringPlugIn> dendroLibrary;
	private SchedulingPrjEngine schedulingEngine;
	private NodeLibrary nodeLibrary;

	/**
	 * Stays null until createParetoDB finds at least one objective; getDatabaseByName returns it
	 * for the "pareto.db" key.
	 */
	private FrontierDesignDB paretoDB;
	/**
	 * Created in setup; start disposes its RMI service in a finally block, even when a step fails.
	 */
	private SchedulingPrjEngineExplorer expl;

	public static final String INTROSPECTION_TAG = "INTROSPECTION";
	public static final String INPUT_INTRO_TAG = "INPUT_INTRO";
	public static final String OUTPUT_INTRO_TAG = "OUTPUT_INTRO";
	public static final String PARAMETER_TAG = "PARAMETER";

	public static final String DATA_TYPE_ATTR = "datatype";
	public static final String ELEMENT_TAG = "ELEMENT";
	public static final String VALUE_TAG = "VALUE";
	public static final String DIMENSIONS_ATTR = "dimensions";

	/**
	 * Port parameter names that pick which designs to read: "last" is the design at the highest
	 * index and "all" is every design in iteration order.
	 */
	private static final String LAST_PROP = "last";
	private static final String ALL_PROP = "all";

	private static final String VALUE_PROP = "value";
	private static final String LB_PROP = "lb";
	private static final String UB_PROP = "ub";
	private static final String BASE_PROP = "base";
	private static final String LIMIT_PROP = "limit";
	private static final String TOLERANCE_PROP = "tolerance";
	private static final String UBS_PROP = "ubs";
	private static final String LBS_PROP = "lbs";
	private static final String MIN_PROP = "min";
	private static final String MAX_PROP = "max";
	/**
	 * Parameter names that return design IDs, as doubles, rather than variable or objective
	 * values.
	 */
	private static final String LAST_ID_PROP = "last_id";
	private static final String ALL_ID_PROP = "all_ids";
	private static final String MIN_ID_PROP = "min_id";
	private static final String MAX_ID_PROP = "max_id";

	/**
	 * Data source keys that getDatabaseByName maps to the static FrontierDesignDB fields or to
	 * paretoDB.
	 */
	private static final String DOE_DB_KEY = "doe.db";
	private static final String DESIGN_DB_KEY = "design.db";
	private static final String ROBUST_DB_KEY = "robust.db";
	private static final String PARETO_DB_KEY = "pareto.db";

	/**
	 * Localised text read from the node manager's resources when the class is initialised; used as
	 * the prefix of the error raised when a database view cannot be built.
	 */
	private static final String ILLEGAL_DATABASE_ASSIGNEMENT = SchedulingPrjNodeManager
			.getString("schedulingprj.integration.illegal.db.assignment");

	/**
	 * System properties are loaded from the resource file first. Bundles, license, grid and
	 * globals follow, and the plugin libraries are loaded last.
	 */
	@Override
	public void init() throws Exception {
		// initialize Frontier Kernel/Engine/GUI
		Resources.setSystemProperties(true, "etc/resources/frontier.properties");
		Frontier.setBundles();
		DefaultLicense.initialize();

		GridTool.init();

		// set global components in core
		Frontier.setGlobals();

		Debug.verbose = false;

		initLibraries();
	}

	/**
	 * Fills the library fields that setup hands on to initBatch.
	 */
	private void initLibraries() {
		schedulerLibrary = PlugInLibraries.loadSchedulerLibrary();
		doeLibrary = PlugInLibraries.loadDOELibrary();
		rsmLibrary = PlugInLibraries.loadRSMLibrary();
		somLibrary = PlugInLibraries.loadSOMLibrary();
		dendroLibrary = PlugInLibraries.loadHierarchicalClusteringLibrary();

		nodeLibrary = FrontierUtils.loadNodeLibrary();
	}

	/**
	 * Every file location in the bean is a URI and is resolved to a File before it reaches the
	 * engine.
	 */
	@Override
	public void setup() throws Exception {
		// Get project parameters and settings
		jobDir = resolve(getJobBean().getJobDir());
		File jobLogDir = resolve(getJobBean().getJobLogDir());
		projectFile = resolve(getJobBean().getProjectFile());
		File runPreferencesFile = resolve(getJobBean().getRunPreferencesFile());

		// get additional information
		int nestedLevel = getJobBean().getNestedLevel();
		Level logLevel = getJobBean().getLogLevel();

		// A null breadcrumb becomes an empty array, so initBatch always gets an array. For
		// example, two URIs give a two-element File array in the same order.
		File[] oldBreadCrumb = new File[0];
		if (getJobBean().getBreadCrumb() != null) {
			oldBreadCrumb = new File[getJobBean().getBreadCrumb().length];
			int i = 0;
			for (URI uri : getJobBean().getBreadCrumb()) {
				oldBreadCrumb[i++] = resolve(uri);
			}
		}

		// This flag is passed to the engine and also decides whether the SOMO connection is opened
		// in configureGeometryNodes.
		boolean isIntrospection = getJobBean().isIntrospection();

		// setup SchedulingPrj
		schedulingEngine = new SchedulingPrjEngine();
		schedulingEngine.setFBServerURL(getJobBean().getFBServerURL());
		schedulingEngine.setLicenseTree(getJobBean().getLicenseTree());
		// Must run before configureGeometryNodes, which reads the workflow geometry from the
		// engine.
		schedulingEngine.initBatch(getJobBean().getJobName(), projectFile,
				runPreferencesFile, jobDir, jobLogDir, null, nodeLibrary,
				schedulerLibrary, doeLibrary, rsmLibrary, somLibrary,
				dendroLibrary, oldBreadCrumb, nestedLevel, logLevel,
				isIntrospection);

		// configure geometry node which need additional information (i.e.
		// somo tockens)
		configureGeometryNodes(isIntrospection);

		// prepare explorer
		expl = new SchedulingPrjEngineExplorer(schedulingEngine, jobDir);
	}

	/**
	 * A SOMO connection manager is always registered with the geometry configurator. It is only
	 * initialised by token when not introspecting, the token is non-null and non-empty and the URL
	 * is non-null; otherwise it is attached uninitialised.
	 */
	protected void configureGeometryNodes(boolean isIntrospection)
			throws Exception {
		WorkflowContextConfigurator workflowContextConfigurator = new WorkflowContextConfigurator();

		DefaultSomoConnectionManager defaultSomoConnectionManager = new DefaultSomoConnectionManager();

		if (!isIntrospection &&
				getJobBean().getSomoToken() != null
				&& !getJobBean().getSomoToken().isEmpty()
				&& getJobBean().getSomoURL() != null) {
			defaultSomoConnectionManager.initByToken(getJobBean().getSomoURL(),
					getJobBean().getSomoToken());
		}

		workflowContextConfigurator
				.addCustomConfigurator(new SomoConnectionManagerContextConfigurator(
						defaultSomoConnectionManager));

		workflowContextConfigurator.setupGeometry(schedulingEngine
				.getWorkflowGeometry());
	}

	/**
	 * The order matters: inputs go in before the engine runs, the Pareto database is built from
	 * the run's results, and outputs are read last so they see both. Any exception propagates
	 * after the finally block, so 0 is returned only on normal completion.
	 */
	@Override
	public int start() throws Exception {
		try {
			setInputValues();
			startScheduling();
			createParetoDB();
			getOutputValues();

		} finally {
			expl.disposeRMIService();
		}

		return 0;
	}

	/**
	 * Pareto designs come from robustDB when designDB goals are stochastic, otherwise from
	 * designDB. If extraction throws, the exception is rethrown unchecked. Without objectives
	 * paretoDB keeps its previous value, null on a first run, so "pareto.db" output ports then
	 * fall through to the node-output branch.
	 */
	private void createParetoDB() {
		if (hasProjectObjectives()) {
			// The marked array is sized from designDB's design count, even when Pareto designs are
			// read from robustDB.
			boolean[] marked = new boolean[FrontierDesignDB.designDB
					.getDesignsCount()];
			try {
				if (FrontierDesignDB.designDB.getGoals().isStochastic())
					paretoDB = FrontierDesignDB.robustDB.getParetoDesigns(
							2, marked);
				else
					paretoDB = FrontierDesignDB.designDB.getParetoDesigns(
							2, marked);
				paretoDB.setName(IntrospectionBuilder.PARETODB_LABEL);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * True when designDB or robustDB goals declare at least one objective.
	 */
	private boolean hasProjectObjectives() {
		return hasDesignDBObjectives() || hasRobustDBObjectives();
	}

	private boolean hasDesignDBObjectives() {
		return FrontierDesignDB.designDB.getGoals().getObjectivesCount() != 0;
	}

	private boolean hasRobustDBObjectives() {
		return FrontierDesignDB.robustDB.getGoals().getObjectivesCount() != 0;
	}

	/**
	 * Does nothing when setup has not created the engine.
	 */
	@Override
	public void kill() throws Exception {
		if (schedulingEngine != null)
			schedulingEngine.killEngine();
	}

	@Override
	public void dispose() throws Exception {
		if (schedulingEngine != null)
			schedulingEngine.disposeEngine();
	}

	/**
	 * Returns true whatever the engine's state.
	 */
	@Override
	public boolean isAlive() {
		// always reported as alive
		return true;
	}

	private void startScheduling() throws Exception {
		schedulingEngine.startEngine();
	}

	/**
	 * The session context maps are changed in place, so the values are what the engine reads when
	 * startEngine runs.
	 */
	private void setInputValues() throws Exception {
		// collect necessary information from engine
		HashMap<String, Object> inputData = schedulingEngine
				.getSessionContext().getInputData();

		HashMap<String, Object> inputFile = schedulingEngine
				.getSessionContext().getInputFiles();

		// handle SchedulingPrj design database input / node input
		for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
			Object value = getJobBean().getInputPorts().get(dataPort);
			SchedulingPrjPort inputPort = (SchedulingPrjPort) dataPort;

			String nodeName = inputPort.getNodeName();
			String nodeProperty = inputPort.getParameterName();
			String dbKey = inputPort.getDataSource();
			Class<?> nodeCategory = inputPort.getNodeCategory();

			// Null when the key names none of the doe, design or robust databases, and also for
			// "pareto.db" before createParetoDB has set paretoDB.
			FrontierDesignDB localDB = getDatabaseByName(dbKey);

			if (localDB != null) {

				// For input variables and constraints the data source key only selects this
				// branch; the values are applied to the doe and design goals, and to robust goals
				// when doe goals are stochastic, whatever the key.
				if (nodeCategory == DesignInputVariable.class) {
					setDesignInputValues(value, nodeName, nodeProperty);
					continue;
				}

				// Replaces the static database for this key with a view of the incoming database
				// under the local goals. A failure is rethrown with the localised message and the
				// local database name.
				if (nodeCategory == FrontierDesignDB.class) {
					FrontierDesignDB designDB = (FrontierDesignDB) value;
					try {
						setDatabaseByName(dbKey,
								designDB.getView(localDB.getGoals()));
					} catch (Exception e) {
						throw new Exception(ILLEGAL_DATABASE_ASSIGNEMENT + ": "
								+ localDB.getName(), e);
					}
					continue;
				}

				// A port whose category matches none of these three is skipped without error.
				if (nodeCategory == DesignConstraint.class) {
					setConstraints(value, nodeName, nodeProperty);
					continue;
				}

			} else {

				// Only node names already present in the session map are accepted. A name the
				// project does not define raises an error naming the port and the engine ID.
				if (nodeCategory == InputParameterNode.class) {
					if (inputData.containsKey(nodeName))
						inputData.put(nodeName, value);
					else
						throw new Exception(
								"Illegal SchedulingPrj node input connection! "
										+ inputPort.getName() + " in node "
										+ schedulingEngine.getID());
					continue;
				}

				// Same rule as input parameters, applied to the session's input file map.
				if (nodeCategory == InputFileInterface.class) {
					if (inputFile.containsKey(nodeName))
						inputFile.put(nodeName, value);
					else
						throw new Exception(
								"Illegal SchedulingPrj node input connection! "
										+ inputPort.getName() + " in node "
										+ schedulingEngine.getID());
					continue;
				}
			}
		}
	}

	/**
	 * Handles only the "limit" and "tolerance" properties. A Goals object without the named
	 * constraint is skipped. The value is cast to double and so must be a Double.
	 */
	protected void setConstraints(Object value, String nodeName,
			String nodeProperty) {
		ArrayList<Goals> goalsListToUpdate = new ArrayList<Goals>();
		goalsListToUpdate.add(getDatabaseByName(DOE_DB_KEY).getGoals());
		goalsListToUpdate.add(getDatabaseByName(DESIGN_DB_KEY).getGoals());
		// The robust goals are included only when the doe goals are stochastic.
		if (getDatabaseByName(DOE_DB_KEY).getGoals().isStochastic())
			goalsListToUpdate.add(getDatabaseByName(ROBUST_DB_KEY).getGoals());

		for (Goals goals : goalsListToUpdate) {
			if (nodeProperty.equals(LIMIT_PROP))
				if (goals.getConstraint(nodeName) != null)
					goals.getConstraint(nodeName).setLimit((double) value);

			if (nodeProperty.equals(TOLERANCE_PROP))
				if (goals.getConstraint(nodeName) != null)
					goals.getConstraint(nodeName).setTolerance((double) value);

		}
	}

	private void getOutputValues() throws Exception {
		HashMap<String, Object> outputData = schedulingEngine
				.getSessionContext().getOutputData();

		for (DataPort port : getJobBean().getOutputPorts().keySet()) {
			SchedulingPrjPort schedulingPrjPort = (SchedulingPrjPort) port;

			String nodeName = schedulingPrjPort.getNodeName();
			Class<?> dataClass = schedulingPrjPort.getDataClass();
			String nodeProperty = schedulingPrjPort.getParameterName();
			String dbKey = schedulingPrjPort.getDataSource();
			Class<?> nodeCategory = schedulingPrjPort.getNodeCategory();

			// A null database sends the port to the node-output branch, which is also where
			// "pareto.db" ports go while paretoDB is null.
			FrontierDesignDB database = getDatabaseByName(dbKey);

			if (database != null) {
				Object value = null;

				if (nodeCategory == FrontierDesignDB.class) {
					// Other parameter names leave value null, and null is still written to the
					// port.
					if (nodeProperty.equals(ALL_PROP))
						value = database;
					else if (nodeProperty.equals(LAST_ID_PROP))
						value = (double) database.getLastID();
					else if (nodeProperty.equals(ALL_ID_PROP)) {
						// Copies IDs into a double array sized by the design count. For example,
						// IDs 3, 7, 9 give {3.0, 7.0, 9.0}.
						double[] designIDs = new double[database
								.getDesignsCount()];
						int i = 0;
						for (int id : database.getAllDesignIDs()) {
							designIDs[i++] = id;
						}
						value = designIDs;
					}
				} else if (nodeCategory == DesignOutputVariable.class) {
					value = getDesignOutputValues(nodeName, dataClass,
							nodeProperty, database);
				} else if (nodeCategory == DesignInputVariable.class) {
					value = getDesignInputValues(nodeName, dataClass,
							nodeProperty, database);
				} else if (nodeCategory == DesignConstraint.class) { // get output value of constraint-> actual only of the last irepetition
					// The constraint is read only from the design at the highest index; an empty
					// database raises an error.
					int nOfDesigns = database.getDesignsCount();
					if (nOfDesigns == 0)
						throw new Exception("Error trying to extract the Constraint " + nodeName
												+ " value from an empty database: " + database.getName());

					FrontierDesign dd = database.getFrontierDesignAt(nOfDesigns - 1);
					value = dd.getConstraintValue(nodeName);
				} else if (nodeCategory == DesignObjective.class) {
					if (database.getDesignsCount() == 0)
						throw new Exception("Error trying to extract the Objective " + nodeName
												+ " value from an empty database: " + database.getName());
					value = getObjectiveValue(nodeName, nodeProperty, database);
				}

				// Written even when value stays null, for example for an unmatched category or
				// property.
				getJobBean().getOutputPorts().put(schedulingPrjPort, value);

			} else {
				// handle SchedulingPrj node output
				if (nodeCategory == OutputParameterNode.class) {
					if (outputData.containsKey(nodeName))
						getJobBean().getOutputPorts().put(schedulingPrjPort,
								outputData.get(nodeName));
					else
						throw new Exception(
								"Illegal SchedulingPrj node output connection! "
										+ schedulingPrjPort.getName()
										+ " in node " + schedulingEngine.getID());
					continue;
				}
			}
		}
	}

	/**
	 * Callers check that the database is not empty before calling. Unknown properties return null.
	 */
	private Object getObjectiveValue(String nodeName, String nodeProperty,
			FrontierDesignDB database) {
		int nOfDesigns = database.getDesignsCount();

		if (nodeProperty.equals(LAST_PROP)) {
			return database.getFrontierDesignAt(nOfDesigns - 1).getObjectiveValue(nodeName);
		} else if (nodeProperty.equals(ALL_PROP)) {
			double[] valuesVector = new double[nOfDesigns];
			int i = 0;

			for (FrontierDesign dd : database.getFrontierDesigns()) {
				valuesVector[i++] = dd.getObjectiveValue(nodeName);
			}
			return valuesVector;
		} else if (nodeProperty.equals(MIN_PROP) || nodeProperty.equals(MAX_PROP)) {
			// Boxed Double values are used because Collections.min and Collections.max need a List
			// of objects.
			Double[] valuesVector = new Double[nOfDesigns];

			int i = 0;
			for (FrontierDesign dd : database.getFrontierDesigns()) {
				valuesVector[i++] = dd.getObjectiveValue(nodeName);
			}

			return nodeProperty.equals(MIN_PROP) ? Collections.min(Arrays
					.asList(valuesVector)) : Collections.max(Arrays
					.asList(valuesVector));
		} else if (nodeProperty.equals(MIN_ID_PROP)
				|| nodeProperty.equals(MAX_ID_PROP)) {
			Double[] valuesVector = new Double[nOfDesigns];
			int[] objID = new int[nOfDesigns];
			int arrayID;

			int i = 0;
			for (FrontierDesign dd : database.getFrontierDesigns()) {
				objID[i] = dd.getId();
				valuesVector[i++] = dd.getObjectiveValue(nodeName);
			}

			// indexOf returns the first match, so ties go to the earliest design. For example,
			// values {4.0, 1.5, 1.5} with IDs {10, 11, 12} give min_id 11.0 and max_id 10.0.
			if (nodeProperty.equals(MIN_ID_PROP))
				arrayID = Arrays.asList(valuesVector).indexOf(
						Collections.min(Arrays.asList(valuesVector)));
			else
				arrayID = Arrays.asList(valuesVector).indexOf(
						Collections.max(Arrays.asList(valuesVector)));

			return (double) objID[arrayID];
		}

		return null;
	}

	/**
	 * Updates the same goals list as setConstraints. The value is unboxed as a double for scalar
	 * properties and cast to double[] for "ubs" and "lbs".
	 */
	private void setDesignInputValues(Object value, String nodeName,
			String nodeProperty) {
		ArrayList<Goals> goalsListToUpdate = new ArrayList<Goals>();
		goalsListToUpdate.add(getDatabaseByName(DOE_DB_KEY).getGoals());
		goalsListToUpdate.add(getDatabaseByName(DESIGN_DB_KEY).getGoals());
		if (getDatabaseByName(DOE_DB_KEY).getGoals().isStochastic())
			goalsListToUpdate.add(getDatabaseByName(ROBUST_DB_KEY).getGoals());

		for (Goals goals : goalsListToUpdate) {
			if (nodeProperty.equals(LB_PROP))
				goals.getInputVar(nodeName).setLowerBound((double) value);

			else if (nodeProperty.equals(UB_PROP))
				goals.getInputVar(nodeName).setUpperBound((double) value);

			else if (nodeProperty.equals(VALUE_PROP))
				goals.getInputVar(nodeName).setValue((double) value);

			else if (nodeProperty.equals(BASE_PROP))
				goals.getInputVar(nodeName).setBase((int) (double) value);

			else if (nodeProperty.equals(UBS_PROP)) {
				// Vector elements are looked up as name[i]. For example, "x" with {1.0, 2.0} sets
				// x[0] and x[1]; indices with no matching variable are skipped.
				double[] values = (double[]) value;
				DesignInputVariable var;
				for (int i = 0; i < values.length; i++) {
					var = goals.getInputVar(nodeName + "[" + String.valueOf(i) + "]");
					if (var != null)
						var.setUpperBound(values[i]);
				}
			}

			else if (nodeProperty.equals(LBS_PROP)) {
				double[] values = (double[]) value;
				DesignInputVariable var;
				for (int i = 0; i < values.length; i++) {
					var = goals.getInputVar(nodeName + "[" + String.valueOf(i) + "]");
					if (var != null)
						var.setLowerBound(values[i]);
				}
			}
		}
	}

	/**
	 * Reads the static fields at call time, so a database replaced by setDatabaseByName is seen by
	 * later lookups. Unknown keys return null.
	 */
	private FrontierDesignDB getDatabaseByName(String key) {
		if (key.equals(DOE_DB_KEY))
			return FrontierDesignDB.doeDB;
		if (key.equals(DESIGN_DB_KEY))
			return FrontierDesignDB.designDB;
		if (key.equals(ROBUST_DB_KEY))
			return FrontierDesignDB.robustDB;
		if (key.equals(PARETO_DB_KEY))
			return paretoDB;
		return null;
	}

	/**
	 * Only the doe, design and robust fields can be replaced; the "pareto.db" key and unknown keys
	 * are ignored.
	 */
	private void setDatabaseByName(String dbKey, FrontierDesignDB newDB) {
		if (dbKey.equals(DOE_DB_KEY))
			FrontierDesignDB.doeDB = newDB;
		else if (dbKey.equals(DESIGN_DB_KEY))
			FrontierDesignDB.designDB = newDB;
		else if (dbKey.equals(ROBUST_DB_KEY))
			FrontierDesignDB.robustDB = newDB;
	}

	/**
	 * Reads output variable values through getDesignValues.
	 */
	private Object getDesignOutputValues(String nodeName, Class<?> dataClass,
			String nodeProperty, FrontierDesignDB database) throws Exception {
		return getDesignValues(nodeName, dataClass, nodeProperty, database,
				false);
	}

	/**
	 * Reads input variable values through getDesignValues.
	 */
	private Object getDesignInputValues(String nodeName, Class<?> dataClass,
			String nodeProperty, FrontierDesignDB database) throws Exception {
		return getDesignValues(nodeName, dataClass, nodeProperty, database,
				true);
	}

	/**
	 * dataClass matters only for "last" and "all". For "last", double or Double returns a scalar
	 * and double[] returns the vector. For "all", double[] returns one scalar per design and
	 * double[][] returns one vector per design. Any other combination or property returns null.
	 */
	private Object getDesignValues(String nodeName, Class<?> dataClass,
			String nodeProperty, FrontierDesignDB database, boolean isInput)
			throws Exception {

		int nOfDesigns = database.getDesignsCount();
		// Rejects an empty database before any index or min/max call runs.
		if (nOfDesigns == 0)
			throw new Exception("Error trying to extract a " + nodeName
					+ " value from an empty database: " + database.getName());

		if (nodeProperty.equals(LAST_PROP)) {
			if (dataClass == double.class || dataClass == Double.class) {
				FrontierDesign dd = database.getFrontierDesignAt(nOfDesigns - 1);
				return isInput ? dd.getInputVarValue(nodeName) : dd
						.getOutputVarValue(nodeName);
			} else if (dataClass == double[].class) {
				FrontierDesign dd = database.getFrontierDesignAt(nOfDesigns - 1);
				return isInput ? dd.getInputVectorValues(nodeName) : dd
						.getOutputVectorValues(nodeName);
			}
		} else if (nodeProperty.equals(ALL_PROP)) {
			if (dataClass == double[].class) {
				double[] valuesVector = new double[nOfDesigns];
				int i = 0;

				for (FrontierDesign dd : database.getFrontierDesigns()) {
					valuesVector[i++] = isInput ? dd.getInputVarValue(nodeName)
							: dd.getOutputVarValue(nodeName);
				}
				return valuesVector;

			} else if (dataClass == double[][].class) {
				double[][] matrixOfVectors = new double[nOfDesigns][];
				int i = 0;

				for (FrontierDesign dd : database.getFrontierDesigns()) {
					matrixOfVectors[i++] = isInput ? dd
							.getInputVectorValues(nodeName) : dd
							.getOutputVectorValues(nodeName);
				}
				return matrixOfVectors;

			}
		} else if (nodeProperty.equals(MIN_PROP) || nodeProperty.equals(MAX_PROP)) {
			// Min/max and the ID variants read scalar values whatever dataClass is, and pick
			// results the same way as getObjectiveValue.
			Double[] valuesVector = new Double[nOfDesigns];

			int i = 0;
			for (FrontierDesign dd : database.getFrontierDesigns()) {
				valuesVector[i++] = isInput ? dd.getInputVarValue(nodeName)
						: dd.getOutputVarValue(nodeName);
			}

			return nodeProperty.equals(MIN_PROP) ? Collections.min(Arrays
					.asList(valuesVector)) : Collections.max(Arrays
					.asList(valuesVector));

		} else if (nodeProperty.equals(MIN_ID_PROP) || nodeProperty.equals(MAX_ID_PROP)) {
			Double[] valuesVector = new Double[nOfDesigns];
			int[] objID = new int[nOfDesigns];
			int arrayID;

			int i = 0;
			for (FrontierDesign dd : database.getFrontierDesigns()) {
				objID[i] = dd.getId();
				valuesVector[i++] = isInput ? dd.getInputVarValue(nodeName)
						: dd.getOutputVarValue(nodeName);
			}

			if (nodeProperty.equals(MIN_ID_PROP))
				arrayID = Arrays.asList(valuesVector).indexOf(
						Collections.min(Arrays.asList(valuesVector)));
			else
				arrayID = Arrays.asList(valuesVector).indexOf(
						Collections.max(Arrays.asList(valuesVector)));

			return (double) objID[arrayID];
		}

		return null;
	}

	/**
	 * Uses the engine created in setup. It builds an IntrospectionBuilder from the engine's design
	 * database, the bean's introspection signature and the workflow geometry, then generates into
	 * the resolved introspection file and returns 0.
	 */
	@Override
	public int introspect() throws Exception {
		// Get project parameters and settings
		jobDir = resolve(getJobBean().getJobDir());
		// The project file is resolved through the URI handler here, while jobDir uses resolve as
		// in setup.
		projectFile = getUriHandler().resolve(getJobBean().getProjectFile());
		FrontierDesignDB db = schedulingEngine.getDesignDb();
		WorkflowGeometry geometry = schedulingEngine.getWorkflowGeometry();

		IntrospectionBuilder builder = new IntrospectionBuilder(db, getJobBean()
				.getIntrospectionSignature(), geometry);
		builder.generateIntro(getUriHandler().resolve(getJobBean().getIntrospectionFile()));

		return 0;
	}
}
