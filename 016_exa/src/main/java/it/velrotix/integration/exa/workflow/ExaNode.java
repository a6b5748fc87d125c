/*
 * Holds the configuration of a workflow node that runs external scripts, and moves that
 * configuration to and from XML. The XML constructor reads a model folder, four enable flags, a
 * tolerance, a keep-alive flag, an SSH options block and two script blocks, each with its
 * variables and replace rules; toXMLElement writes the same items back, and validate reports
 * missing inputs to a LogicValidator. The SSH block is kept as XML text, and only the XML
 * constructor parses it into separate connection fields. Each script has its own name, tab size,
 * charset, line separator, variable map and replace-rule map, held in parallel fields.
 */
package it.velrotix.integration.exa.workflow;

import it.velrotix.integration.exa.props.ExaPort;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.textfile.replacerule.InputTemplateVariable;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.textfile.replacerule.StringReplaceRule;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Both constructors leave the four enable flags true unless the saved XML says otherwise; every
 * other field starts from the defaults declared below.
 */
public class ExaNode extends ExitApplicationNode {

	/**
	 * Icons are looked up once at class load through ExaNodeManager; getIcon picks among them by
	 * requested size.
	 */
	public static final ImageIcon ICON16 = ExaNodeManager.getIcon("exa.icon.16"); //$NON-NLS-1$
	public static final ImageIcon ICON24 = ExaNodeManager.getIcon("exa.icon.24"); //$NON-NLS-1$
	public static final ImageIcon ICON36 = ExaNodeManager.getIcon("exa.icon.36"); //$NON-NLS-1$
	public static final ImageIcon ICON48 = ExaNodeManager.getIcon("exa.icon.48"); //$NON-NLS-1$

    public static final String CHECK_PREFERENCES_LABEL = ExaNodeManager.getString("exa.error.prefs.check");
	
	/*
	 * Exa property file keys
	 */
	public static final String DRIVER_DELTA_WIN_LABEL = ExaNodeManager.getString("exa.win.delta.driver");
	public static final String DRIVER_DELTA_UNIX_LABEL = ExaNodeManager.getString("exa.unix.delta.driver");
	public static final String DRIVER_CASE_WIN_LABEL = ExaNodeManager.getString("exa.win.case.driver");
	public static final String DRIVER_CASE_UNIX_LABEL = ExaNodeManager.getString("exa.unix.case.driver");
    public static final String EDIT_WIN_EXA = ExaNodeManager.getString("exa.win.exa.editdriver");
    public static final String EDIT_UNIX_EXA = ExaNodeManager.getString("exa.unix.exa.editdriver");
	public static final String MF_POWERCASE_AJS_04112014 = ExaNodeManager.getString("exa.win.mf_powercasew_AJS_04112014");
	public static final String MF_POWERDELTA_AJS_10082013 = ExaNodeManager.getString("exa.win.mf_powerdeltaw_AJS_10082013");
	public static final String POWERCASE_GET_EQUATIONS = ExaNodeManager.getString("exa.win.powercase_get_equations");
	public static final String POWERCASE_RELOAD = ExaNodeManager.getString("exa.win.powercase_reload");
	public static final String POWERDELTA_1_SAVE_STUDY_FRAME = ExaNodeManager.getString("exa.win.powerdelta_1_save_study_srame");
	public static final String POWERDELTA_2_RUN_NUMBER_SCRIPT = ExaNodeManager.getString("exa.win.powerdelta_2_run_number_script");
	public static final String POWERDELTA_3_IMPORT_NASTRAN = ExaNodeManager.getString("exa.win.powerdelta-3_import_nastran");
	public static final String POWERDELTA_UPDATE_MORPHING_GEOMETRY = ExaNodeManager.getString("exa.win.powerdelta_update_morphing_geometry");
	public static final String COMMON_COPY_TOOL = ExaNodeManager.getString("exa.win.copy_tool");	
	public static final String COMMON_KILL_LBOX = ExaNodeManager.getString("exa.win.kill_lbox");
	public static final String COMMON_LAST_LINE = ExaNodeManager.getString("exa.win.last_line");
	public static final String COMMON_ORM_SUPPORT = ExaNodeManager.getString("exa.win.orm_support");
		
	
	/**
	 * Holds the model folder URI as a string; it is read through NodeFileURIHandler.fromString and
	 * written with URI.toString.
	 */
	public static final String MODEL_EXA_ATTR = "modelexa";

	/* Node attribute strings */
	public static final String STORE_MODEL_EXA_ATTR = "storemodelexa";
	
	public static final String RELATIVE_ATTR = "relative";

	public static final String ENABLE_DELTA_ATTR = "enabledelta";

	public static final String ENABLE_CASE_ATTR = "enablecase";

	public static final String ENABLE_FLOW_ATTR = "enableflow";
	
	public static final String ENABLE_INSIGHT_ATTR = "enableinsight";

	public static final String DELTA_TOLERANCE_ATTR = "deltatolerance";
	
	public static final String KEEP_ALIVE_ATTR = "keepalive";

