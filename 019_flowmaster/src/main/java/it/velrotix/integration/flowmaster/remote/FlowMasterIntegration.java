package it.velrotix.integration.flowmaster.remote;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.EnumVariant;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;
import com.jidesoft.utils.Base64;

import it.velrotix.integration.flowmaster.job.FlowMasterJobBean;
import it.velrotix.integration.flowmaster.props.FlowMasterDatabaseProperties;
import it.velrotix.integration.flowmaster.props.FlowMasterNetworkProperties;
import it.velrotix.integration.flowmaster.props.FlowMasterPort;
import it.velrotix.integration.flowmaster.workflow.FlowMasterIntrospector;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterException;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.ProcIntUtils;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nanoxml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class provides methods to run a FlowMaster process, considering that a db is available.
 * 
 */
public class FlowMasterIntegration extends IntegrationJob<FlowMasterJobBean> {

	/** Warning shown when the simulation options of the network have changed */
	private static final String WARNING_SIMULATION_OPTIONS_CHANGED = FlowMasterNodeManager
	    .getString("flowmaster.server.message.sim_changed");

	/** FlowMaster Error Message */
	private static final String SERVER_ERROR_DBLOGIN_FAILED = FlowMasterNodeManager.getString("flowmaster.server.error.dblogin");

	/** Component Label */
	private static final String COMPONENT_LABEL = FlowMasterNodeManager.getString("flowmaster.label.component");

	/** Node Label */
	private static final String NODE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.node");

	/** Arm Label */
	private static final String ARM_LABEL = FlowMasterNodeManager.getString("flowmaster.label.component.arm");

	/** Attached Arm Label */
	private static final String ATTACHED_TO_NODE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.component.arm.attached");

	/** Node Temperature Label */
	private static final String NODE_TEMPERATURE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.node.temperature");

	/** Node Vapour Pressure Label */
	private static final String VAPOUR_PRESSURE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.node.vapour");

	/** Time Parameter Label */
	private static final String TIME_PARAMETER_LABEL = FlowMasterNodeManager.getString("flowmaster.label.clock");

	/** Node Level Label */
	private static final String LEVEL_LABEL = FlowMasterNodeManager.getString("flowmaster.label.node.level");

	/** Error accessing the property */
	private static final String ERROR_ACCESS_PROPERTY = FlowMasterNodeManager.getString("flowmaster.error.access_property");

	/** Error reading the property */
	private static final String ERROR_READ_PROPERTY = FlowMasterNodeManager.getString("flowmaster.error.read_property");

	/** Error for an unsuitable Java architecture */
	private static final String ERROR_JAVA_ARCHITECTURE = FlowMasterNodeManager.getString("flowmaster.error.java");

	/** Start a new server for FlowMaster */
	private static final String SERVER_START_FLOWMASTER_LABEL = FlowMasterNodeManager
	    .getString("flowmaster.intro.message.start.flowmaster");

	/** Error message wrong os */
	private static final String WRONG_OS_WINDOWS_REQUIRED = FlowMasterNodeManager.getString("flowmaster.error.os");

	/** Tags definition for component input introspection. */
	private static final String ATTRIBUTE_KEY = "attribute";
	private static final String COMPONENT_FOLDER_KEY = "folder.component";
	private static final String ATTRIBUTE_FOLDER_KEY = "folder.attribute";
	private static final String NODE_FOLDER_KEY = "folder.node";
	private static final String ARM_FOLDER_KEY = "folder.arm";
	private static final String TIME_FOLDER_KEY = "folder.clock";
	private static final String FLOWMASTER_KEY = "flowmaster";
	private static final String NODE_KEY = "node";
	private static final String COMPONENT_KEY = "component";
	private static final String ARM_KEY = "component.arm";
	private static final String GROUP_OF_ATTRIBUTES_KEY = "component.group_attributes";
	private static final String TIME_PARAMETER_KEY = "clock";

	/** Map attributes definition. */
	public static final String INDEX_ATTR = "index";
	public static final String KEY_FOR_LINE_SEARCH_ATTR = "search_key";
	public static final String TYPE_ATTR = "type";
	public static final String VALUE_ATTR = "value";
	public static final String ARM_NUMBER_ATTR = "arm_number";
	public static final String UNIT_ATTR = "unit";
	public static final String GROUP_SIZE_ATTR = "group_size";

	/** Define indexes for attributes. */
	public static final int NO_ARM_NUMBER = -1;
	public static final int NO_ID = -1;
	public static final int NO_INDEX = -1;
	/**
	 * A group size of 1 means a single value per component attribute, which
	 * getOutputParameterComponent treats as the non-group case.
	 */
	public static final int NO_GROUP_SIZE = 1;
	public static final int NO_SIZE = 1;
	public static final int NO_TYPE = -1;

	/** Define for types. */
	public static final int COMPONENT_TYPE = 1;
	public static final int NODE_TYPE = 2;
	public static final int ARM_TYPE = 3;
	public static final int TIME_TYPE = 4;
	public static final int AMBIENT_CONDITION_TYPE = 5;

	/** Return code for a normal execution */
	private static final int FLOWMASTER_SUCCESS_CODE = 1;

	/** Return code for a execution without a dispatch object */
	private static final int DISPATCH_NOT_ATTACHED = 0;

	/** Keys for accessing to the database */
	private static final String SIMULATION_START_TIME_DBKEY_V76 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v76.simulation_start_time");
	private static final String SIMULATION_END_TIME_DBKEY_V76 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v76.simulation_end_time");
	private static final String SIMULATION_TIME_STEP_DBKEY_V76 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v76.simulation_time_step");
	private static final String SIMULATION_TYPE_DBKEY_V76 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v76.simulation_type");
	private static final String COMPONENT_INTERACTION_ENABLED_DBKEY_V76 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v76.component_interaction_enabled");
	private static final String THERMAL_EXPANSION_ENABLED_DBKEY_V76 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v76.thermal_expansion_enabled");
	private static final String SEGMENTATION_ANALYSIS_ENABLED_DBKEY_V76 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v76.segmentation_analysis_enabled");
	private static final String FLUID_MIXING_DBKEY_V76 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v76.fluid_mixing");

	/** Keys for accessing to the database */
	private static final String SIMULATION_START_TIME_DBKEY_V77 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v77.simulation_start_time");
	private static final String SIMULATION_END_TIME_DBKEY_V77 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v77.simulation_end_time");
	private static final String SIMULATION_TIME_STEP_DBKEY_V77 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v77.simulation_time_step");
	private static final String SIMULATION_TYPE_DBKEY_V77 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v77.simulation_type");
	private static final String COMPONENT_INTERACTION_ENABLED_DBKEY_V77 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v77.component_interaction_enabled");
	private static final String THERMAL_EXPANSION_ENABLED_DBKEY_V77 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v77.thermal_expansion_enabled");
	private static final String SEGMENTATION_ANALYSIS_ENABLED_DBKEY_V77 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v77.segmentation_analysis_enabled");
	private static final String FLUID_MIXING_DBKEY_V77 = FlowMasterNodeManager
	    .getString("flowmaster.db_key.v77.fluid_mixing");

	/** Flowmaster Process Error 1 */
	private static final String NO_FLOWMASTER_PROCESS_LABEL = FlowMasterNodeManager.getString("flowmaster.job.error.noprocess");

	/** Error message used when an output value cannot be extracted */
	private static final String NO_OUTPUT_VALUE_LABEL = FlowMasterNodeManager.getString("flowmaster.job.error.no_output_value");

	/** Error in input setting */
	private static final String SET_INPUT_ERROR_LABEL = FlowMasterNodeManager.getString("flowmaster.job.error.setting.input");

	/** Process Killed */
	private static final String PROCESS_KILLED_LABEL = FlowMasterNodeManager.getString("flowmaster.job.error.kill");

	/** Flowmaster Process Error 2 */
	private static final String FLOWMASTER_CLOSE_FAILED_LABEL = FlowMasterNodeManager.getString("flowmaster.job.error.close");

	/** File not found Label */
	private static final String CANNOT_FIND_FILE_LABEL = FlowMasterNodeManager.getString("flowmaster.job.error.file.find");

	/** No log files */
	private static final String NO_LOG_FILES_LABEL = FlowMasterNodeManager.getString("flowmaster.job.warning.nologfiles");

	/** Setting labels for all input variables */
	private static final String SETTING_INPUT_LABEL = FlowMasterNodeManager.getString("flowmaster.job.message.setting.input");
	private static final String EXTRACTING_OUTPUT_LABEL = FlowMasterNodeManager.getString("flowmaster.job.message.extracting.output");

	/** Reset input variables */
	private static final String DISPOSE_PROCESS_LABEL = FlowMasterNodeManager.getString("flowmaster.job.message.dispose.process");
	private static final String RESETTING_INPUT_LABEL = FlowMasterNodeManager.getString("flowmaster.job.message.resetting.input");
	private static final String RESET_INPUT_ERROR_LABEL = FlowMasterNodeManager.getString("flowmaster.job.error.resetting.input");

	/** FlowMaster Server Status Messages */
	private static final String STARTING_SERVER_LABEL = FlowMasterNodeManager.getString("flowmaster.label.server.starting");
	private static final String SERVER_STARTED_LABEL = FlowMasterNodeManager.getString("flowmaster.label.server.started");

	/** FlowMaster Starting Error Message */
	private static final String FLOWMASTER_STARTING_ERROR_LABEL = FlowMasterNodeManager
	    .getString("flowmaster.job.error.starting");

	/** FlowMaster reset to previous state */
	private static final String RESET_TO_PREVIOUS_STATUS = FlowMasterNodeManager.getString("flowmaster.job.message.reset");
	private static final String ERROR_RESET_TO_PREVIOUS_STATUS = FlowMasterNodeManager.getString("flowmaster.job.error.reset");

	/** NETWORK FINDER PART - MESSAGES */
	private static final String NETFINDER_TITLE = FlowMasterNodeManager.getString("flowmaster.netfinder.title");
	private static final String NETFINDER_FAILED = FlowMasterNodeManager.getString("flowmaster.netfinder.failed");
	private static final String NETFINDER_COMPLETED = FlowMasterNodeManager.getString("flowmaster.netfinder.completed");
	private static final String NETFINDER_STARTED = FlowMasterNodeManager.getString("flowmaster.netfinder.started");
	private static final String NETFINDER_ABORTED = FlowMasterNodeManager.getString("flowmaster.netfinder.aborted");
	private static final String NETFINDER_FILE_OLD = FlowMasterNodeManager.getString("flowmaster.netfinder.file");
	private static final String NETFINDER_FILE_NEW = FlowMasterNodeManager.getString("flowmaster.netfinder.file.new");
	private static final String NETFINDER_FILE_NOT_FOUND = FlowMasterNodeManager.getString("flowmaster.netfinder.file.notfound");
	private static final String NETFINDER_FILE_FOUND = FlowMasterNodeManager.getString("flowmaster.netfinder.file.found");
	private static final String NETFINDER_FILE_CANNOT_READ = FlowMasterNodeManager.getString("flowmaster.netfinder.file.read");
	private static final String NETFINDER_XML_TAG_NOTFOUND = FlowMasterNodeManager.getString("flowmaster.netfinder.tag.logon.notfound");
	private static final String NETFINDER_ATTR_SERVERS_NOTFOUND = FlowMasterNodeManager
	    .getString("flowmaster.netfinder.attr.servers.notfound");
	private static final String NETFINDER_ATTR_DATABASE_NOTFOUND = FlowMasterNodeManager
	    .getString("flowmaster.netfinder.attr.database.notfound");
	private static final String NETFINDER_ATTR_PROJECT_NOTFOUND = FlowMasterNodeManager
	    .getString("flowmaster.netfinder.attr.project.notfound");
	private static final String NETFINDER_ATTR_USERNAME_NOTFOUND = FlowMasterNodeManager
	    .getString("flowmaster.netfinder.attr.username.notfound");
	private static final String NETFINDER_PROPERTIES_FOUND = FlowMasterNodeManager
	    .getString("flowmaster.netfinder.properties.found");
	private static final String NETFINDER_PROJECT_CONNECTED = FlowMasterNodeManager
	    .getString("flowmaster.netfinder.project.connected");
	private static final String NETFINDER_DATABASE_CONNECTED = FlowMasterNodeManager
	    .getString("flowmaster.netfinder.database.connected");
	private static final String NETFINDER_NETWORKS_FOUND = FlowMasterNodeManager
	    .getString("flowmaster.netfinder.networks.found");
	private static final String NETFINDER_LAST_ACCESS = FlowMasterNodeManager.getString("flowmaster.netfinder.last.access");

	/** NETWORK FINDER PART - XML CONTENT */
	private static final String NETFINDER_TAG_LOGON = "LogonSection";
	private static final String NETFINDER_ATTR_SERVERS = "servers";
	private static final String NETFINDER_ATTR_DATABASE = "dataBase";
	private static final String NETFINDER_ATTR_PROJECT = "projectName";
	private static final String NETFINDER_ATTR_USERNAME = "userName";
	private static final String NETFINDER_ATTR_DATABASE_TYPE = "dataBaseType";
	private static final String NETFINDER_ATTR_LICENSE_ID = "licenseId";
	private static final String NETFINDER_ATTR_AUTHENTICATION = "dbWinAuthentication";
	private static final String NETFINDER_ATTR_PORT_NO = "dbPortNo";
	private static final String NETFINDER_ATTR_DB_USERNAME = "dbUserName";
	/**
	 * Exact settings-file text that selects the Oracle provider.
	 */
	private static final String ORACLE_DB_ATTR_VALUE = "Oracle Database";
	private static final String SQLSERVER_DB_ATTR_VALUE = "SQL Server Database";