	/* XML tags and attributes */
	public static final String POWERFLOW_SSH_TAG = "POWERFLOW_SSH";

	public static final String POWERFLOW_SSH_ATTR = "powerflowssh";

	/**
	 * Attributes of the POWERFLOW_SSH child read by saveSSHAttributes; each absent one falls back
	 * to the matching default declared below.
	 */
	public static final String HOSTNAME_ATTR = "hostname";

	public static final String USERNAME_ATTR = "username";

	public static final String PORT_NUMBER_ATTR = "portnumber";
	
	public static final String AUTH_TYPE_ATTR = "authtype";

	public static final String PASSWORD_ATTR = "password";

	public static final String KEYFILE_ATTR = "keyfile";

	public static final String PASSPHRASE_ATTR = "passphrase";

	public static final String REMOTE_MOUNT_POINT_ATTR = "remotemountpoint";

	public static final String XFORWARDING_ATTR = "xforwarding";

	public static final String X11HOST_ATTR = "x11host";

	public static final String X11PORT_ATTR = "x11port";

	public static final String X11COOKIE_ATTR = "x11cookie";

	/* Default property strings */
	public static final String PASSWD_AUTH_TYPE = "PASSWD";
	/**
	 * Possible authType values; only PASSWD is used in this class, as the default.
	 */
	public static final String KEYFILE_AUTH_TYPE = "KEYFILE";

    public static final String INTRO_FILE_NAME = "introspection.xml";
    
	/**
	 * Passed to the superclass by the position-based constructor.
	 */
	public static final String PREFIX = "PowerFLOWSuite";
	/**
	 * These names are built from constant parts, e.g. deltadriver.bat, while getDriverFile joins
	 * DRIVER_FILE_NAME with a suffix at run time.
	 */
	public static final String DELTA_DRIVER_FILE_PRE_NAME_WIN = "deltadriver" + ".bat";
	public static final String DELTA_DRIVER_FILE_PRE_NAME_UNIX = "deltadriver" + ".sh";
	public static final String CASE_DRIVER_FILE_PRE_NAME_WIN = "casedriver" + ".bat";
	public static final String CASE_DRIVER_FILE_PRE_NAME_UNIX = "casedriver" + ".sh";	
	public static final String DRIVER_FILE_NAME = "editdriver";
	public static final String DRIVER_SUFFIX_WIN = ".bat";
	public static final String DRIVER_SUFFIX_UNIX = ".sh";
	public static final String HOSTNAME_DEFAULT = "localhost";
	/**
	 * Port 22 for SSH and 6000 for X11 apply when the attribute is absent from the saved element.
	 */
	public static final int PORT_NUMBER_DEFAULT = 22;
	public static final String USERNAME_DEFAULT = "";
	public static final String AUTH_TYPE_DEFAULT = PASSWD_AUTH_TYPE;
	public static final String PASSWORD_DEFAULT = "";
	public static final String KEYFILE_DEFAULT = "";
	public static final String PASSPHRASE_DEFAULT = "";
	public static final String REMOTE_MOUNT_POINT_DEFAULT = "";
	public static final boolean XFORWARDING_DEFAULT = false;	
	public static final String X11HOST_DEFAULT = "";
	public static final int X11PORT_DEFAULT = 6000;	
	public static final String X11COOKIE_DEFAULT = "";
	
	// Error strings
	private static final String POWERFLOW_NAME = ExaNodeManager.getString("exa.label.tool.powerflow"); //$NON-NLS-1$
	private static final String POWERINSIGHT_NAME = ExaNodeManager.getString("exa.label.tool.powerinsight"); //$NON-NLS-1$
	private static final String ILLEGAL_TAB_SIZE_ERROR = ExaNodeManager.getString("exa.error.illegal.tab.size"); //$NON-NLS-1$
	private static final String MISSING_RELATIVE_MODEL_EXA = ExaNodeManager.getString("exa.error.model.exa.relative.file"); //$NON-NLS-1$
    private static final String MISSING_EXA_PARAMETERS = ExaNodeManager.getString("exa.error.parameter"); //$NON-NLS-1$
	private static final String MISSING_RUN_SCRIPT_ERROR = ExaNodeManager.getString("exa.error.missing.run.script");
	/**
	 * Default for storeModelExa; the XML constructor also passes it as the default for keepAlive,
	 * so both start false.
	 */
	private static final boolean DEFAULT_STORE_MODEL_EXA = false;

	/**
	 * Fixed messages thrown by the two charset setters.
	 */
	private static final String CHARSET_NOT_SUPPORTED = "The selected encoding is not supported by this platform";
	private static final String ILLEGAL_CHARSET = "The selected encoding does not exist";
	
	// Power Flow tags and attributes
	private static final String POWERFLOW_SCRIPT_TAG = "POWERFLOW_SCRIPT";
	/**
	 * VAR elements sit directly under the node element, next to their SCRIPT element, not inside
	 * it, both when read and when written.
	 */
	private static final String POWERFLOW_VAR_TAG = "POWERFLOW_VAR";
	private static final String POWERFLOW_VALUE_ATTR = "powerflow_value";
	private static final String POWERINSIGHT_SCRIPT_TAG = "POWERINSIGHT_SCRIPT";
	private static final String POWERINSIGHT_VAR_TAG = "POWERINSIGHT_VAR";
	private static final String POWERINSIGHT_VALUE_ATTR = "powerflow_value";
	private static final String SCRIPT_NAME_ATTR = "scriptname";
	private static final String CHARSET_ATTR = "charset";
	private static final String LINE_TERMINATION_ATTR = "linetermination";
	private static final String TAB_SIZE_ATTR = "tabsize";
	/**
	 * Default tab size 1 is also the smallest value the tab-size setters accept.
	 */
	private static final int TABSIZE_DEFAULT = 1;
	/**
	 * Display name of the platform default charset, read once at class load, so both scripts start
	 * with the same value.
	 */
	private static final String CHARSET_DEFAULT = java.nio.charset.Charset.defaultCharset().displayName();
	private static final LineSeparator LINESEPARATOR_DEFAULT = LineSeparator.UNIX;
	/**
	 * Null until set or read from the modelexa attribute; toXMLElement omits the attribute while
	 * it is null.
	 */
	private URI modelFolderPath;
	private boolean storeModelExa;
	private boolean isDeltaEnabled;
	private boolean isCaseEnabled;
	private boolean isFlowEnabled;
	private boolean isInsightEnabled;
	private boolean keepAlive; 
	private double deltaTolerance;
	// SSH Properties
	private String powerFlowSshOptions;
	// SCRIPT files
	private String powerFlowScriptName;
	/**
	 * A null script name means the script is not configured: validate reports it when the matching
	 * enable flag is on, and toXMLElement then writes neither the script block nor its variables.
	 */
	private String powerInsightScriptName;
	
	/**
	 * Null until saveSSHAttributes runs; after a failed parse it is an empty array.
	 */
	private InternetAddress[] hostname ;
	private int portNumber = PORT_NUMBER_DEFAULT;
	private String username = USERNAME_DEFAULT;
	private String authType = AUTH_TYPE_DEFAULT;
	private String password = PASSWORD_DEFAULT;
	/**
	 * Stays null unless the saved keyfile attribute holds a non-blank name.
	 */
	private File keyfile = null;
	private String passphrase = PASSPHRASE_DEFAULT;
	private String remoteMountPoint = REMOTE_MOUNT_POINT_DEFAULT;
	private boolean xForwarding = XFORWARDING_DEFAULT;
	private String x11Host = X11HOST_DEFAULT;
	private int x11Port = X11PORT_DEFAULT;
	private String x11Cookie = X11COOKIE_DEFAULT;
	
	// Script files properties
	private int powerFlowScriptTabSize = TABSIZE_DEFAULT;
	private String powerFlowScriptCharset = CHARSET_DEFAULT;
	private LineSeparator powerFlowScriptLineSeparator = LINESEPARATOR_DEFAULT;
	private int powerInsightScriptTabSize = TABSIZE_DEFAULT;
	private String powerInsightScriptCharset = CHARSET_DEFAULT;
	private LineSeparator powerInsightScriptLineSeparator = LINESEPARATOR_DEFAULT;

	/**
	 * Variable name to value, in insertion order, so VAR elements are written back in the order
	 * they were read or added; the rules map next to it is keyed by the same names.
	 */
	private LinkedHashMap<String, String> powerFlowVariables = new LinkedHashMap<>();
	private LinkedHashMap<String, HashSet<ReplaceRule>> powerFlowReplaceRules = new LinkedHashMap<>();
	
	private LinkedHashMap<String, String> powerInsightVariables = new LinkedHashMap<>();
	private LinkedHashMap<String, HashSet<ReplaceRule>> powerInsightReplaceRules = new LinkedHashMap<>();