	/** FlowMaster standard output (console, log) */
	private static final String STDOUT_FILENAME = ProcIntUtils.getString("job.appl.log.out");

	/** FlowMaster standard error */
	private static final String STDERR_FILENAME = ProcIntUtils.getString("job.appl.log.err");

	/** Specifies in which position the corresponding value (temeperature, vapour and level) will be set. */
	private static final int NODE_TEMPERATURE_INDEX = 0;
	/**
	 * Index values written to the node input XML. setInputParameterNode accepts only temperature
	 * and vapour pressure, so level is introspected but not written.
	 */
	private static final int NODE_VAPOUR_PRESSURE_INDEX = 1;
	private static final int NODE_LEVEL_INDEX = 2;

	/** Introspection XML document version. */
	public static final String INTRO_VERSION = "1";
	public static final String VERSION_ATTR = "version";

	/** flag used to manage transient analysis */
	private boolean isTransient = false;

	/** FlowMaster Objects and Accessories */
	private ActiveXComponent flowmasterApplication;
	/**
	 * Chain of COM objects: application, project, network, then general data and result set.
	 * releaseObjects releases them in reverse.
	 */
	private ActiveXComponent projectObject;
	private ActiveXComponent networkObject;
	private ActiveXComponent resultObject;
	private ActiveXComponent generalDataObject;
	/**
	 * Empty when no result set is pending deletion. runAnalysis sets it and deleteAnalysisResult
	 * clears it.
	 */
	private String lastResultID = "";

	/** document introspection */
	private Document introDocument;
	private Element introElement;

	/** network to which I am connected */
	private FlowMasterNetworkProperties networkProperty;
	private FlowMasterDatabaseProperties databaseProperty;
	/**
	 * Name of the current network, written into the introspection XML and its signature.
	 */
	private String networkName;

	/** Map containing previous values of all parameters */
	private HashMap<String, Double> previousValues = new HashMap<String, Double>();

	/** OutputStream for logging */
	protected PrintWriter logOutWriter = null;
	protected PrintWriter logErrWriter = null;

	/** Process working Directory */
	private File procDir;

	/** Flag to track kill invocation and take an appropriate action */
	private boolean isKilled = false;

	/** Flag to track input variables setting in order to run the reset procedure */
	private boolean setParameterInputFlag = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int introspect() throws Exception {
		// There are two paths. The network finder lists every network in the project. Otherwise
		// the configured network is introspected and written to the introspection file. Both paths
		// close the log writers in finally.
		try {
			// primary fields
			setProcDir(getJobBean().getJobDir());

			databaseProperty = getJobBean().getDatabaseProperty();
			networkProperty = getJobBean().getNetworkProperty();

			// if network finder is required retrieve parameters from file
			if (getJobBean().isNetworkFinder()) {
				// connect to the Flowmaster database
				// - if the database properties involved are missing they will be retrieved from file
				if (databaseProperty.getDatabase().isEmpty() || databaseProperty.getProjectName().isEmpty()
				    || databaseProperty.getUserName().isEmpty() || databaseProperty.getServerName().isEmpty()) {

					// If any of the four login fields is empty, all of them are reloaded from the
					// settings file, overwriting values already set.
					updateDatabasePropertiesFromFile();
				}

				// for Name Finder the connection must be established as a precondition - hence all parameters are checked
				if (databaseProperty.getServerName() == null || databaseProperty.getServerName().isEmpty()) {
					// Checked after the reload, so a settings file lacking a field still stops
					// here with a message naming that field.
					throw new FlowMasterException(NETFINDER_ATTR_SERVERS_NOTFOUND);
				} else if (databaseProperty.getDatabase() == null || databaseProperty.getDatabase().isEmpty()) {
					throw new FlowMasterException(NETFINDER_ATTR_DATABASE_NOTFOUND);
				} else if (databaseProperty.getProjectName() == null || databaseProperty.getProjectName().isEmpty()) {
					throw new FlowMasterException(NETFINDER_ATTR_PROJECT_NOTFOUND);
				} else if (databaseProperty.getUserName() == null || databaseProperty.getUserName().isEmpty()) {
					throw new FlowMasterException(NETFINDER_ATTR_USERNAME_NOTFOUND);
				}

				// set database parameters
				setDatabaseProperties(databaseProperty);
				System.out.println(NETFINDER_DATABASE_CONNECTED);

				// login to the db
				logonFlowMasterDB();
				System.out.println(NETFINDER_PROJECT_CONNECTED + " " + databaseProperty.getProjectName());

				// retrieve all available network names
				ArrayList<FlowMasterNetworkProperties> networkPropertiesList = new ArrayList<FlowMasterNetworkProperties>();
				// Each network becomes current in turn. updateNetworkProperties replaces
				// networkProperty, so the list receives each network's own properties and the job
				// bean ends up with those of the last one.
				for (String networkName : getAvailableNetworkNames()) {
					System.out.println(NETFINDER_NETWORKS_FOUND + " " + networkName);

					// connect to the current network
					connectToNetwork(networkName);
					updateNetworkProperties();
					networkPropertiesList.add(getNetworkProperties());
				}
				// No analysis runs in this path, so the deleteAnalysisResult call below finds no
				// result ID and returns false.
				System.out.println(NETFINDER_COMPLETED);

				// update network list property for network finder application
				getJobBean().setNetworkList(networkPropertiesList);

				// remove the last analysis result
				deleteAnalysisResult();

				// update network property
				getJobBean().setNetworkProperty(networkProperty);

				releaseObjects();

			} else {
				// FlowMaster can run only on Windows
				checkSystem();

				// set database parameters
				setDatabaseProperties(databaseProperty);

				// set network parameters
				setNetworkProperties(networkProperty);

				// login to the db
				logonFlowMasterDB();

				// connect to the current network
				connectToNetwork(networkProperty.getNetwork());
				// Replaces networkProperty with the values read from the network, printing a
				// warning when they differ from the configured ones.
				updateNetworkProperties();
				// Runs an analysis. Its result set is removed once the file is written.
				createXMLIntro();
				saveToFile(getJobBean().getIntrospectionFile());

				// remove the last analysis result
				deleteAnalysisResult();

				// update network property
				getJobBean().setNetworkProperty(networkProperty);

				// release the COM objects
				releaseObjects();
			}
		} finally {
			// Closes only the log writers. COM objects are released inside each branch.
			dispose();
		}
		return 0;
	}

	/**
	 * Updates database property parameters by reading them from the FlowMaster settings file in the APPDATA folder. The file
	 * NETFINDER_FILE_NEW is used if it exists, NETFINDER_FILE_OLD otherwise.
	 * 
	 * @throws Exception
	 */
	private void updateDatabasePropertiesFromFile() throws Exception {

		// check if the file exists
		File databaseConfig = new File(System.getenv("APPDATA") + NETFINDER_FILE_NEW);
		// The newer settings file name is preferred, and the older one is tried only when the
		// newer one is absent. If neither exists, the method throws.
		if (!databaseConfig.exists()) {
			// try the old file name
			databaseConfig = new File(System.getenv("APPDATA") + NETFINDER_FILE_OLD);
			if (!databaseConfig.exists()) {
				throw new FlowMasterException(NETFINDER_FILE_NOT_FOUND);
			}
		}

		System.out.println(NETFINDER_FILE_FOUND);

		// parse a new XML
		XMLElement xmlConfig = new XMLElement();
		// Read as UTF-8. Any parse error is reported as an unreadable file.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(databaseConfig), "UTF-8"));
		try {
			xmlConfig.parseFromReader(reader);
		} catch (Exception e) {
			throw new FlowMasterException(NETFINDER_FILE_CANNOT_READ);
		} finally {
			reader.close();
		}

		// update database properties from the LogonSection tag
		System.out.println(NETFINDER_LAST_ACCESS);
		XMLElement logon = xmlConfig.getChildByTagName(NETFINDER_TAG_LOGON);
		if (logon == null) {
			throw new FlowMasterException(NETFINDER_XML_TAG_NOTFOUND);
		}

		// properties common to Oracle and SQL Server
		databaseProperty.setDbProviderType(getProviderTypeFromString(logon.getStringAttribute(NETFINDER_ATTR_DATABASE_TYPE,
		    "SqlDatabase")));

		// set Oracle authentication parameters
		if (databaseProperty.getDbProviderType().equals("Oracle")) {
			// Oracle-only defaults when attributes are absent: port 1521, database user "dbo" and
			// license ID 1. The database password is always set to the fixed default.
			databaseProperty.setPortNumber(logon.getIntAttribute(NETFINDER_ATTR_PORT_NO, FlowMasterDatabaseProperties.DEFAULT_PORT_NUMBER));
			databaseProperty.setDbUserName(logon.getStringAttribute(NETFINDER_ATTR_DB_USERNAME, "dbo"));
			databaseProperty.setLicenseID(logon.getIntAttribute(NETFINDER_ATTR_LICENSE_ID, 1));
			databaseProperty.setPortNumber(logon.getIntAttribute(NETFINDER_ATTR_PORT_NO, FlowMasterDatabaseProperties.DEFAULT_PORT_NUMBER));
			// password for the oracle db is fixed by default
			databaseProperty.setDbPassword(FlowMasterDatabaseProperties.DEFAULT_DB_PASSWORD);
		}

		// set common authentication parameters
		databaseProperty.setWinAuthentication(logon.getIntAttribute(NETFINDER_ATTR_AUTHENTICATION, 1) == 1);

		// get the first server name from the list
		databaseProperty.setServerName(getLastServerNameFromList(logon.getStringAttribute(NETFINDER_ATTR_SERVERS,
		    "")));

		// set database, project name and user name
		databaseProperty.setDatabase(logon.getStringAttribute(NETFINDER_ATTR_DATABASE, "Flowmaster"));
		// Database and project default to "Flowmaster". An absent user name becomes an empty
		// string, which the check in introspect rejects. A dbWinAuthentication value of 1, or no
		// value, turns Windows authentication on.
		databaseProperty.setProjectName(logon.getStringAttribute(NETFINDER_ATTR_PROJECT, "Flowmaster"));
		databaseProperty.setUserName(logon.getStringAttribute(NETFINDER_ATTR_USERNAME, ""));
	}

	/**
	 * Parse the db type from string representation
	 * 
	 * @param stringAttribute
	 *            the string representation of db type
	 * @return returns "Oracle" if argument is {@link #ORACLE_DB_ATTR_VALUE}, "SqlDatabase" otherwise
	 */
	private String getProviderTypeFromString(String stringAttribute) {
		// Only the exact ORACLE_DB_ATTR_VALUE text selects Oracle. Any other text, including a
		// different case, maps to "SqlDatabase".
		if (stringAttribute.equals(ORACLE_DB_ATTR_VALUE)) {
			return "Oracle";
		} else {
			return "SqlDatabase";
		}
	}