	/**
	 * Creates a fresh node with all four enable flags on; the model folder, SSH text and script
	 * names stay null.
	 */
	public ExaNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
		setDeltaEnabled(true);
		setCaseEnabled(true);
		setFlowEnabled(true);
		setInsightEnabled(true);
	}

	/**
	 * Rebuilds a node from its saved element after the superclass reads the shared part; each
	 * missing attribute falls back to a default, and each missing child leaves the related fields
	 * as declared.
	 */
	public ExaNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement)
			throws IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, InvocationTargetException,
			InstantiationException, IllegalAccessException {
		super(workflowGeometry, nodeElement);

		// An absent attribute leaves modelFolderPath null.
		if (nodeElement.getStringAttribute(MODEL_EXA_ATTR) != null) {
			modelFolderPath = NodeFileURIHandler.fromString(nodeElement
					.getStringAttribute(MODEL_EXA_ATTR));
		}

		isDeltaEnabled = nodeElement.getBooleanAttribute(ENABLE_DELTA_ATTR,
				true);

		isCaseEnabled = nodeElement.getBooleanAttribute(ENABLE_CASE_ATTR, true);

		isFlowEnabled = nodeElement.getBooleanAttribute(ENABLE_FLOW_ATTR, true);
		
		isInsightEnabled = nodeElement.getBooleanAttribute(ENABLE_INSIGHT_ATTR, true);

		deltaTolerance = nodeElement.getDoubleAttribute(DELTA_TOLERANCE_ATTR,
				0.0);

		storeModelExa = nodeElement.getBooleanAttribute(STORE_MODEL_EXA_ATTR,
				DEFAULT_STORE_MODEL_EXA);
		
		// Absent keepalive attribute gives false.
		keepAlive = nodeElement.getBooleanAttribute(KEEP_ALIVE_ATTR,
				DEFAULT_STORE_MODEL_EXA); 

		// The whole SSH child is kept as text so it can be written back unchanged, and it is also
		// parsed into the individual connection fields.
		if (nodeElement.getChildByTagName(POWERFLOW_SSH_TAG) != null) {
			XMLElement powerFlowSshOptionsElement = nodeElement.getChildByTagName(POWERFLOW_SSH_TAG);
			powerFlowSshOptions = powerFlowSshOptionsElement.toString();
			saveSSHAttributes(powerFlowSshOptionsElement);
		}

		// PowerFLOW script element
		XMLElement powerflowScriptElement = nodeElement.getChildByTagName(POWERFLOW_SCRIPT_TAG);
		if (powerflowScriptElement != null) {
			powerFlowScriptName = powerflowScriptElement.getStringAttribute(SCRIPT_NAME_ATTR);
			// The value is stored without the at-least-1 check that the tab-size setters apply.
			powerFlowScriptTabSize = powerflowScriptElement.getIntAttribute(TAB_SIZE_ATTR, TABSIZE_DEFAULT);
			powerFlowScriptCharset = powerflowScriptElement.getStringAttribute(CHARSET_ATTR, CHARSET_DEFAULT);
			powerFlowScriptLineSeparator = powerflowScriptElement.getEnumAttribute(LineSeparator.class, LINE_TERMINATION_ATTR, LINESEPARATOR_DEFAULT);
		}
		// Variables are read even when no script element is present. A repeated name overwrites
		// the earlier value and rule set, so the last element wins; each name gets a rule set,
		// which is empty when it has no REPLACERULE children.
		for (XMLElement element : nodeElement.getChildrenByTagName(POWERFLOW_VAR_TAG)) {
			String name = element.getStringAttribute("name");
			String value = element.getStringAttribute(POWERFLOW_VALUE_ATTR);
			powerFlowVariables.put(name, value);
			
			HashSet<ReplaceRule> rules = new HashSet<ReplaceRule>();
			for(XMLElement child : element.getChildrenByTagName("REPLACERULE")) {
				StringReplaceRule replaceRule = new StringReplaceRule(child);
				rules.add(replaceRule);
			}
			powerFlowReplaceRules.put(name, rules);
		}
		
		// PowerInsight script element
		XMLElement powerinsightScriptElement = nodeElement.getChildByTagName(POWERINSIGHT_SCRIPT_TAG);
		if (powerinsightScriptElement != null) {
			powerInsightScriptName = powerinsightScriptElement.getStringAttribute(SCRIPT_NAME_ATTR);
			powerInsightScriptTabSize = powerinsightScriptElement.getIntAttribute(TAB_SIZE_ATTR, TABSIZE_DEFAULT);
			powerInsightScriptCharset = powerinsightScriptElement.getStringAttribute(CHARSET_ATTR, CHARSET_DEFAULT);
			powerInsightScriptLineSeparator = powerinsightScriptElement.getEnumAttribute(LineSeparator.class, LINE_TERMINATION_ATTR, LINESEPARATOR_DEFAULT);
		}
		// Same reading as for the flow variables: last element wins for a repeated name, and each
		// name gets a possibly empty rule set.
		for (XMLElement element : nodeElement.getChildrenByTagName(POWERINSIGHT_VAR_TAG)) {
			String name = element.getStringAttribute("name");
			String value = element.getStringAttribute(POWERINSIGHT_VALUE_ATTR);
			powerInsightVariables.put(name, value);
			
			HashSet<ReplaceRule> rules = new HashSet<ReplaceRule>();
			for(XMLElement child : element.getChildrenByTagName("REPLACERULE")) {
				StringReplaceRule replaceRule = new StringReplaceRule(child);
				rules.add(replaceRule);
			}
			powerInsightReplaceRules.put(name, rules);
		}
	}

	/**
	 * Reads the SSH connection settings from the given element.
	 */
	private void saveSSHAttributes(XMLElement powerFlowSSHOptionsElement) {
		// Each attribute falls back to its declared default; the hostname string, localhost when
		// absent, goes through InternetAddress.parse, which splits a comma-separated list into one
		// address per entry.
		try {
			hostname = InternetAddress.parse(
					powerFlowSSHOptionsElement.getStringAttribute(HOSTNAME_ATTR, HOSTNAME_DEFAULT));
		} catch (AddressException ex) {
			// A parse failure is printed and leaves an empty array rather than null, so callers
			// see zero addresses.
			ex.printStackTrace();
			hostname = new InternetAddress[]{};
		}
		portNumber = powerFlowSSHOptionsElement.getIntAttribute(PORT_NUMBER_ATTR, PORT_NUMBER_DEFAULT);
		username = powerFlowSSHOptionsElement.getStringAttribute(USERNAME_ATTR, USERNAME_DEFAULT);
		authType = powerFlowSSHOptionsElement.getStringAttribute(AUTH_TYPE_ATTR, AUTH_TYPE_DEFAULT);
		password = powerFlowSSHOptionsElement.getStringAttribute(
				PASSWORD_ATTR, PASSWORD_DEFAULT);
		String keyFileName = powerFlowSSHOptionsElement.getStringAttribute(
				KEYFILE_ATTR);
		// A blank name such as two spaces leaves keyfile null, as does an absent attribute.
		if (keyFileName != null && keyFileName.trim().length() > 0) {
			keyfile = new File(keyFileName);
		}
		passphrase = powerFlowSSHOptionsElement.getStringAttribute(
				PASSPHRASE_ATTR, PASSPHRASE_DEFAULT);
		remoteMountPoint = powerFlowSSHOptionsElement.getStringAttribute(
				REMOTE_MOUNT_POINT_ATTR, REMOTE_MOUNT_POINT_DEFAULT);
		xForwarding = powerFlowSSHOptionsElement.getBooleanAttribute(
				XFORWARDING_ATTR, XFORWARDING_DEFAULT);
		x11Host = powerFlowSSHOptionsElement.getStringAttribute(
				X11HOST_ATTR, X11HOST_DEFAULT);
		x11Port = powerFlowSSHOptionsElement.getIntAttribute(
				X11PORT_ATTR, X11PORT_DEFAULT);
		x11Cookie = powerFlowSSHOptionsElement.getStringAttribute(
				X11COOKIE_ATTR, X11COOKIE_DEFAULT);
	}

	/**
	 * Builds a new File in the user data directory on each call; the file need not exist.
	 */
	public File getIntroFile() {
		return new File(getUsrDataDir(), INTRO_FILE_NAME);
	}
	
	public URI getModelFolderPath() {
		return modelFolderPath;
	}

	/**
	 * Unlike the other setters, this one also calls the inherited invalidate().
	 */
	public void setModelFolderPath(URI modelFolderPath) {
		this.modelFolderPath = modelFolderPath;
		invalidate();
	}

	/**
	 * Adds errors to the validator in this order: superclass checks, then the model folder, then
	 * data nodes on the other-input and other-output connectors, then each enabled script that has
	 * no name. Errors accumulate and nothing is thrown.
	 */
	@Override
	public void validate(LogicValidator validator) {

		super.validate(validator);

		checkFileExistance(modelFolderPath, validator,
				MISSING_RELATIVE_MODEL_EXA);

		// Only DataNode neighbours are checked; each one's port is looked up by a fixed index (1
		// on the input side, 3 on the output side) and the neighbour's id, then cast to ExaPort.
		for (Node node : getInNodes(getOtherInputConnector())) {
			if (node instanceof DataNode) {
				ExaPort stringPort = (ExaPort) getPort(
						1,
						node.getIdObj());
				addLogicError(validator, node, stringPort);
			}
		}
		for (Node node : getOutNodes(getOtherOutputConnector())) {
			if (node instanceof DataNode) {
				ExaPort stringPort = (ExaPort) getPort(
						3,
						node.getIdObj());
				addLogicError(validator, node, stringPort);
			}
		}
		// Example: flow enabled with no script name adds MISSING_RUN_SCRIPT_ERROR, a space and
		// POWERFLOW_NAME; with the flag off, the check is skipped.
		if (isFlowEnabled && powerFlowScriptName == null) {
			validator.addLogicError(MISSING_RUN_SCRIPT_ERROR + " " + POWERFLOW_NAME, this);
		}
		if (isInsightEnabled && powerInsightScriptName == null) {
			validator.addLogicError(MISSING_RUN_SCRIPT_ERROR + " " + POWERINSIGHT_NAME, this);
		}
	}

	/**
	 * Reports a port that is missing or has an empty name, naming the data node after a colon in
	 * the message.
	 */
	private void addLogicError(LogicValidator validator, Node node,
			ExaPort stringPort) {
		if ((stringPort == null) || (stringPort.getName().isEmpty())) {
			validator.addLogicError(MISSING_EXA_PARAMETERS + ": "
					+ node.getName(), this);
		}
	}

	/**
	 * The suffix follows the running OS: on Windows the result is editdriver.bat in the user data
	 * directory, elsewhere editdriver.sh.
	 */
	public File getDriverFile() throws IOException {
		String name = DRIVER_FILE_NAME;
		if (ShellEnvironment.isWindowsSystem()) {
			name += DRIVER_SUFFIX_WIN;
		} else {
			name += DRIVER_SUFFIX_UNIX;
		}
		return new File(getUsrDataDir(), name);
	}

	/**
	 * Extends the superclass element. Flags, tolerance, store and keep-alive are always written;
	 * the model folder, the SSH block and each script block only when non-null.
	 */
	@Override
	public XMLElement toXMLElement() {
		XMLElement xml = super.toXMLElement();
		if (modelFolderPath != null) {
			xml.setStringAttribute(MODEL_EXA_ATTR, modelFolderPath.toString());
		}
		xml.setBooleanAttribute(ENABLE_DELTA_ATTR, isDeltaEnabled);
		xml.setBooleanAttribute(ENABLE_CASE_ATTR, isCaseEnabled);
		xml.setBooleanAttribute(ENABLE_FLOW_ATTR, isFlowEnabled);
		xml.setBooleanAttribute(ENABLE_INSIGHT_ATTR, isInsightEnabled);
		xml.setDoubleAttribute(DELTA_TOLERANCE_ATTR, deltaTolerance);
		xml.setBooleanAttribute(STORE_MODEL_EXA_ATTR, storeModelExa);
		xml.setBooleanAttribute(KEEP_ALIVE_ATTR, keepAlive);
		
		// Add PowerFLOW SSH options
		if (powerFlowSshOptions != null) {
			// Reparses the stored text, so the written child matches what was read or set,
			// attributes included.
			XMLElement child = new XMLElement();
			child.parseString(powerFlowSshOptions);
			xml.addChild(child);
		}
		// Add PowerFLOW script file
		if (powerFlowScriptName != null) {
			// Variables and their rules are written only inside this branch, so they are left out
			// of the output while powerFlowScriptName is null.
			XMLElement scriptElement = new XMLElement();
			scriptElement.setName(POWERFLOW_SCRIPT_TAG);
			scriptElement.setStringAttribute(SCRIPT_NAME_ATTR, powerFlowScriptName);
			scriptElement.setIntAttribute(TAB_SIZE_ATTR, powerFlowScriptTabSize);
			scriptElement.setAttribute(CHARSET_ATTR, powerFlowScriptCharset);
			scriptElement.setEnumAttribute(LINE_TERMINATION_ATTR, powerFlowScriptLineSeparator);
			
			xml.addChild(scriptElement);

			String name;
			for( Iterator<String> it = powerFlowVariables.keySet().iterator(); it.hasNext(); ) {
				name = it.next();
				XMLElement variableElement = new XMLElement();
				variableElement.setName(POWERFLOW_VAR_TAG);
				variableElement.setStringAttribute("name", name);
				variableElement.setStringAttribute(POWERFLOW_VALUE_ATTR, powerFlowVariables.get(name));
				
				// A name with no entry in the rules map gets no REPLACERULE children; rules come
				// from a HashSet, so they are written in hash order, not the order they were read.
				HashSet<ReplaceRule> rulesForThisName = powerFlowReplaceRules.get(name);
				if( rulesForThisName != null ) {
					for( ReplaceRule rule : rulesForThisName ) {
						XMLElement ruleElement = rule.toXMLElement();
						variableElement.addChild(ruleElement);
					}
				}
				xml.addChild(variableElement);
			}
		}
		
		// Add PowerInsight script file
		if (powerInsightScriptName != null) {
			// Same layout as the flow block; insight variables are also written only while
			// powerInsightScriptName is set.
			XMLElement scriptElement = new XMLElement();
			scriptElement.setName(POWERINSIGHT_SCRIPT_TAG);
			scriptElement.setStringAttribute(SCRIPT_NAME_ATTR, powerInsightScriptName);
			scriptElement.setIntAttribute(TAB_SIZE_ATTR, powerInsightScriptTabSize);
			scriptElement.setAttribute(CHARSET_ATTR, powerInsightScriptCharset);
			scriptElement.setEnumAttribute(LINE_TERMINATION_ATTR, powerInsightScriptLineSeparator);
			
			xml.addChild(scriptElement);

			String name;
			for( Iterator<String> it = powerInsightVariables.keySet().iterator(); it.hasNext(); ) {
				name = it.next();
				XMLElement variableElement = new XMLElement();
				variableElement.setName(POWERINSIGHT_VAR_TAG);
				variableElement.setStringAttribute("name", name);
				variableElement.setStringAttribute(POWERINSIGHT_VALUE_ATTR, powerInsightVariables.get(name));
				
				HashSet<ReplaceRule> rulesForThisName = powerInsightReplaceRules.get(name);
				if( rulesForThisName != null ) {
					for( ReplaceRule rule : rulesForThisName ) {
						XMLElement ruleElement = rule.toXMLElement();
						variableElement.addChild(ruleElement);
					}
				}
				xml.addChild(variableElement);
			}
		}
		return xml;
	}

	/**
	 * Replaces any rule set already stored under the variable's name; the given set is stored by
	 * reference.
	 */
	public void addPowerFlowReplaceRules(InputTemplateVariable variable,
			HashSet<ReplaceRule> ruleList) {
		powerFlowReplaceRules.put(variable.getName(), ruleList);
	}

	public void addPowerInsightReplaceRules(InputTemplateVariable variable,
			HashSet<ReplaceRule> ruleList) {
		powerInsightReplaceRules.put(variable.getName(), ruleList);
	}

	public boolean isStoreModelExa() {
		return storeModelExa;
	}

	public void setStoreModelExa(boolean storeModel) {
		this.storeModelExa = storeModel;
	}
	
	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * Checks if an input of a given type can be assigned to one of the node
	 * input parameters.
	 * 
	 * @param dataType
	 *            The class representing the data type of the input.
	 * @return true if the input type is compatible with any one of the
	 *         parameters of the node, false otherwise.
	 */
	public boolean acceptInputData(Class<?> dataType) {
		// Only Double is accepted, and Double is final, so no subclass can match; Integer.class,
		// for example, returns false.
		return dataType == Double.class;
	}

	/**
	 * Checks if an output of a given type can be assigned to one of the node
	 * output parameters.
	 * 
	 * @param dataType
	 *            The class representing the data type of the output.
	 * @return true if the output type is compatible with any one of the
	 *         outputs of the node, false otherwise.
	 */
	public boolean acceptOutputData(Class<?> dataType) {
		return dataType == Double.class;
	}

	/**
	 * Returns the icon representing this node type.
	 */
	public ImageIcon getIcon(int iconSize) {
		// Sizes 16, 36 and 48 map to their own icons; any other size, e.g. 24 or 32, gets ICON24.
		switch (iconSize) {
		case 16:
			return ICON16;
		case 36:
			return ICON36;
		case 48:
			return ICON48;
		default:
			return ICON24;
		}
	}

	public double getDeltaTolerance() {
		return deltaTolerance;
	}

	/**
	 * No range check: any double, negative included, is stored and later written as is.
	 */
	public void setDeltaTolerance(double deltaTolerance) {
		this.deltaTolerance = deltaTolerance;
	}

	public boolean isDeltaEnabled() {
		return isDeltaEnabled;
	}

	public void setDeltaEnabled(boolean isEnabled) {
		this.isDeltaEnabled = isEnabled;
	}

	public boolean isCaseEnabled() {
		return isCaseEnabled;
	}

	public void setCaseEnabled(boolean isEnabled) {
		this.isCaseEnabled = isEnabled;
	}

	public boolean isFlowEnabled() {
		return isFlowEnabled;
	}

	public void setFlowEnabled(boolean isEnabled) {
		this.isFlowEnabled = isEnabled;
	}

	public boolean isInsightEnabled() {
		return isInsightEnabled;
	}

	public void setInsightEnabled(boolean isEnabled) {
		this.isInsightEnabled = isEnabled;
	}

	public XMLElement getPowerFlowSshOptions() {
		// Parses a new element from the stored text on each call, so edits to the result don't
		// change the node; returns null when no SSH options are set.
		if (powerFlowSshOptions != null) { 
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(powerFlowSshOptions);
			
			return xmlElement;
		}
		return null;
	}

	/* Returns the SSH options XML as a string */
	public String getPowerFlowSshOptionsSerializable() {
		// Returns the stored text as is, or null when none is set.
		if (powerFlowSshOptions != null) { 
			return powerFlowSshOptions;
		}
		return null;
	}

	/**
	 * Stores only the element's text; hostname, port and the other SSH fields keep the values the
	 * XML constructor read.
	 */
	public void setPowerFlowSshOptions(XMLElement powerFlowSshProperties) {
		this.powerFlowSshOptions = powerFlowSshProperties != null ? 
				powerFlowSshProperties.toString() : null;
	}

	public String getPowerFlowScriptName() {
		return powerFlowScriptName;
	}

	public void setPowerFlowScriptName(String powerFlowScriptName) {
		this.powerFlowScriptName = powerFlowScriptName;
	}

	public int getPowerFlowScriptTabSize() {
		return powerFlowScriptTabSize;
	}

	/**
	 * Example: 0 or -2 throws with ILLEGAL_TAB_SIZE_ERROR followed by the value; 1 and above are
	 * stored.
	 */
	public void setPowerFlowScriptTabSize(int tabSize) {
		if (tabSize < 1) {
			throw new IllegalArgumentException(ILLEGAL_TAB_SIZE_ERROR + " " + tabSize);
		}
		this.powerFlowScriptTabSize = tabSize;
	}

	public String getPowerFlowScriptCharset() {
		return powerFlowScriptCharset;
	}

	/**
	 * Charset.isSupported throws IllegalCharsetNameException for a malformed name, mapped here to
	 * ILLEGAL_CHARSET; a legal but unknown name returns false and gives CHARSET_NOT_SUPPORTED. A
	 * null name makes Charset throw IllegalArgumentException itself. The field changes only after
	 * both checks pass.
	 */
	public void setPowerFlowScriptCharset(String charset) throws IllegalArgumentException {
		try {
			if (!Charset.isSupported(charset)) {
				throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED); 
			}
		} catch (IllegalCharsetNameException e) {
			throw new IllegalArgumentException(ILLEGAL_CHARSET);	
		}
		this.powerFlowScriptCharset = charset;
	}

	public LineSeparator getPowerFlowScriptLineSeparator() {
		return powerFlowScriptLineSeparator;
	}

	/**
	 * Stores the value without checking it.
	 */
	public void setPowerFlowScriptLineSeparator(LineSeparator lineSeparator) {
		this.powerFlowScriptLineSeparator = lineSeparator;
	}

	/**
	 * Returns the map itself, so a caller's changes show up in the next toXMLElement.
	 */
	public LinkedHashMap<String, String> getPowerFlowVariables() {
		return powerFlowVariables;
	}

	/**
	 * Replaces the map reference only; the rules map is not adjusted to the new names.
	 */
	public void setPowerFlowVariables(LinkedHashMap<String, String> powerFlowVariables) {
		this.powerFlowVariables = powerFlowVariables;
	}

	public LinkedHashMap<String, HashSet<ReplaceRule>> getPowerFlowReplaceRules() {
		return powerFlowReplaceRules;
	}

	public void setPowerFlowReplaceRules(LinkedHashMap<String, HashSet<ReplaceRule>> powerFlowReplaceRules) {
		this.powerFlowReplaceRules = powerFlowReplaceRules;
	}

	public String getPowerInsightScriptName() {
		return powerInsightScriptName;
	}

	public void setPowerInsightScriptName(String powerInsightScriptName) {
		this.powerInsightScriptName = powerInsightScriptName;
	}

	public int getPowerInsightScriptTabSize() {
		return powerInsightScriptTabSize;
	}

	/**
	 * Same rule as the flow setter: values below 1 throw and leave the field unchanged.
	 */
	public void setPowerInsightScriptTabSize(int tabSize) {
		if (tabSize < 1) {
			throw new IllegalArgumentException(ILLEGAL_TAB_SIZE_ERROR + " " + tabSize);
		}
		this.powerInsightScriptTabSize = tabSize;
	}

	public String getPowerInsightScriptCharset() {
		return powerInsightScriptCharset;
	}

	/**
	 * Same checks and messages as setPowerFlowScriptCharset; the field changes only when both
	 * pass.
	 */
	public void setPowerInsightScriptCharset(String charset) {
		try {
			if (!Charset.isSupported(charset)) {
				throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
			}
		} catch (IllegalCharsetNameException e) {
			throw new IllegalArgumentException(ILLEGAL_CHARSET);	
		}
		
		this.powerInsightScriptCharset = charset;
	}

	public LineSeparator getPowerInsightScriptLineSeparator() {
		return powerInsightScriptLineSeparator;
	}

	public void setPowerInsightScriptLineSeparator(LineSeparator powerInsightScriptLineSeparator) {
		this.powerInsightScriptLineSeparator = powerInsightScriptLineSeparator;
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	public LinkedHashMap<String, String> getPowerInsightVariables() {
		return powerInsightVariables;
	}

	public void setPowerInsightVariables(
			LinkedHashMap<String, String> powerInsightVariables) {
		this.powerInsightVariables = powerInsightVariables;
	}

	/**
	 * Returns the map itself; a name with no entry here is written without rules.
	 */
	public LinkedHashMap<String, HashSet<ReplaceRule>> getPowerInsightReplaceRules() {
		return powerInsightReplaceRules;
	}

	public void setPowerInsightReplaceRules(
			LinkedHashMap<String, HashSet<ReplaceRule>> powerInsightReplaceRules) {
		this.powerInsightReplaceRules = powerInsightReplaceRules;
	}
	
	/**
	 * @return the hostname
	 */
	public InternetAddress[] getHostname() {
		// Null if no SSH element was read; the getters below return what saveSSHAttributes stored
		// or the field defaults.
		return hostname;
	}

	/**
	 * @return the portNumber
	 */
	public int getPortNumber() {
		return portNumber;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the authType
	 */
	public String getAuthType() {
		return authType;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the keyfile
	 */
	public File getKeyfile() {
		// Null when no non-blank keyfile name was read.
		return keyfile;
	}

	/**
	 * @return the passphrase
	 */
	public String getPassphrase() {
		return passphrase;
	}

	/**
	 * @return the remoteMountPoint
	 */
	public String getRemoteMountPoint() {
		return remoteMountPoint;
	}

	/**
	 * @return the xForwarding
	 */
	public boolean isXForwarding() {
		return xForwarding;
	}

	/**
	 * @return the x11Host
	 */
	public String getX11Host() {
		return x11Host;
	}

	/**
	 * @return the x11Port
	 */
	public int getX11Port() {
		return x11Port;
	}

	/**
	 * @return the x11Cookie
	 */
	public String getX11Cookie() {
		// Empty by default when no x11cookie attribute was read.
		return x11Cookie;
	}
}