	/**
	 * Parses the comma separated string and returns the leftmost
	 * 
	 * @param stringAttribute
	 * @return
	 */
	private String getLastServerNameFromList(String stringAttribute) {
		// Returns the first comma-separated entry, untrimmed, so "srvA,srvB" gives "srvA". A
		// string of only commas splits to an empty array and is returned unchanged. An empty
		// string gives "".
		String result[] = stringAttribute.split(",");
		if (result != null && result.length > 0) {
			return result[0];
		}
		return stringAttribute;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int start() throws Exception {
		// The steps run in a fixed order: log files, login, network, unit system, inputs,
		// analysis, outputs, input reset, optional result removal, then COM release. The log
		// writers are closed in finally whatever happens.
		try {
			// primary fields
			setProcDir(getJobBean().getJobDir());

			// init logs
			initLogs();

			// Starting Job section
			if (isKilled == false) {

				// set database parameters
				setDatabaseProperties(getJobBean().getDatabaseProperty());

				// set network parameters
				setNetworkProperties(getJobBean().getNetworkProperty());

				// login to the db
				logonFlowMasterDB();

				// connect to the current network
				connectToNetwork(getJobBean().getNetworkName());

				// set unit system and input variables
				System.out.println(FlowMasterNodeManager.MESSAGE_SET_INPUT);
				// The unit system must be applied before the inputs are written, so inputs and
				// outputs use the same unit set.
				setUnitSystem();
				setInputVariables();

				// run analysis
				System.out.println(FlowMasterNodeManager.MESSAGE_RUN_ANALYSIS);
				String resultNumber = runAnalysis();
				System.out.println(FlowMasterNodeManager.MESSAGE_RUN_ANALYSIS_COMPLETED + " " + resultNumber);

				// get output
				System.out.println(FlowMasterNodeManager.MESSAGE_GET_OUTPUT);
				// Outputs must be read before the inputs are reset and before the result set may
				// be deleted.
				getOutputVariables();
				System.out.println(FlowMasterNodeManager.MESSAGE_RUN_COMPLETED);

				// reset input variables
				resetInputVariables();

				// remove the last analysis result
				if (getJobBean().getDatabaseProperty().getRemoveResult() && !deleteAnalysisResult()) {
					// Removal happens only when the database properties ask for it. A failed
					// delete is reported, not thrown.
					System.out.println(FlowMasterNodeManager.MESSAGE_CANNOT_REMOVE_RESULT);
				}

				// Reached only when every earlier step succeeded.
				releaseObjects();
			}
		} finally {
			dispose();
		}
		return 0;
	}

	/**
	 * Resets the input ports values.
	 */
	private void resetInputVariables() throws Exception {
		// do not perform reset since no parameter has been set
		if (!setParameterInputFlag) {
			// The flag is raised by setInputVariables even when its first write fails, so this
			// also runs after a partial set.
			return;
		}

		// Walks the same input ports as setInputVariables and writes each saved value back. Ports
		// of other types only produce the log line.
		for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
			FlowMasterPort flowMasterPort = (FlowMasterPort) dataPort;

			String parameterName = flowMasterPort.getName();
			int type = flowMasterPort.getType();
			int id = flowMasterPort.getID();
			int index = flowMasterPort.getIndex();
			String searchAttributeKey = flowMasterPort.getSearchAttributeKey();
			String oldValue = "";
			try {
				if (type == NODE_TYPE) {
					oldValue = resetInputParameterNode(id, index);
				}
				if (type == COMPONENT_TYPE) {
					oldValue = resetInputParameterComponent(id, searchAttributeKey);
				}
				if (type == AMBIENT_CONDITION_TYPE) {
					oldValue = resetInputParameterAmbientCondition(searchAttributeKey);
				}

				System.out.println(RESETTING_INPUT_LABEL + " " + parameterName + " " + oldValue);
			} catch (Exception setInputException) {
				// error - print logs and stop
				System.err.println(RESET_INPUT_ERROR_LABEL + " - <" + parameterName + ">" + ",\n\t type: <" + type + ">" + ",\n\t id: "
				    + id + ",\n\t index: " + index + ",\n\t searchAttributeKey: " + searchAttributeKey + ",\n\t path: "
				    + flowMasterPort.getName());
				// Stops at the first failure, so later ports keep their run values.
				throw new Exception(SET_INPUT_ERROR_LABEL + ": " + parameterName);
			}
		}
	}

	/**
	 * Extracts output values
	 * 
	 * @throws Exception
	 */
	private void getOutputVariables() throws Exception {
		// update outputs
		for (DataPort port : getJobBean().getOutputPorts().keySet()) {
			// Each value is extracted according to the port type and checked against the port's
			// data class. Ports of other types keep their current value.
			FlowMasterPort flowMasterPort = (FlowMasterPort) port;
			try {
				if (flowMasterPort.getType() == NODE_TYPE) {
					getJobBean().getOutputPorts().put(
					    flowMasterPort,
					    getOutputParameterNode(flowMasterPort.getDataClass().toString(), flowMasterPort.getID(), flowMasterPort
					        .getIndex()));
				} else if (flowMasterPort.getType() == COMPONENT_TYPE) {
					getJobBean().getOutputPorts().put(
					    flowMasterPort,
					    getOutputParameterComponent(flowMasterPort.getDataClass().toString(), flowMasterPort.getID(), flowMasterPort
					        .getIndex(), flowMasterPort.getGroupSize()));
				} else if (flowMasterPort.getType() == ARM_TYPE) {
					getJobBean().getOutputPorts().put(
					    flowMasterPort,
					    getOutputParameterComponentArm(flowMasterPort.getDataClass().toString(), flowMasterPort.getID(), flowMasterPort
					        .getIndex(), flowMasterPort.getArmNumber()));
				} else if (flowMasterPort.getType() == TIME_TYPE) {
					getJobBean().getOutputPorts().put(flowMasterPort, getOutputParameterTime(flowMasterPort.getDataClass().toString()));
				}
				System.out.println(EXTRACTING_OUTPUT_LABEL + ": " + flowMasterPort.getName());

			} catch (Exception extractOutputException) {
				System.err.println(NO_OUTPUT_VALUE_LABEL + ": " + flowMasterPort.getName());
				// The first failure aborts extraction, leaving later ports unset.
				throw new Exception(NO_OUTPUT_VALUE_LABEL + ": " + flowMasterPort.getName());
			}
		}
	}

	/**
	 * This method is responsible for setting all the input values found in the database.
	 * 
	 * @throws Exception
	 */
	private void setInputVariables() throws Exception {
		// Only node, component and ambient condition ports are written. Other types are logged as
		// set without any change.
		for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
			FlowMasterPort flowMasterPort = (FlowMasterPort) dataPort;
			String parameterName = flowMasterPort.getName();
			int type = flowMasterPort.getType();
			int id = flowMasterPort.getID();
			int index = flowMasterPort.getIndex();
			String searchAttributeKey = flowMasterPort.getSearchAttributeKey();
			Double value = (Double) getJobBean().getInputPorts().get(dataPort);

			try {
				if (type == NODE_TYPE) {
					setInputParameterNode(id, index, value);
				}
				if (type == COMPONENT_TYPE) {
					setInputParameterComponent(id, searchAttributeKey, value);
				}
				if (type == AMBIENT_CONDITION_TYPE) {
					setInputParameterAmbientCondition(searchAttributeKey, value);
				}

				System.out.println(SETTING_INPUT_LABEL + ": " + parameterName + ", " + value);
			} catch (Exception setInputException) {
				// error - print logs and stop analysis
				System.err.println(SET_INPUT_ERROR_LABEL + " - <" + parameterName + ">" + ",\n\t type: <" + type + ">" + ",\n\t id: "
				    + id + ",\n\t index: " + index + ",\n\t searchAttributeKey: " + searchAttributeKey + ",\n\t path: "
				    + flowMasterPort.getName());
				throw new Exception(SET_INPUT_ERROR_LABEL + ": " + parameterName);
			} finally {
				// Raised in finally, so even a failed first write makes resetInputVariables try to
				// restore.
				setParameterInputFlag = true;
			}
		}
	}

	/**
	 * Initializes the standard log objects.
	 */
	private void initLogs() {
		try {
			// STDOUT
			File logOut = new File(procDir, STDOUT_FILENAME);
			// Autoflush is on. A failure to create either file is only reported, and any writer
			// not created stays null.
			logOutWriter = new PrintWriter(new FileOutputStream(logOut), true);

			// STDERR
			File logErr = new File(procDir, STDERR_FILENAME);
			logErrWriter = new PrintWriter(new FileOutputStream(logErr), true);

		} catch (IOException e) {
			System.err.println(NO_LOG_FILES_LABEL + ": " + procDir + " - " + e.getMessage());
		}
	}

	/**
	 * This method is responsible for connecting to a FlowMaster network. the new network will be considered the current one.
	 * 
	 * @param networkName
	 * @throws Exception
	 */
	public void connectToNetwork(String networkName) throws Exception {
		// update the name
		this.networkName = networkName;
		// check if the project is connected
		if (projectObject != null && projectObject.m_pDispatch != DISPATCH_NOT_ATTACHED) {
			// find the network
			networkObject = projectObject.invokeGetComponent("Network", new Variant[] { new Variant(networkName) });
			// check if is available
			if (networkObject.m_pDispatch == DISPATCH_NOT_ATTACHED) {
				// A zero dispatch pointer means the project returned no network of that name.
				// networkName has already been updated at this point.
				throw new Exception(FlowMasterNodeManager.ERROR_NETWORK_NOT_FOUND + networkName);
			}
			// The new network's general data replaces the previous one. Ambient conditions and
			// simulation options are read through it.
			generalDataObject = networkObject.invokeGetComponent("GeneralData");
			// log message
			System.out.println(FlowMasterNodeManager.MESSAGE_NETWORK_CONNECT + " " + networkName);
		} else {
			// Reached when logonFlowMasterDB has not produced a project object.
			throw new Exception(FlowMasterNodeManager.ERROR_PROJECT_NOT_FOUND + databaseProperty.getProjectName());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void kill() throws Exception {
		// log the kill
		isKilled = true;

		// inform about what is happening
		System.err.println(PROCESS_KILLED_LABEL);
		// start reads isKilled only once, before logging in. This method restores the inputs and
		// releases the COM objects itself.
		System.out.println(PROCESS_KILLED_LABEL);

		// try to reset the previous state
		try {
			System.out.println(RESET_TO_PREVIOUS_STATUS);
			resetInputVariables();

			// remove the last analysis result
			if (getJobBean().getDatabaseProperty().getRemoveResult() && !deleteAnalysisResult()) {
				System.out.println(FlowMasterNodeManager.MESSAGE_CANNOT_REMOVE_RESULT);
			}

			// release the COM objects
			releaseObjects();
		} catch (Exception e) {
			// A failure while restoring is reported only as a message. kill does not throw it.
			System.out.println(ERROR_RESET_TO_PREVIOUS_STATUS);
			e.getMessage();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() throws Exception {
		// Closes only the log writers. COM objects are released by releaseObjects.
		IOUtils.safeClose(logOutWriter);
		IOUtils.safeClose(logErrWriter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAlive() {
		// Does not have sense for FlowMaster. Always true.
		return true;
	}

	/**
	 * This method extracts all the available components from the Input Introspection
	 * 
	 * @return
	 */
	private Element createComponentInputTree() {
		// retrieve the collection
		Variant componentCollection = networkObject.invoke("ComponentIDs");
		// The enumeration yields component IDs as strings. Each one is written unchanged into the
		// "id" attribute of its parameters.
		EnumVariant enumVariant = new EnumVariant(componentCollection.toDispatch());
		ActiveXComponent componentObject = null;

		HashMap<String, Element> familyNameMap = new HashMap<String, Element>();

		// for each component do the call
		while (enumVariant.hasMoreElements()) {
			// get the ID
			String componentID = enumVariant.nextElement().getString();
			// get the component object
			componentObject = networkObject.invokeGetComponent("Component", new Variant[] { new Variant(componentID) });
			// use the application unit set
			componentObject.setProperty("UseAppUnitSet", new Variant(1));
			// create the element with attributes
			String familyName = componentObject.getProperty("GetNameFamily").getString().toLowerCase().replace(' ', '_');
			Element componentTree = introDocument.createElement("ELEMENT");
			XMLUtils.setStringAttribute(componentTree, "name", COMPONENT_LABEL + " " + componentID + getComponentName(componentObject));
			XMLUtils.setStringAttribute(componentTree, "icon", COMPONENT_KEY);
			XMLUtils.setStringAttribute(componentTree, "id", componentID);
			Element familyTree;
			if (familyNameMap.containsKey(familyName)) {
				familyTree = familyNameMap.get(familyName);
				familyTree.appendChild(componentTree);
			} else {
				Element newFamilyElement = introDocument.createElement("ELEMENT");
				XMLUtils.setStringAttribute(newFamilyElement, "icon", familyName);
				XMLUtils.setStringAttribute(newFamilyElement, "name", familyName);
				newFamilyElement.appendChild(componentTree);
				familyNameMap.put(familyName, newFamilyElement);
			}
			// read all the attributes
			for (int i = 1; i <= componentObject.getProperty("GetNoMainAttribs").getInt(); i++) {
				// only the attributes that can be edited must be considered for the input
				if (componentObject.invoke("SetLineMainAttrib", i).getBoolean() && isValidInputAttribute(componentObject)) {
					String description = componentObject.getProperty("GetCLDescrip").getString();
					// A sub-form line stands for a group. Its attributes become PARAMETER children
					// of a group ELEMENT, and the group is kept only when at least one child
					// passed the check.
					if (componentObject.getProperty("IsCLSubFormName").getBoolean()) {
						// a group of attributes: parse its sub form lines
						Element attributeTree = introDocument.createElement("ELEMENT");
						XMLUtils.setStringAttribute(attributeTree, "name", componentObject.getProperty("GetCLDescrip").getString());
						XMLUtils.setStringAttribute(attributeTree, "icon", GROUP_OF_ATTRIBUTES_KEY);
						for (int j = 1; j <= componentObject.invoke("GetNoSubFormAttribs", description).getInt(); j++) {
							Element subComponentTree = introDocument.createElement("PARAMETER");
							// Selects line j of the sub-form named by the description, and the
							// reads below refer to it. The PARAMETER is created before the check
							// and dropped if the line is excluded.
							componentObject.invoke("SetLineSubForm", description, j);
							if (isValidInputAttribute(componentObject)) {
								XMLUtils.setStringAttribute(subComponentTree, "name", componentObject.getProperty("GetCLDescrip")
								    .getString());
								XMLUtils.setStringAttribute(subComponentTree, KEY_FOR_LINE_SEARCH_ATTR, componentObject.getProperty(
								    "GetCLKey").getString());
								XMLUtils.setStringAttribute(subComponentTree, "icon", ATTRIBUTE_KEY);
								XMLUtils.setStringAttribute(subComponentTree, TYPE_ATTR, Integer.toString(COMPONENT_TYPE));
								XMLUtils.setStringAttribute(subComponentTree, "datatype", "scalar");
								XMLUtils.setStringAttribute(subComponentTree, VALUE_ATTR, componentObject.getProperty("GetCLValue")
								    .toString());
								XMLUtils.setStringAttribute(subComponentTree, UNIT_ATTR, componentObject.getProperty("GetCLUnitName")
								    .toString());
								XMLUtils.setStringAttribute(subComponentTree, "id", componentID);
								attributeTree.appendChild(subComponentTree);
							}
						}
						if (attributeTree.hasChildNodes()) {
							componentTree.appendChild(attributeTree);
						}

					} else {
						Element attributeTree = introDocument.createElement("PARAMETER");
						XMLUtils.setStringAttribute(attributeTree, "name", componentObject.getProperty("GetCLDescrip").getString());
						XMLUtils.setStringAttribute(attributeTree, KEY_FOR_LINE_SEARCH_ATTR, componentObject.getProperty("GetCLKey").getString());
						XMLUtils.setStringAttribute(attributeTree, "icon", ATTRIBUTE_KEY);
						XMLUtils.setStringAttribute(attributeTree, TYPE_ATTR, Integer.toString(COMPONENT_TYPE));
						XMLUtils.setStringAttribute(attributeTree, "datatype", "scalar");
						XMLUtils.setStringAttribute(attributeTree, VALUE_ATTR, componentObject.getProperty("GetCLValue").toString());
						XMLUtils.setStringAttribute(attributeTree, UNIT_ATTR, componentObject.getProperty("GetCLUnitName").toString());
						XMLUtils.setStringAttribute(attributeTree, "id", componentID);
						componentTree.appendChild(attributeTree);
					}
				}
			}
		}
		Element componentFolder = introDocument.createElement("ELEMENT");
		XMLUtils.setStringAttribute(componentFolder, "icon", COMPONENT_FOLDER_KEY);
		XMLUtils.setStringAttribute(componentFolder, "name", COMPONENT_FOLDER_KEY);
		// Family folders are appended in HashMap order, which is unspecified. The order of
		// families in the XML can therefore differ between runs.
		for (String key : familyNameMap.keySet()) {
			componentFolder.appendChild(familyNameMap.get(key));
		}
		return componentFolder;
	}

	/**
	 * This method creates the output tree related to all the components inside FlowMaster network.
	 * 
	 * @return
	 */
	private Element createComponentOutputTree() {
		/** family name map */
		HashMap<String, Element> familyNameMap = new HashMap<String, Element>();

		/** creating component folder to return */
		Element componentFolder = introDocument.createElement("ELEMENT");
		XMLUtils.setStringAttribute(componentFolder, "icon", COMPONENT_FOLDER_KEY);
		XMLUtils.setStringAttribute(componentFolder, "name", COMPONENT_FOLDER_KEY);

		// retrieving Arm attributes
		SafeArray sa = new SafeArray(Variant.VariantInt, 100);
		resultObject.invoke("GetComponentArmAttributeArray", new Variant[] { new Variant(sa, true) });
		int[] attributeArmIDs = sa.toIntArray();
		ArrayList<String> attributeArmNamesUnique = new ArrayList<String>();
		ArrayList<Integer> attributeArmIDsUnique = new ArrayList<Integer>();

		// fill arm attributes lists
		for (int i = 0; i < attributeArmIDs.length; i++) {
			// attributes with non-positive IDs are skipped
			if (attributeArmIDs[i] > 0) {
				// add only unique values
				boolean found = false;
				// Only earlier entries are compared, so the first occurrence of an ID is the one
				// kept.
				for (int j = 0; j < i; j++) {
					if (attributeArmIDs[j] == attributeArmIDs[i]) {
						found = true;
						break;
					}
				}
				if (!found) {
					// unique value
					attributeArmNamesUnique
					    .add(resultObject.invoke("AttributeName", new Variant[] { new Variant(attributeArmIDs[i]) }).getString());
					attributeArmIDsUnique.add(Integer.valueOf(attributeArmIDs[i]));
				}
			} else {
				System.err.println("Excluded arm attribute: ARM " + i);
			}
		}

		// for each component add an element, considering the direct children (aka attributes)
		// and then treat arms and similar nodes
		for (int componentIndex = 1; componentIndex <= resultObject.invoke("NumberOfComponents").getInt(); componentIndex++) {
			Variant componentID = resultObject.invoke("ComponentID", new Variant[] { new Variant(componentIndex) });

			// the result object associated with a component
			Element componentElement = introDocument.createElement("ELEMENT");
			ActiveXComponent componentObject = networkObject.invokeGetComponent("Component", new Variant[] { componentID });
			XMLUtils.setStringAttribute(componentElement, "name", COMPONENT_LABEL + " " + componentID.getInt()
			    + getComponentName(componentObject));
			XMLUtils.setStringAttribute(componentElement, "icon", COMPONENT_KEY);

			// family name attribute
			String familyName = componentObject.getProperty("GetNameFamily").getString().toLowerCase().replace(' ', '_');
			Element familyTree;
			if (familyNameMap.containsKey(familyName)) {
				familyTree = familyNameMap.get(familyName);
				familyTree.appendChild(componentElement);
			} else {
				Element newFamilyElement = introDocument.createElement("ELEMENT");
				XMLUtils.setStringAttribute(newFamilyElement, "icon", familyName);
				XMLUtils.setStringAttribute(newFamilyElement, "name", familyName);
				newFamilyElement.appendChild(componentElement);
				familyNameMap.put(familyName, newFamilyElement);
			}

			// retrieving Component attributes
			Element attributeFolderElement = introDocument.createElement("ELEMENT");
			XMLUtils.setStringAttribute(attributeFolderElement, "icon", ATTRIBUTE_FOLDER_KEY);
			XMLUtils.setStringAttribute(attributeFolderElement, "name", ATTRIBUTE_FOLDER_KEY);

			sa = new SafeArray(Variant.VariantInt, 100);
			resultObject.invoke("GetComponentAttributeArray", new Variant[] { new Variant(componentIndex), new Variant(sa, true) });
			int[] attributeIDs = sa.toIntArray();
			for (int attributeIndex = 0; attributeIndex < attributeIDs.length; attributeIndex++) {
				// introspecting only valid attributes
				if (attributeIDs[attributeIndex] > 0) {
					// extract the value
					Variant attributeValuesNumber =
					    resultObject.invoke("ComponentNumberOfAttribValues", new Variant[] { new Variant(componentIndex),
					        new Variant(attributeIDs[attributeIndex]) });

					// data type order : vector, scalar, matrix
					String dataDimensionAttr = "";

					// The datatype follows the value count and the analysis type. A steady run
					// gives scalar for one value and vector for several. A transient run adds the
					// time axis, giving vector for one value and matrix for several.
					if (isTransient) {
						// there are more than 1 value
						if (attributeValuesNumber.getInt() != 1) {
							dataDimensionAttr = "matrix";
						} else {
							dataDimensionAttr = "vector";
						}
					} else {
						// there is only 1 value
						if (attributeValuesNumber.getInt() != 1) {
							dataDimensionAttr = "vector";
						} else {
							dataDimensionAttr = "scalar";
						}
					}

					// create the introspection
					Element attributeElement = introDocument.createElement("PARAMETER");
					XMLUtils.setStringAttribute(attributeElement, "name", resultObject.invoke("AttributeName",
					    new Variant[] { new Variant(attributeIDs[attributeIndex]) }).getString());
					XMLUtils.setStringAttribute(attributeElement, TYPE_ATTR, Integer.toString(COMPONENT_TYPE));
					XMLUtils.setStringAttribute(attributeElement, "icon", ATTRIBUTE_KEY);
					// group_size carries the value count, so getOutputParameterComponent knows
					// whether to read one value or a group.
					XMLUtils.setStringAttribute(attributeElement, GROUP_SIZE_ATTR, Integer.toString(attributeValuesNumber.getInt()));
					XMLUtils.setStringAttribute(attributeElement, "id", Integer.toString(componentID.getInt()));
					XMLUtils.setStringAttribute(attributeElement, INDEX_ATTR, Integer.toString(attributeIDs[attributeIndex]));
					XMLUtils.setStringAttribute(attributeElement, "datatype", dataDimensionAttr);
					attributeFolderElement.appendChild(attributeElement);
				} else {
					// only for tracing
					System.err.println("Excluded component attribute: C" + componentID.getInt() + " : " + attributeIndex);
				}
			}
			if (attributeFolderElement.hasChildNodes()) {
				componentElement.appendChild(attributeFolderElement);
			}

			Variant numberOfArms = resultObject.invoke("ComponentNumberOfArms", new Variant[] { new Variant(componentIndex) });
			if (numberOfArms.getInt() != 0) {
				Element armsFolder = introDocument.createElement("ELEMENT");
				XMLUtils.setStringAttribute(armsFolder, "icon", ARM_FOLDER_KEY);
				XMLUtils.setStringAttribute(armsFolder, "name", ARM_FOLDER_KEY);

				// Arms are numbered from 1. Every arm of every component gets the same unique arm
				// attribute list collected above.
				for (int armIndex = 1; armIndex <= numberOfArms.getInt(); armIndex++) {
					// extracting attached node value
					int nodeID =
					    resultObject.invoke("ComponentAttachedNode",
					        new Variant[] { new Variant(componentIndex), new Variant(armIndex) }).getInt();

					// creating arm element with shared attributes referring to the attached node
					Element armElement = introDocument.createElement("ELEMENT");
					XMLUtils.setStringAttribute(armElement, "name", ARM_LABEL + " " + armIndex + " "
					    + ATTACHED_TO_NODE_LABEL + " " + nodeID);
					XMLUtils.setStringAttribute(armElement, "icon", ARM_KEY);

					for (int armAttributeIndex = 0; armAttributeIndex < attributeArmIDsUnique.size(); armAttributeIndex++) {
						Element attributeArmElement = introDocument.createElement("PARAMETER");

						XMLUtils.setStringAttribute(attributeArmElement, "name", attributeArmNamesUnique.get(armAttributeIndex));
						XMLUtils.setStringAttribute(attributeArmElement, TYPE_ATTR, Integer.toString(ARM_TYPE));
						XMLUtils.setStringAttribute(attributeArmElement, ARM_NUMBER_ATTR, Integer.toString(armIndex));
						XMLUtils.setStringAttribute(attributeArmElement, "id", Integer.toString(componentID.getInt()));
						XMLUtils.setStringAttribute(attributeArmElement, INDEX_ATTR, attributeArmIDsUnique.get(armAttributeIndex)
						    .toString());
						XMLUtils.setStringAttribute(attributeArmElement, "icon", ATTRIBUTE_KEY);
						// An arm attribute holds one value per arm. It is therefore a scalar in a
						// steady run and a vector over time in a transient run.
						XMLUtils.setStringAttribute(attributeArmElement, "datatype", isTransient ? "vector" : "scalar");
						armElement.appendChild(attributeArmElement);
					}
					armsFolder.appendChild(armElement);
				}
				if (armsFolder.hasChildNodes()) {
					componentElement.appendChild(armsFolder);
				}
			}

			// creating final version
			for (String key : familyNameMap.keySet()) {
				componentFolder.appendChild(familyNameMap.get(key));
			}
		}
		return componentFolder;
	}

	/**
	 * This method extracts all the available nodes from the Input Introspection
	 * 
	 * @return
	 */
	private Element createNodeInputTree() {
		// folder containing all the nodes
		Element nodeFolder = introDocument.createElement("ELEMENT");
		XMLUtils.setStringAttribute(nodeFolder, "icon", NODE_FOLDER_KEY);
		XMLUtils.setStringAttribute(nodeFolder, "name", NODE_FOLDER_KEY);

		// retrieve the collection
		Variant nodesCollection = networkObject.invoke("NodeIDs");
		EnumVariant enumVariant = new EnumVariant(nodesCollection.toDispatch());
		ActiveXComponent nodeObject = null;

		// for each node do the call
		while (enumVariant.hasMoreElements()) {
			// get the ID
			String nodeID = enumVariant.nextElement().getString();

			// get the node object
			nodeObject = networkObject.invokeGetComponent("Node", new Variant[] { new Variant(nodeID) });
			// use the application unit set
			nodeObject.setProperty("UseAppUnitSet", new Variant(1));

			// create the element with attributes
			// 1) temperature
			Element temperatureElement = introDocument.createElement("PARAMETER");
			XMLUtils.setStringAttribute(temperatureElement, "name", NODE_TEMPERATURE_LABEL);
			XMLUtils.setStringAttribute(temperatureElement, "icon", ATTRIBUTE_KEY);
			XMLUtils.setStringAttribute(temperatureElement, INDEX_ATTR, Integer.toString(NODE_TEMPERATURE_INDEX));
			XMLUtils.setStringAttribute(temperatureElement, "datatype", "scalar");
			XMLUtils.setStringAttribute(temperatureElement, TYPE_ATTR, Integer.toString(NODE_TYPE));
			XMLUtils.setStringAttribute(temperatureElement, VALUE_ATTR, Double.toString(nodeObject.invoke("Temperature").getDouble()));
			XMLUtils.setStringAttribute(temperatureElement, UNIT_ATTR, nodeObject.invoke("GetTempUnitName").getString());
			XMLUtils.setStringAttribute(temperatureElement, "id", nodeID);
			// 2) vapour pressure
			Element vapourPressureElement = introDocument.createElement("PARAMETER");
			XMLUtils.setStringAttribute(vapourPressureElement, "name", VAPOUR_PRESSURE_LABEL);
			XMLUtils.setStringAttribute(vapourPressureElement, "icon", ATTRIBUTE_KEY);
			XMLUtils.setStringAttribute(vapourPressureElement, INDEX_ATTR, Integer.toString(NODE_VAPOUR_PRESSURE_INDEX));
			XMLUtils.setStringAttribute(vapourPressureElement, "datatype", "scalar");
			XMLUtils.setStringAttribute(vapourPressureElement, TYPE_ATTR, Integer.toString(NODE_TYPE));
			XMLUtils.setStringAttribute(vapourPressureElement, VALUE_ATTR, Double.toString(nodeObject.invoke("VapourPressure")
			    .getDouble()));
			XMLUtils.setStringAttribute(vapourPressureElement, UNIT_ATTR, nodeObject.invoke("GetVapPrsUnitName").getString());
			XMLUtils.setStringAttribute(vapourPressureElement, "id", nodeID);
			// 3) level
			Element levelElement = introDocument.createElement("PARAMETER");
			XMLUtils.setStringAttribute(levelElement, "name", LEVEL_LABEL);
			XMLUtils.setStringAttribute(levelElement, "icon", ATTRIBUTE_KEY);
			XMLUtils.setStringAttribute(levelElement, INDEX_ATTR, Integer.toString(NODE_LEVEL_INDEX));
			XMLUtils.setStringAttribute(levelElement, "datatype", "scalar");
			XMLUtils.setStringAttribute(levelElement, TYPE_ATTR, Integer.toString(NODE_TYPE));
			XMLUtils.setStringAttribute(levelElement, VALUE_ATTR, Double.toString(nodeObject.invoke("Level").getDouble()));
			XMLUtils.setStringAttribute(levelElement, UNIT_ATTR, nodeObject.invoke("GetLevelUnitName").getString());
			XMLUtils.setStringAttribute(levelElement, "id", nodeID);

			Element nodeElement = introDocument.createElement("ELEMENT");
			XMLUtils.setStringAttribute(nodeElement, "name", NODE_LABEL + " " + nodeID);
			XMLUtils.setStringAttribute(nodeElement, "icon", NODE_KEY);
			nodeElement.appendChild(temperatureElement);
			nodeElement.appendChild(vapourPressureElement);
			nodeElement.appendChild(levelElement);

			nodeFolder.appendChild(nodeElement);
		}
		return nodeFolder;
	}

	/**
	 * This method creates the output tree related to all the nodes inside FlowMaster network.
	 * 
	 * @return
	 */
	private Element createNodeOutputTree() {

		Element nodeFolder = introDocument.createElement("ELEMENT");
		XMLUtils.setStringAttribute(nodeFolder, "icon", NODE_FOLDER_KEY);
		XMLUtils.setStringAttribute(nodeFolder, "name", NODE_FOLDER_KEY);

		// retrieving Node attributes
		SafeArray sa = new SafeArray(Variant.VariantInt, 100);
		resultObject.invoke("GetNodeAttributeArray", new Variant[] { new Variant(sa, true) });
		int[] attributeIntArray = sa.toIntArray();
		String[] attributeNodeNames = new String[attributeIntArray.length];
		for (int i = 0; i < attributeIntArray.length; i++) {
			// attributes with non-positive IDs are skipped
			if (attributeIntArray[i] <= 0) {
				continue;
			}
			attributeNodeNames[i] = resultObject.invoke("AttributeName", new Variant[] { new Variant(attributeIntArray[i]) })
			    .getString();
		}

		// for each node create an element with the children related to the attributes
		for (int j = 1; j <= resultObject.invoke("NumberOfNodes").getInt(); j++) {
			Variant nodeID = resultObject.invoke("NodeID", new Variant[] { new Variant(j) });

			Element nodeElement = introDocument.createElement("ELEMENT");
			XMLUtils.setStringAttribute(nodeElement, "name", NODE_LABEL + " " + nodeID.getInt());
			XMLUtils.setStringAttribute(nodeElement, "icon", NODE_KEY);

			for (int attributeIndex = 0; attributeIndex < attributeNodeNames.length; attributeIndex++) {
				// attributes with non-positive IDs are skipped
				if (attributeIntArray[attributeIndex] <= 0) {
					continue;
				}

				Element attributeElement = introDocument.createElement("PARAMETER");
				XMLUtils.setStringAttribute(attributeElement, "name", attributeNodeNames[attributeIndex]);
				XMLUtils.setStringAttribute(attributeElement, "icon", ATTRIBUTE_KEY);
				XMLUtils.setStringAttribute(attributeElement, "id", Integer.toString(nodeID.getInt()));
				XMLUtils.setStringAttribute(attributeElement, INDEX_ATTR, Integer.toString(attributeIntArray[attributeIndex]));
				XMLUtils.setStringAttribute(attributeElement, TYPE_ATTR, Integer.toString(NODE_TYPE));
				// A vector over time in a transient run, one scalar otherwise.
				XMLUtils.setStringAttribute(attributeElement, "datatype", isTransient ? "vector" : "scalar");
				nodeElement.appendChild(attributeElement);
			}
			nodeFolder.appendChild(nodeElement);
		}
		return nodeFolder;
	}

	/**
	 * This method creates the time output tree, which is composed by the list of steps that come out from the simulation.
	 * 
	 * @return
	 */
	private Element createTimeOutputTree() {
		// Added only for transient runs. The single clock parameter is a vector with one entry per
		// stored instant, read by getOutputParameterTime.
		Element timeFolder = introDocument.createElement("ELEMENT");
		XMLUtils.setStringAttribute(timeFolder, "icon", TIME_FOLDER_KEY);
		XMLUtils.setStringAttribute(timeFolder, "name", TIME_FOLDER_KEY);

		Element timeParameter = introDocument.createElement("PARAMETER");
		XMLUtils.setStringAttribute(timeParameter, "name", TIME_PARAMETER_LABEL);
		XMLUtils.setStringAttribute(timeParameter, "icon", TIME_PARAMETER_KEY);
		XMLUtils.setStringAttribute(timeParameter, TYPE_ATTR, Integer.toString(TIME_TYPE));
		XMLUtils.setStringAttribute(timeParameter, "datatype", "vector");
		timeFolder.appendChild(timeParameter);
		return timeFolder;
	}

	/**
	 * This method is responsible for the creation of the introspection
	 * 
	 * @throws Exception
	 */
	public void createXMLIntro() throws Exception {
		// create a new document
		DocumentBuilder documentBuilder = null;
		documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		introDocument = documentBuilder.newDocument();

		// create input section
		Element inputElement = introDocument.createElement("INPUT_INTRO");
		XMLUtils.setStringAttribute(inputElement, "name", networkName);
		XMLUtils.setStringAttribute(inputElement, "icon", FLOWMASTER_KEY);

		// create intro section
		inputElement.appendChild(createComponentInputTree());
		inputElement.appendChild(createNodeInputTree());
		inputElement.appendChild(createAmbientConditionTree());

		// launch the analysis to extract only the output data
		runAnalysis();

		// create output section
		Element outputElement = introDocument.createElement("OUTPUT_INTRO");
		XMLUtils.setStringAttribute(outputElement, "icon", FLOWMASTER_KEY);
		XMLUtils.setStringAttribute(outputElement, "name", networkName);
		if (isTransient) {
			outputElement.appendChild(createTimeOutputTree());
		}
		outputElement.appendChild(createComponentOutputTree());
		outputElement.appendChild(createNodeOutputTree());

		// create global section
		introElement = introDocument.createElement("INTROSPECTION");
		XMLUtils.setStringAttribute(introElement, VERSION_ATTR, INTRO_VERSION);
		XMLUtils.setStringAttribute(introElement, "icon", FLOWMASTER_KEY);
		// The signature is derived from the database properties and the network name. It must
		// therefore follow setDatabaseProperties and connectToNetwork.
		XMLUtils.setStringAttribute(introElement, "signature", FlowMasterIntrospector.computeSignature(databaseProperty,
		    networkName));
		introElement.appendChild(inputElement);
		introElement.appendChild(outputElement);
	}

	/**
	 * This method extracts all the available ambient conditions from the database in my particular network and returns the Element
	 * related to the attributes
	 * 
	 * @return an Element containing the attributes related to the ambient conditions
	 * @throws Exception
	 *             if something is wrong during the parsing of the Ambient Conditions Field
	 */
	private Element createAmbientConditionTree() throws Exception {
		// Stays null when the Ambient Conditions line is readable but is not a sub-form.
		Element attributeTree = null;

		// search for the ambient conditions field and extract its value
		if (generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant("Ambient Conditions") })
		    .getBoolean()) {
			if (generalDataObject.getProperty("IsReadAccess").getBoolean()) {
				if (generalDataObject.getProperty("IsCLSubFormName").getBoolean()) {
					attributeTree = introDocument.createElement("ELEMENT");
					String description = generalDataObject.getProperty("GetCLDescrip").getString();
					XMLUtils.setStringAttribute(attributeTree, "name", description);
					XMLUtils.setStringAttribute(attributeTree, "icon", ATTRIBUTE_FOLDER_KEY);
					for (int j = 1; j <= generalDataObject.invoke("GetNoSubFormAttribs", description).getInt(); j++) {
						Element subComponentTree = introDocument.createElement("PARAMETER");
						generalDataObject.invoke("SetLineSubForm", description, j);
						// 2D and 3D tables, nested sub-forms and option forms are skipped. Only
						// plain lines become ambient inputs.
						if (generalDataObject.getProperty("IsCL2DAttrib").getBoolean()
						    || generalDataObject.getProperty("IsCL3DAttrib").getBoolean()
						    || generalDataObject.getProperty("IsCLSubFormName").getBoolean()
						    || generalDataObject.getProperty("IsCLOptionFormName").getBoolean()) {
							continue;
						}
						if (isValidInputAttribute(generalDataObject)) {
							XMLUtils.setStringAttribute(subComponentTree, "name", generalDataObject.getProperty("GetCLDescrip")
							    .getString());
							XMLUtils.setStringAttribute(subComponentTree, KEY_FOR_LINE_SEARCH_ATTR, generalDataObject.getProperty(
							    "GetCLKey").getString());
							XMLUtils.setStringAttribute(subComponentTree, "icon", ATTRIBUTE_KEY);
							XMLUtils.setStringAttribute(subComponentTree, TYPE_ATTR, Integer.toString(AMBIENT_CONDITION_TYPE));
							XMLUtils.setStringAttribute(subComponentTree, "datatype", "scalar");
							XMLUtils.setStringAttribute(subComponentTree, VALUE_ATTR, generalDataObject.getProperty("GetCLValue")
							    .toString());
							XMLUtils.setStringAttribute(subComponentTree, UNIT_ATTR, generalDataObject.getProperty("GetCLUnitName")
							    .toString());
							// Ambient conditions belong to the network rather than to a numbered
							// element, so the id is always "1".
							XMLUtils.setStringAttribute(subComponentTree, "id", "1");
							attributeTree.appendChild(subComponentTree);
						}
					}
				}
			} else {
				throw new Exception(ERROR_READ_PROPERTY + " "
				    + generalDataObject.getProperty("GetCLKey").getString());
			}
		} else {
			throw new Exception(ERROR_ACCESS_PROPERTY + " " + "Ambient Conditions");
		}
		return attributeTree;
	}

	/**
	 * This method remove the last run result from the database
	 * 
	 * @return true if the removing goes well, false otherwise
	 */
	public boolean deleteAnalysisResult() throws Exception {
		// Clearing lastResultID in the finally block means a second call without a new analysis
		// returns false instead of deleting again.
		try {
			// lastResultID is empty unless an analysis has run since the last delete. Parsing the
			// empty string then throws NumberFormatException, which the catch turns into a false
			// return. This happens in the network finder path, where no analysis runs.
			int[] array = { Integer.valueOf(lastResultID) };
			SafeArray sa = new SafeArray(Variant.VariantInt, 1);
			sa.fromIntArray(array);
			// DeleteResultSet takes an array of result IDs. This passes a one-element array
			// holding only the last run.
			networkObject.invoke("DeleteResultSet", new Variant[] { new Variant(sa) });
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(FlowMasterNodeManager.MESSAGE_CANNOT_REMOVE_RESULT);
			return false;
		} finally {
			// reset lastResultID field
			lastResultID = "";
		}
	}

	/**
	 * This method gets all the available network names and returns them in a String[].
	 * 
	 * @return
	 * @throws Exception
	 */
	public String[] getAvailableNetworkNames() throws Exception {
		// check if the project is connected
		if (projectObject != null && projectObject.m_pDispatch != DISPATCH_NOT_ATTACHED) {
			// get all the network names
			Variant networksNames = projectObject.invoke("NetworkNames");

			// parse the result - Variant is an interface collection
			EnumVariant enumVariant = new EnumVariant(networksNames.toDispatch());
			// An empty project yields an empty array.
			ArrayList<String> result = new ArrayList<String>();
			while (enumVariant.hasMoreElements()) {
				result.add(enumVariant.nextElement().getString());
			}
			return result.toArray(new String[result.size()]);
		} else {
			throw new Exception(FlowMasterNodeManager.ERROR_PROJECT_NOT_FOUND + databaseProperty.getProjectName());
		}
	}

	/**
	 * This method extracts the component name, given the object as parameter.
	 * 
	 * @param componentObject
	 * @return
	 */
	private String getComponentName(ActiveXComponent componentObject) {
		// Prefers the custom name and falls back to the model name. The result is ": " plus the
		// name, or "" when both are empty, and is appended after the component ID in labels.
		String name = componentObject.getProperty("GetCustomName").getString();
		if (name == null || name.isEmpty()) {
			// fall back to the model name
			name = componentObject.getProperty("GetModelName").getString();
		}
		return name != null && !name.isEmpty() ? ": " + name : "";
	}

	/**
	 * This method returns the properties related to the network to which we are connected.
	 * 
	 * @return
	 * @throws Exception
	 */
	public FlowMasterNetworkProperties getNetworkProperties() throws Exception {
		return networkProperty;
	}

	/**
	 * This method extracts a value from a component. In order to retrive it, componentID and attributeIndex are required. As an output of this method we will
	 * get a double value if the attribute is scalar or a double[] if it's vector.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Object getOutputParameterComponent(String dataClass, int id, int attributeIndex, int groupSize) throws Exception {

		int componentIndex = resultObject.invoke("ComponentIndex", new Variant[] { new Variant(id) }).getInt();

		// One more than the step count reported by NumberOfTimeSteps2. For example, 10 reported
		// steps give 11 stored instants. In a steady run this value is passed as the step to read.
		// In a transient run it is the length of every returned history.
		Variant stepNumber = new Variant(resultObject.invoke("NumberOfTimeSteps2").getInt() + 1);

		// Result shapes are as follows. Steady with group size 1 gives a Double, and steady with a
		// group gives double[groupSize]. Transient with group size 1 gives double[steps], and
		// transient with a group gives double[steps][groupSize]. These match the scalar, vector
		// and matrix datatypes written by createComponentOutputTree.
		if (isTransient == false) {
			if (groupSize == NO_GROUP_SIZE) {
				// NO_GROUP_SIZE also serves as the group position 1 passed to ComponentValue.
				Double result =
				    resultObject.invoke(
				        "ComponentValue",
				        new Variant[] { new Variant(componentIndex), new Variant(attributeIndex), new Variant(NO_GROUP_SIZE), stepNumber })
				        .getDouble();
				return checkDataClass(result, dataClass);

			} else {
				double[] result = new double[groupSize];

				// Group positions are 1-based in the COM calls and 0-based in the array, so
				// position i lands in result[i - 1].
				for (int i = 1; i <= groupSize; i++) {
					result[i - 1] =
					    resultObject.invoke(
					        "ComponentValue",
					        new Variant[] { new Variant(componentIndex), new Variant(attributeIndex), new Variant(i), stepNumber }).getDouble();
				}
				return checkDataClass(result, dataClass);
			}
		} else {
			if (groupSize == NO_GROUP_SIZE) {
				SafeArray sa =
				    resultObject.invoke(
				        "ComponentTimeHistory",
				        new Variant[] { new Variant(componentIndex), new Variant(attributeIndex), new Variant(groupSize) }).toSafeArray();

				// result is a double[]
				double[] result = new double[stepNumber.getInt()];
				for (int i = 0; i < stepNumber.getInt(); i++) {
					// Each history row is read at column 1. Rows run from 0 to stepNumber - 1.
					result[i] = sa.getDouble(i, 1);
				}
				return checkDataClass(result, dataClass);
			} else {
				// Rows are time steps and columns are group members. For example, 11 instants and
				// a group size of 3 give an 11 x 3 array, filled one column per
				// ComponentTimeHistory call.
				double[][] result = new double[stepNumber.getInt()][groupSize];

				for (int i = 1; i <= groupSize; i++) {
					SafeArray sa =
					    resultObject.invoke(
					        "ComponentTimeHistory",
					        new Variant[] { new Variant(componentIndex), new Variant(attributeIndex), new Variant(i) }).toSafeArray();

					for (int j = 0; j < stepNumber.getInt(); j++) {
						result[j][i - 1] = sa.getDouble(j, 1);
					}
				}
				return checkDataClass(result, dataClass);
			}
		}
	}

	/**
	 * This method extracts a value from an arm. In order to retrive it, componentID and attributeIndex are required. As an output of this method we will
	 * get a double value if the attribute is scalar or a double[] if it's vector.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Object getOutputParameterComponentArm(String dataClass, int id, int attributeIndex, int armNumber) throws Exception {

		// The component ID is turned into its position in the result set before any value is read.
		// Arm calls take that position plus the 1-based arm number.
		int componentIndex = resultObject.invoke("ComponentIndex", new Variant[] { new Variant(id) }).getInt();

		Variant stepNumber = new Variant(resultObject.invoke("NumberOfTimeSteps2").getInt() + 1);

		if (isTransient == false) {
			Double result =
			    resultObject.invoke(
			        "ComponentArmValue",
			        new Variant[] { new Variant(componentIndex), new Variant(armNumber), new Variant(attributeIndex), stepNumber }).getDouble();
			return checkDataClass(result, dataClass);

		} else {
			// result is a double[]
			double[] result = new double[stepNumber.getInt()];

			SafeArray sa =
			    resultObject.invoke(
			        "ComponentArmTimeHistory", new Variant[] { new Variant(componentIndex), new Variant(armNumber), new Variant(attributeIndex) })
			        .toSafeArray();

			for (int i = 0; i < stepNumber.getInt(); i++) {
				result[i] = sa.getDouble(i, 1);
			}
			return checkDataClass(result, dataClass);
		}
	}

	/**
	 * This method extracts a value related to a node: a scalar for steady analyses, a double[] for transient ones. In order to
	 * retrive it, node ID and attributeIndex are required.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Object getOutputParameterNode(String dataClass, int id, int attributeIndex) throws Exception {
		// The node ID is turned into its position in the result set. The steady read is at the last
		// step, NumberOfTimeSteps2 + 1, as for components and arms.
		Variant nodeIndex = resultObject.invoke("NodeIndex", new Variant[] { new Variant(id) });

		if (isTransient == false) {
			Double result =
			    resultObject.invoke("NodeValue", new Variant[] { nodeIndex, new Variant(attributeIndex),
			        new Variant(resultObject.invoke("NumberOfTimeSteps2").getInt() + 1) })
			        .getDouble();
			return checkDataClass(result, dataClass);
		} else {
			SafeArray sa = resultObject.invoke("NodeTimeHistory", new Variant[] { nodeIndex, new Variant(attributeIndex) }).toSafeArray();
			// The history has NumberOfTimeSteps2 + 1 entries. NumberOfTimeSteps2 is queried again
			// on every loop test.
			double[] result = new double[resultObject.invoke("NumberOfTimeSteps2").getInt() + 1];
			for (int i = 0; i < resultObject.invoke("NumberOfTimeSteps2").getInt() + 1; i++) {
				result[i] = sa.getDouble(i, 1);
			}
			return checkDataClass(result, dataClass);
		}
	}

	/**
	 * This method iterates through all the steps, and it extracts the related values. A double[] is returned accordingly.
	 * 
	 * @return
	 */
	public Object getOutputParameterTime(String dataClass) throws Exception {
		// Time values are indexed from 0, so n reported steps give n + 1 instants. For example, 10
		// steps give indices 0 to 10.
		int numberOfSteps = resultObject.invoke("NumberOfTimeSteps2").getInt() + 1;
		double[] result = new double[numberOfSteps];
		for (int i = 0; i < numberOfSteps; i++) {
			result[i] = resultObject.invoke("TimeValue", new Variant[] { new Variant(i) }).getDouble();
		}
		return checkDataClass(result, dataClass);
	}

	/**
	 * Checks if the attributes will be considered.
	 * 
	 * @param componentObject
	 * @return
	 */
	private boolean isValidInputAttribute(ActiveXComponent componentObject) {
		// Excludes option-form lines and the line keyed "Identification". The reads apply to
		// whatever line is current on the object, so callers must select the line first. Excluded
		// keys are traced to stderr.
		boolean isValid = !componentObject.invoke("IsCLOptionFormName").getBoolean();
		isValid &= !componentObject.invoke("GetCLKey").getString().equals("Identification");
		if (!isValid) {
			System.err.println("Excluded: " + componentObject.invoke("GetCLKey").getString());
		}
		return isValid;
	}

	/**
	 * This method logons on the db server and updates the project object.
	 * 
	 * @return
	 * @throws Exception
	 */
	public void logonFlowMasterDB() throws Exception {
		// COM is initialised on the calling thread as a single-threaded apartment. Later calls on
		// these objects belong to the same thread.
		System.out.println(SERVER_START_FLOWMASTER_LABEL);
		Variant result = null;
		try {
			// initialize a single thread for SingleThreadedApartment thread model
			ComThread.InitSTA();
		} catch (UnsatisfiedLinkError e) {
			// UnsatisfiedLinkError means the JACOB native library could not be loaded in this JVM.
			throw new Exception(ERROR_JAVA_ARCHITECTURE);
		}
		// create the FlowMaster application object and log into the specified database
		try {
			flowmasterApplication = new ActiveXComponent("Application");
			if (isOracleDatabase()) {
				result = loginOracleDatabase();
			} else {
				result = loginSQLServerDatabase();
			}
		} catch (Exception e) {
			// Failures while creating the application or logging in are only printed. result stays
			// null, and the check below turns this into the login failure message.
			e.printStackTrace();
		}
		// A login return of 1 is success. Any other value, or none, throws.
		if (result != null && result.getInt() == FLOWMASTER_SUCCESS_CODE) {
			projectObject = flowmasterApplication.invokeGetComponent("Project", new Variant[] { new Variant(databaseProperty
			    .getProjectName()) });
			// log manager
			System.out.println(FlowMasterNodeManager.MESSAGE_DB_LOGON + databaseProperty.getDatabase());

		} else {
			throw new Exception(SERVER_ERROR_DBLOGIN_FAILED);
		}
	}

	private Variant loginSQLServerDatabase() throws Exception {
		Variant[] params = getSQLServerDataBaseLoginParameters();
		return flowmasterApplication.invoke("DatabaseLogin", params);
	}

	/**
	 * The parameter order is fixed by DatabaseLogin: server, database, project, user, password.
	 * The stored password is Base64-decoded and then decrypted. An empty stored password is sent
	 * as an empty string.
	 */
	private Variant[] getSQLServerDataBaseLoginParameters() throws Exception {
		Variant[] params = new Variant[5];
		// server name
		params[0] = new Variant(databaseProperty.getServerName());
		// database name
		params[1] = new Variant(databaseProperty.getDatabase());
		// project name
		params[2] = new Variant(databaseProperty.getProjectName());
		// user name
		params[3] = new Variant(databaseProperty.getUserName());
		// password
		params[4] = new Variant(!databaseProperty.getPassword().isEmpty() ? new String(VelrotixPassport.decrypt(Base64
		    .decode(databaseProperty.getPassword()))) : "");
		return params;
	}

	private Variant loginOracleDatabase() throws Exception {
		Variant[] params = getOracleDataBaseLoginParameters();
		return flowmasterApplication.invoke("DatabaseLogin_4", params);
	}

	/**
	 * Exact match on "Oracle", the value produced by getProviderTypeFromString.
	 */
	private boolean isOracleDatabase() {
		return databaseProperty.getDbProviderType().equals("Oracle");
	}

	/**
	 * DatabaseLogin_4 takes twelve parameters in this fixed order. The first five match the SQL
	 * Server login. Then come an empty instance name, the license ID, the provider type, the
	 * database-side user and password, the Windows authentication flag, and the port as a Long.
	 */
	private Variant[] getOracleDataBaseLoginParameters() throws Exception {
		Variant[] params = new Variant[12];
		// server name
		params[0] = new Variant(databaseProperty.getServerName());
		// database name
		params[1] = new Variant(databaseProperty.getDatabase());
		// project name
		params[2] = new Variant(databaseProperty.getProjectName());
		// user name
		params[3] = new Variant(databaseProperty.getUserName());
		// password
		params[4] = new Variant(!databaseProperty.getPassword().isEmpty() ? new String(VelrotixPassport.decrypt(Base64
		    .decode(databaseProperty.getPassword()))) : "");
		// server instance name
		params[5] = new Variant("");
		// license id
		params[6] = new Variant(databaseProperty.getLicenseID());
		// db provider type
		params[7] = new Variant(databaseProperty.getDbProviderType());
		// credentials for retrieving information about the db
		params[8] = new Variant(databaseProperty.getDbUserName());
		params[9] = new Variant(!databaseProperty.getDbPassword().isEmpty() ? new String(VelrotixPassport.decrypt(Base64.decode(databaseProperty
		    .getDbPassword()))) : "");
		params[10] = new Variant(databaseProperty.isWinAuthentication());
		params[11] = new Variant(Long.valueOf(databaseProperty.getPortNumber()));
		return params;
	}

	/**
	 * Private method used for deep debug reasons
	 */
	@SuppressWarnings("unused")
	private void printAll() {
		// retrieve the collection
		Variant componentCollection = networkObject.invoke("ComponentIDs");
		EnumVariant enumVariant = new EnumVariant(componentCollection.toDispatch());
		ActiveXComponent componentObject = null;

		// for each component do the call
		while (enumVariant.hasMoreElements()) {
			System.err.println("---------------------------------------------");
			// get the ID
			String componentID = enumVariant.nextElement().getString();
			System.err.println("Component ID: " + componentID);
			System.err.println("---------------------------------------------");
			// get the component object
			componentObject = networkObject.invokeGetComponent("Component", new Variant[] { new Variant(componentID) });
			String familyName = componentObject.getProperty("GetNameFamily").getString();
			System.err.println("\tGetNameFamily:" + familyName);
			System.err.println("\tNameGroup:" + componentObject.getProperty("NameGroup").getString());
			System.err.println("\tNameTitle:" + componentObject.getProperty("NameTitle").getString());
			System.err.println("\tNameType:" + componentObject.getProperty("NameType").getString());
			System.err.println("\tGetCustomName:" + componentObject.getProperty("GetCustomName").getString());
			System.err.println("\tGetModelName:" + componentObject.getProperty("GetModelName").getString());
		}
	}

	/**
	 * Private method used for deep debug reasons
	 * 
	 * @param currentLine
	 * @param tabs
	 */
	private void printAttributes(ActiveXComponent currentLine, String tabs) {

		System.err.println(tabs + "GetCLDescrip: " + currentLine.getProperty("GetCLDescrip").getString());
		System.err.println(tabs + "GetCLKey: " + currentLine.getProperty("GetCLKey").getString());
		System.err.println(tabs + "GetCLValue: " + currentLine.getProperty("GetCLValue").getDouble());
		System.err.println(tabs + "GetCLValueString: " + currentLine.getProperty("GetCLValueString").getString());

		System.err.println(tabs + "IsReadAccess : " + currentLine.getProperty("IsReadAccess").getBoolean());
		System.err.println(tabs + "IsWriteAccess: " + currentLine.getProperty("IsWriteAccess").getBoolean());
		System.err.println(tabs + "IsCLMainAttrib: " + currentLine.getProperty("IsCLMainAttrib").getBoolean());
		System.err.println(tabs + "IsCLMainOpvarAttrib: " + currentLine.getProperty("IsCLMainOpvarAttrib").getBoolean());
		System.err.println(tabs + "IsCLSubFormAttrib: " + currentLine.getProperty("IsCLSubFormAttrib").getBoolean());
		System.err.println(tabs + "IsCLNumericAttrib: " + currentLine.getProperty("IsCLNumericAttrib").getBoolean());
		System.err.println(tabs + "IsCL2DAttrib: " + currentLine.getProperty("IsCL2DAttrib").getBoolean());
		System.err.println(tabs + "IsCL3DAttrib: " + currentLine.getProperty("IsCL3DAttrib").getBoolean());
		System.err.println(tabs + "IsCLSubFormName: " + currentLine.getProperty("IsCLSubFormName").getBoolean());
		System.err.println(tabs + "IsCLOptionFormName: " + currentLine.getProperty("IsCLOptionFormName").getBoolean());
		System.err.println(tabs + "IsCLSetToValue: " + currentLine.getProperty("IsCLSetToValue").getBoolean());
		System.err.println(tabs + "HasCLDefaultValue: " + currentLine.getProperty("HasCLDefaultValue").getBoolean());
		System.err.println(tabs + "IsCLSecure: " + currentLine.getProperty("IsCLSecure").getBoolean());

		System.err.println(tabs + "GetCLMin: " + currentLine.getProperty("GetCLMin").getDouble());
		System.err.println(tabs + "GetCLMax: " + currentLine.getProperty("GetCLMax").getDouble());
		System.err.println(tabs + "GetCLDefault: " + currentLine.getProperty("GetCLDefault").getDouble());
		System.err.println(tabs + "GetCLUnitName: " + currentLine.getProperty("getCLUnitName").getString());

		System.err.println(tabs + "GetCLFormName: " + currentLine.getProperty("GetCLFormName").getString());

		System.err.println(tabs + "IsReadAccess: " + currentLine.getProperty("IsReadAccess").getBoolean());
		System.err.println(tabs + "IsWriteAccess: " + currentLine.getProperty("IsWriteAccess").getBoolean());
		System.err.println("----------------------------------------------------------");
	}

	/**
	 * Releases the COM references from the result set up to the application object. Null fields,
	 * such as those left by a failed login, are skipped.
	 */
	public void releaseObjects() throws Exception {
		// release all the COM objects
		if (resultObject != null) {
			resultObject.safeRelease();
		}
		if (generalDataObject != null) {
			generalDataObject.safeRelease();
		}
		if (networkObject != null) {
			networkObject.safeRelease();
		}
		if (projectObject != null) {
			projectObject.safeRelease();
		}
		if (flowmasterApplication != null) {
			flowmasterApplication.safeRelease();
		}
	}

	/**
	 * This method starts FlowMaster analysis, considering the network property related to the current network. After the analysis is performed, we get
	 * the ID related to the result just created. In case of a failure, an exception is thrown.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String runAnalysis() throws Exception {
		// prepare all the parameters for the launch
		Variant[] args = new Variant[9];
		// The argument order is fixed by RunAnalysis2_2. Slots 0 and 1 take empty strings and
		// slots 6 and 8 take the short 0. The other slots come from the current network
		// properties.
		args[0] = new Variant("");
		args[1] = new Variant("");

		args[2] = new Variant(networkProperty.getAnalysisType());
		args[3] = new Variant(networkProperty.getHeatTransferValue());
		args[4] = new Variant(networkProperty.getComponentInteractionValue());
		args[5] = new Variant(networkProperty.getThermalExpansionValue());
		args[6] = new Variant((short) 0);
		args[7] = new Variant(networkProperty.getSegmentationAnalysisValue());
		args[8] = new Variant((short) 0);
		// manage the dispatch objects
		Variant resultIDvariant = networkObject.invoke("RunAnalysis2_2", args);

		// An empty or null return means no result set was created. In that case lastResultID keeps
		// its previous value and nothing is recorded.
		if (resultIDvariant.getvt() == Variant.VariantEmpty || resultIDvariant.getvt() == Variant.VariantNull) {
			throw new Exception(FlowMasterNodeManager.RUN_ANALYSYS_FAILED);
		}
		resultObject = networkObject.invokeGetComponent("ResultSet", new Variant[] { resultIDvariant });
		// update lastResultID field with the current result set
		lastResultID = resultIDvariant.getString();

		// check for possible error
		boolean isAnalysisError = resultObject.invoke("IsAnalysisError").getInt() == FLOWMASTER_SUCCESS_CODE;
		String errorString = networkObject.invoke("GetAnalysisStartFailMessage").getString();
		if (isAnalysisError) {
			// remove the result of the failed analysis
			deleteAnalysisResult();

			throw new Exception(FlowMasterNodeManager.RUN_ANALYSYS_FAILED + " " + errorString);
		}
		// use the application unit set
		resultObject.setProperty("UseAppUnitSet", new Variant(1));

		// check the type of analysis
		isTransient = resultObject.invoke("IsTransientAnalysis").getInt() == FLOWMASTER_SUCCESS_CODE;
		// log manager
		System.out.println(FlowMasterNodeManager.MESSAGE_RUN_ANALYSIS_COMPLETED);
		// isTransient is updated only by this method. Every tree builder and output extractor that
		// branches on it must run after an analysis.
		return lastResultID;
	}

	/**
	 * This method save the document to the job output folder
	 * 
	 * @throws Exception
	 */
	public void saveToFile(URI introURI) throws Exception {
		BufferedWriter writer = null;
		try {
			File introFile = getUriHandler().resolve(introURI);
			// Only introElement is serialised, so createXMLIntro must have run first.
			DOMSource source = new DOMSource(introElement);
			StreamResult result = new StreamResult();
			Transformer xformer = TransformerFactory.newInstance().newTransformer();

			// write the document in UTF-16
			xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");

			// The writer's charset must match the ENCODING output property. The transformer writes
			// that name into the XML declaration, but the bytes come from the writer.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(introFile), "UTF-16"));

			result.setWriter(writer);
			xformer.transform(source, result);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Setter for {@link #databaseProperty}.
	 * 
	 * @param databaseProperty
	 * @throws Exception
	 */
	public void setDatabaseProperties(FlowMasterDatabaseProperties databaseProperty) throws Exception {
		this.databaseProperty = databaseProperty;
	}

	/**
	 * This method sets an input for the Ambient Conditions. If something goes wrong an exception is thrown.
	 * 
	 * @param searchAttributeKey
	 * @param value
	 * @throws Exception
	 */
	public void setInputParameterAmbientCondition(String searchAttributeKey, Double value) throws Exception {
		// search for the ambient conditions field and extract its value
		if (!generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant("Ambient Conditions") }).getBoolean()) {
			throw new Exception(FlowMasterNodeManager.ERROR_SETINPUT_FIND_AMBIENT + " " + searchAttributeKey);
		} else {
			if (generalDataObject.getProperty("IsCLSubFormName").getBoolean()) {
				String description = generalDataObject.getProperty("GetCLDescrip").getString();
				// Every sub-form line whose key equals searchAttributeKey is written. With
				// duplicate keys, each line is set and the saved previous value is that of the
				// last match. When nothing matches, no value changes and no error is raised here.
				for (int j = 1; j <= generalDataObject.invoke("GetNoSubFormAttribs", description).getInt(); j++) {
					generalDataObject.invoke("SetLineSubForm", description, j);
					if (generalDataObject.getProperty("GetCLKey").getString().equals(searchAttributeKey)) {
						generalDataObject.setProperty("UseAppUnitSet", new Variant(1));
						// Saved under "ambient_" plus the key before writing.
						// resetInputParameterAmbientCondition reads the same key.
						previousValues.put("ambient_" + searchAttributeKey, generalDataObject.getProperty("GetCLValue").getDouble());
						if (!generalDataObject.invoke("SetCLValue", new Variant[] { new Variant(value) }).getBoolean()) {
							throw new Exception(FlowMasterNodeManager.ERROR_SETINPUT_VALUE_AMBIENT + " (" + searchAttributeKey + ")");
						} else {
							// Each change is committed with SaveChanges. A refusal throws after
							// the value has already been changed.
							if (!generalDataObject.invoke("SaveChanges").getBoolean()) {
								throw new Exception(FlowMasterNodeManager.ERROR_SETINPUT_SAVE_CHANGES + " (" + searchAttributeKey + ")");
							}
						}
					}
				}
			}
		}
		// restore the line search
		if (!generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant(searchAttributeKey) }).getBoolean()) {
			throw new Exception(FlowMasterNodeManager.ERROR_SETINPUT_FIND_AMBIENT + " (" + searchAttributeKey + ")");
		}

	}

	/**
	 * This method sets an input parameter for a component specified by its ID. When something goes wrong, an exception is thrown.
	 * 
	 * @param id
	 * @param searchAttributeKey
	 * @param value
	 * @throws Exception
	 */
	public void setInputParameterComponent(int id, String searchAttributeKey, Double value) throws Exception {
		// find the component by ID
		ActiveXComponent componentObject = networkObject.invokeGetComponent("Component", new Variant[] { new Variant(id) });

		// use the application unit set
		componentObject.setProperty("UseAppUnitSet", new Variant(1));

		// try to find the right attribute
		if (!componentObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant(searchAttributeKey) }).getBoolean()) {
			// A failed search throws before anything is saved or changed.
			throw new Exception(FlowMasterNodeManager.ERROR_SETINPUT_FIND_COMPONENT + " (" + id + "," + searchAttributeKey + ")");
		} else {
			// save the previous value
			previousValues.put("comp" + id + "_" + searchAttributeKey, componentObject.getProperty("GetCLValue").getDouble());
			// set the new value
			if (!componentObject.invoke("SetCLValue", new Variant[] { new Variant(value) }).getBoolean()) {
				// The previous value is already saved under "comp" + id + "_" + key, for example
				// "comp12_" followed by the key for component 12. A refused write or save leaves
				// that entry in place.
				throw new Exception(FlowMasterNodeManager.ERROR_SETINPUT_VALUE_COMPONENT + " (" + id + "," + searchAttributeKey + ")");
			} else {
				if (!componentObject.invoke("SaveChanges").getBoolean()) {
					throw new Exception(FlowMasterNodeManager.ERROR_SETINPUT_SAVE_CHANGES + " (" + id + "," + searchAttributeKey + ")");
				}
			}
		}
	}

	/**
	 * This method overrides the parameters related to the specified node. Only temperature and vapour pressure can be set.
	 * When something goes wrong, an exception is thrown.
	 * 
	 * @param id
	 * @param index
	 * @param value
	 * @throws Exception
	 */
	public void setInputParameterNode(int id, int index, Double value) throws Exception {
		// find the node by ID
		ActiveXComponent nodeObject = networkObject.invokeGetComponent("Node", new Variant[] { new Variant(id) });

		// use the application unit set
		nodeObject.setProperty("UseAppUnitSet", new Variant(1));

		// setting the right parameter according to the index
		if (index == NODE_TEMPERATURE_INDEX) {
			// Saved under "node" + id + "_" + index, for example "node5_1" for the vapour pressure
			// of node 5.
			previousValues.put("node" + id + "_" + index, nodeObject.getProperty("Temperature").getDouble());
			nodeObject.setProperty("Temperature", new Variant(value));
		} else if (index == NODE_VAPOUR_PRESSURE_INDEX) {
			previousValues.put("node" + id + "_" + index, nodeObject.getProperty("VapourPressure").getDouble());
			nodeObject.setProperty("VapourPressure", new Variant(value));
		} else {
			// Index 2 (level) and any other index are not writable and throw before SaveChanges.
			throw new Exception(FlowMasterNodeManager.ERROR_UNKNOWN_NODE_PARAMETER + " " + id);
		}
		// Reached only after one of the two properties was written. SaveChanges commits it.
		if (!nodeObject.invoke("SaveChanges").getBoolean()) {
			throw new Exception(FlowMasterNodeManager.ERROR_SETINPUT_SAVE_CHANGES + " " + id);
		}
	}

	/**
	 * Sets the current object network
	 * 
	 * @throws Exception
	 */
	public void setNetworkProperties(FlowMasterNetworkProperties networkProperties) throws Exception {
		this.networkProperty = networkProperties;
	}

	/**
	 * This method updates all the attributes related to my network.
	 * 
	 * @throws Exception
	 */
	public void updateNetworkProperties() throws Exception {
		// A fresh object is built instead of editing the current one, so the check at the end can
		// compare old and new.
		FlowMasterNetworkProperties networkProperty = new FlowMasterNetworkProperties();
		networkProperty.setNetwork(networkName);

		// General data
		generalDataObject = networkObject.invokeGetComponent("GeneralData");

		// retrieve database
		ActiveXComponent databaseObject = flowmasterApplication.invokeGetComponent("Database");
		// get unit manager
		ActiveXComponent unitManagerObject = databaseObject.invokeGetComponent("GetUnitManager");
		// retrieve application unit
		networkProperty.setUnitValue(unitManagerObject.invoke("GetApplicationUnitSet").getShort());

		// retrieving valid units
		short i = 1;
		// Probes unit sets 1, 2, 3 and so on until SetApplicationUnitSet returns 0. Because of the
		// post-increment, i ends two past the last accepted set. If sets 1 to 3 are accepted and 4
		// is refused, i ends at 5.
		while (unitManagerObject.invoke("SetApplicationUnitSet", new Variant[] { new Variant(i++) }).getInt() != 0) {
			;
		}

		// With i two past the last accepted set, the array has i - 2 entries holding 1 to i - 2.
		// In the example above, i = 5 gives {1, 2, 3}. The accepted sets are taken to run without
		// gaps from 1.
		Integer[] unitSet = new Integer[i - 2];
		for (int j = 1; j < i - 1; j++) {
			unitSet[j - 1] = new Integer(j);
		}

		// set valid unit system values
		networkProperty.setUnitSet(unitSet);

		// reset the original unit value
		unitManagerObject.invoke("SetApplicationUnitSet", new Variant[] { new Variant(networkProperty.getUnitValue()) });

		// setting the simulation properties
		if (generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant(SIMULATION_TYPE_DBKEY_V76) }).getBoolean()
		    || generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant(SIMULATION_TYPE_DBKEY_V77) })
		        .getBoolean()) {
			// Each option is looked up first by its V76 key and then by its V77 key, and the line
			// found is the one read. An absent line or one without read access throws, and the
			// access message names the V76 key.
			if (generalDataObject.getProperty("IsReadAccess").getBoolean()) {
				networkProperty.setAnalysisType(generalDataObject.getProperty("GetCLValue").getDouble());
			} else {
				throw new Exception(ERROR_READ_PROPERTY + " " + generalDataObject.getProperty("GetCLKey").getString());
			}
		} else {
			throw new Exception(ERROR_ACCESS_PROPERTY + " " + SIMULATION_TYPE_DBKEY_V76);
		}

		// thermal expansion
		if (generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant(THERMAL_EXPANSION_ENABLED_DBKEY_V76) })
		    .getBoolean()
		    || generalDataObject.invoke("SetLineBySearch",
		        new Variant[] { new Variant(""), new Variant(THERMAL_EXPANSION_ENABLED_DBKEY_V77) }).getBoolean()) {
			if (generalDataObject.getProperty("IsReadAccess").getBoolean()) {
				networkProperty.setThermalExpansion(generalDataObject.getProperty("GetCLValue").getDouble());
			} else {
				throw new Exception(ERROR_READ_PROPERTY + " " + generalDataObject.getProperty("GetCLKey").getString());
			}
		} else {
			throw new Exception(ERROR_ACCESS_PROPERTY + " " + THERMAL_EXPANSION_ENABLED_DBKEY_V76);
		}

		// fluid mixing
		if (generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant(FLUID_MIXING_DBKEY_V76) }).getBoolean()
		    || generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant(FLUID_MIXING_DBKEY_V77) })
		        .getBoolean()) {
			if (generalDataObject.getProperty("IsReadAccess").getBoolean()) {
				networkProperty.setFluidMixing(generalDataObject.getProperty("GetCLValue").getDouble());
			} else {
				throw new Exception(ERROR_READ_PROPERTY + " " + generalDataObject.getProperty("GetCLKey").getString());
			}
		} else {
			throw new Exception(ERROR_ACCESS_PROPERTY + " " + FLUID_MIXING_DBKEY_V76);
		}

		// component interaction
		if (generalDataObject.invoke("SetLineBySearch",
		    new Variant[] { new Variant(""), new Variant(COMPONENT_INTERACTION_ENABLED_DBKEY_V76) }).getBoolean()
		    || generalDataObject.invoke("SetLineBySearch",
		        new Variant[] { new Variant(""), new Variant(COMPONENT_INTERACTION_ENABLED_DBKEY_V77) }).getBoolean()) {
			if (generalDataObject.getProperty("IsReadAccess").getBoolean()) {
				networkProperty.setComponentInteraction(generalDataObject.getProperty("GetCLValue").getDouble());
			} else {
				throw new Exception(ERROR_READ_PROPERTY + " " + generalDataObject.getProperty("GetCLKey").getString());
			}
		} else {
			throw new Exception(ERROR_ACCESS_PROPERTY + " " + COMPONENT_INTERACTION_ENABLED_DBKEY_V76);
		}

		// segmentation analysis
		if (generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant(SEGMENTATION_ANALYSIS_ENABLED_DBKEY_V76) })
		    .getBoolean()
		    || generalDataObject.invoke("SetLineBySearch",
		        new Variant[] { new Variant(""), new Variant(SEGMENTATION_ANALYSIS_ENABLED_DBKEY_V77) }).getBoolean()) {
			if (generalDataObject.getProperty("IsReadAccess").getBoolean()) {
				networkProperty.setSegmentationAnalysis(generalDataObject.getProperty("GetCLValue").getDouble());
			} else {
				throw new Exception(ERROR_READ_PROPERTY + " " + generalDataObject.getProperty("GetCLKey").getString());
			}
		} else {
			throw new Exception(ERROR_ACCESS_PROPERTY + " " + SEGMENTATION_ANALYSIS_ENABLED_DBKEY_V76);
		}

		// start time
		if (generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant(SIMULATION_START_TIME_DBKEY_V76) })
		    .getBoolean()
		    || generalDataObject.invoke("SetLineBySearch",
		        new Variant[] { new Variant(""), new Variant(SIMULATION_START_TIME_DBKEY_V77) }).getBoolean()) {
			if (generalDataObject.getProperty("IsReadAccess").getBoolean()) {
				networkProperty.setStartTime(generalDataObject.getProperty("GetCLValue").getDouble());
			} else {
				throw new Exception(ERROR_READ_PROPERTY + " " + generalDataObject.getProperty("GetCLKey").getString());
			}
		} else {
			throw new Exception(ERROR_ACCESS_PROPERTY + " " + SIMULATION_START_TIME_DBKEY_V76);
		}

		// end time
		if (generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant(SIMULATION_END_TIME_DBKEY_V76) })
		    .getBoolean()
		    || generalDataObject.invoke("SetLineBySearch",
		        new Variant[] { new Variant(""), new Variant(SIMULATION_END_TIME_DBKEY_V77) }).getBoolean()) {
			if (generalDataObject.getProperty("IsReadAccess").getBoolean()) {
				networkProperty.setEndTime(generalDataObject.getProperty("GetCLValue").getDouble());
			} else {
				throw new Exception(ERROR_READ_PROPERTY + " " + generalDataObject.getProperty("GetCLDescrip").getString());
			}
		} else {
			throw new Exception(ERROR_ACCESS_PROPERTY + " " + SIMULATION_END_TIME_DBKEY_V76);
		}

		// time step
		if (generalDataObject.invoke("SetLineBySearch", new Variant[] { new Variant(""), new Variant(SIMULATION_TIME_STEP_DBKEY_V76) })
		    .getBoolean()
		    || generalDataObject.invoke("SetLineBySearch",
		        new Variant[] { new Variant(""), new Variant(SIMULATION_TIME_STEP_DBKEY_V77) }).getBoolean()) {
			if (generalDataObject.getProperty("IsReadAccess").getBoolean()) {
				networkProperty.setTimeStep(generalDataObject.getProperty("GetCLValue").getDouble());
			} else {
				throw new Exception(ERROR_READ_PROPERTY + " " + generalDataObject.getProperty("GetCLKey").getString());
			}
		} else {
			throw new Exception(ERROR_ACCESS_PROPERTY + " " + SIMULATION_TIME_STEP_DBKEY_V76);
		}

		// check the previous object
		if (this.networkProperty != null && !this.networkProperty.equals(networkProperty)) {
			System.err.println(WARNING_SIMULATION_OPTIONS_CHANGED);
		}
		this.networkProperty = networkProperty;
	}

	/**
	 * Restores the previous value of a component attribute and returns it as a string.
	 */
	public String resetInputParameterComponent(int id, String searchAttributeKey) throws Exception {
		// Uses the same key as setInputParameterComponent. Writing the old value back also saves
		// the current run value under that key, replacing the original.
		Double oldValue = previousValues.get("comp" + id + "_" + searchAttributeKey);
		setInputParameterComponent(id, searchAttributeKey, oldValue);
		return oldValue.toString();
	}

	/**
	 * Restores the previous value of an ambient condition attribute and returns it as a string.
	 */
	public String resetInputParameterAmbientCondition(String searchAttributeKey) throws Exception {
		// Same key as setInputParameterAmbientCondition. The write saves the run value under it
		// again.
		Double oldValue = previousValues.get("ambient_" + searchAttributeKey);
		setInputParameterAmbientCondition(searchAttributeKey, oldValue);
		return oldValue.toString();
	}

	/**
	 * Restores the previous value of a node attribute and returns it as a string.
	 */
	public String resetInputParameterNode(int id, int index) throws Exception {
		// Same key as setInputParameterNode, so only indices 0 and 1 can be restored.
		Double oldValue = previousValues.get("node" + id + "_" + index);
		setInputParameterNode(id, index, oldValue);
		return oldValue.toString();
	}

	/**
	 * Sets the application unit system on FlowMaster to the unit value of the current network properties, so that the values
	 * set and taken from the analysis are expressed in the same unit system.
	 * 
	 * @throws Exception
	 *             in case the unit system cannot be set.
	 */
	public void setUnitSystem() throws Exception {

		// retrieve database
		ActiveXComponent databaseObject = flowmasterApplication.invokeGetComponent("Database");
		// get unit manager
		ActiveXComponent unitManagerObject = databaseObject.invokeGetComponent("GetUnitManager");
		// set unit system
		unitManagerObject.invoke("SetApplicationUnitSet", new Variant[] { new Variant((short) networkProperty.getUnitValue()) });
	}

	/**
	 * Check if the operating system is a windows-based one, otherwise will exit.
	 * 
	 * @throws Exception
	 */
	public void checkSystem() throws Exception {
		// Called only by the introspection path without the network finder.
		if (!ShellEnvironment.isWindowsSystem()) {
			throw new Exception(WRONG_OS_WINDOWS_REQUIRED);
		}
	}

	/**
	 * This method is responsible to check if the class of result and its expected class are conformed. When the check is not successful an exception will be
	 * thrown.
	 * 
	 */
	private Object checkDataClass(Object result, String dataClass) throws Exception {
		// The expected class is compared through its Class.toString() text, so the port data class
		// must use that form. Examples: "class java.lang.Double" for a scalar, "class [D" for
		// double[] and "class [[D" for double[][]. A steady single value arrives boxed as Double,
		// so it matches the first form.
		if (result.getClass().toString().equals(dataClass)) {
			return result;
		} else {
			throw new Exception(FlowMasterNodeManager.MESSAGE_MISMATCH_DATA_CLASS + dataClass + ", " + result.getClass().toString());
		}
	}

	public void setProcDir(URI procURI) {
		procDir = getUriHandler().resolve(procURI);
	}

}
