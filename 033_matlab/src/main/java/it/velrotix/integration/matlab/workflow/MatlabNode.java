/*
 * Describes one workflow node backed by a MATLAB script. It holds the script URI, a debug flag, an
 * init command, a workspace-sharing flag and four optional variable names. The element constructor
 * reads these from XML and toXMLElement writes them back, using the same attribute names both
 * ways. Editors change the node through the setters, which turn blank variable names into null so
 * that toXMLElement leaves them out. validate reports to a LogicValidator: a missing executable
 * preference, a missing script file, unnamed or reserved-word ports on connected data nodes,
 * reserved-word variable names, and workspace sharing switched on while the feature flag is off.
 */
package it.velrotix.integration.matlab.workflow;

import it.velrotix.integration.matlab.workflow.gui.swing.MatlabGNodeEditor;
import it.velrotix.integration.matlab.workflow.library.MatlabNodeManager;
import it.velrotix.procint.workflow.ConditionalExitApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.net.URI;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class MatlabNode extends ConditionalExitApplicationNode {

	/**
	 * Words that validate rejects as variable names, filled once in the static block; lookups are
	 * exact, so "end" is rejected but "End" is not.
	 */
	private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();
	public static final ImageIcon ICON16 = MatlabNodeManager
			.getIcon("matlab.icon.16");
	public static final ImageIcon ICON24 = MatlabNodeManager
			.getIcon("matlab.icon.24");
	public static final ImageIcon ICON36 = MatlabNodeManager
			.getIcon("matlab.icon.36");
	public static final ImageIcon ICON48 = MatlabNodeManager
			.getIcon("matlab.icon.48");

	private static final String UNSUPPORTED_PROPERTY_WARNING = MatlabNodeManager
			.getString("matlab.unsupported.retain.workspace.property");

	private static final String MISSING_MATLAB_EXECUTABLE = MatlabNodeManager
			.getString("matlab.error.no.executable");

	private static final String MISSING_MATLAB_VAR = MatlabNodeManager
			.getString("matlab.error.missing.name.variable");

	private static final String ILLEGAL_VAR_NAME = MatlabNodeManager
			.getString("matlab.error.illegal.name.iovar");

	/**
	 * Feature flag parsed from a resource string; Boolean.parseBoolean yields true only for "true"
	 * in any letter case, so any other value leaves the feature off.
	 */
	private static final Boolean SHARE_WORKSPACE_PROPERTY = Boolean
			.parseBoolean(MatlabNodeManager.getString("matlab.share.workspace"));
	
	static {
		RESERVED_WORDS.add("break");
		RESERVED_WORDS.add("case");
		RESERVED_WORDS.add("catch");
		RESERVED_WORDS.add("continue");
		RESERVED_WORDS.add("else");
		RESERVED_WORDS.add("elseif");
		RESERVED_WORDS.add("end");
		RESERVED_WORDS.add("for");
		RESERVED_WORDS.add("function");
		RESERVED_WORDS.add("global");
		RESERVED_WORDS.add("if");
		RESERVED_WORDS.add("otherwise");
		RESERVED_WORDS.add("persistent");
		RESERVED_WORDS.add("return");
		RESERVED_WORDS.add("switch");
		RESERVED_WORDS.add("try");
		RESERVED_WORDS.add("while");
		RESERVED_WORDS.add("pi");
		RESERVED_WORDS.add("inf");
		RESERVED_WORDS.add("eps");
		RESERVED_WORDS.add("realmin");
		RESERVED_WORDS.add("realmax");
	}

	/**
	 * Script location; null until set or loaded, and toXMLElement writes it only when non-null.
	 */
	private URI mFile;
	private boolean debug;
	private String initCommand;
	/**
	 * Optional variable names. Once set through their setters, each is either null or a string
	 * with at least one non-blank character, and a null one is left out of the XML.
	 */
	private String idVar;
	private String userVar;
	private String prjVar;
	private String exitVar;
	public static final String MFILE_ATTR = "mfile";
	public static final String DEBUG_ATTR = "debug";
	public static final String INIT_ATTR = "initcmd";
	public static final String ID_VAR_ATTR = "idvar";
	public static final String USER_VAR_ATTR = "uservar";
	public static final String PRJ_VAR_ATTR = "prjvar";
	public static final String EXIT_VAR_ATTR = "exitvar";
	private static final String PREFIX = "Matlab";
	private static final String SHARE_WORKSPACE_ATTR = "matlab.share.workspace";
	private boolean shareWorkspace;

	/**
	 * New node at the given position with every option cleared and the grid switched on; mFile
	 * keeps its default null.
	 */
	public MatlabNode(WorkflowGeometry workflowGeometry, int subsystem, int x,
			int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
		debug = false;
		initCommand = null;
		idVar = null;
		userVar = null;
		prjVar = null;
		exitVar = null;
		shareWorkspace = false;

		setUseGrid(true);
	}

	/**
	 * Rebuilds a node from saved XML. Absent string attributes leave fields null and absent
	 * boolean attributes read as false, which matches what toXMLElement leaves out or writes.
	 */
	public MatlabNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement)
			throws IllegalArgumentException {
		super(workflowGeometry, nodeElement);
		debug = false;
		initCommand = null;
		idVar = null;
		userVar = null;
		prjVar = null;
		exitVar = null;
		// Guarded so NodeFileURIHandler.fromString is only called with an attribute value that is
		// present.
		if (nodeElement.getStringAttribute(MFILE_ATTR) != null) {
			mFile = NodeFileURIHandler.fromString(nodeElement
					.getStringAttribute(MFILE_ATTR));
		}
		debug = nodeElement.getBooleanAttribute(DEBUG_ATTR, false);
		setShareWorkspace(nodeElement.getBooleanAttribute(
				SHARE_WORKSPACE_ATTR, false));

		initCommand = nodeElement.getStringAttribute(INIT_ATTR);
		idVar = nodeElement.getStringAttribute(ID_VAR_ATTR);
		userVar = nodeElement.getStringAttribute(USER_VAR_ATTR);
		prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR);
		exitVar = nodeElement.getStringAttribute(EXIT_VAR_ATTR);
	}

	public URI getMFile() {
		return mFile;
	}

	public void setMFile(URI mFile) {
		this.mFile = mFile;
		// Unlike the other setters in this class, this one also calls invalidate() after changing
		// the script.
		invalidate();
	}

	public double getIndex() {
		return 120D;
	}

	@Override
	public boolean acceptInputData(Class dataType) {
		// Classes are compared by identity, so only these four exact types pass; Integer, float[]
		// or a three-dimensional double array are refused, and acceptOutputData applies the same
		// rule.
		return (dataType == Double.class || dataType == String.class
				|| dataType == double[].class || dataType == double[][].class);
	}

	@Override
	public boolean acceptOutputData(Class dataType) {
		return (dataType == Double.class || dataType == String.class
				|| dataType == double[].class || dataType == double[][].class);
	}

	public void setDebugMode(boolean debugMode) {
		this.debug = debugMode;
	}

	public void setInitCommand(String initCommand) {
		this.initCommand = initCommand;
	}

	/**
	 * A null, empty or whitespace-only name is stored as null; any other value is kept untrimmed,
	 * e.g. " id " stays " id " while "  " becomes null. The three setters below follow the same
	 * rule.
	 */
	public void setIdVar(String idVar) {
		if (idVar != null && !idVar.trim().equals("")) {
			this.idVar = idVar;
		} else {
			this.idVar = null;
		}
	}

	public void setUserVar(String userVar) {
		if (userVar != null && !userVar.trim().equals("")) {
			this.userVar = userVar;
		} else {
			this.userVar = null;
		}
	}

	public void setPrjVar(String prjVar) {
		if (prjVar != null && !prjVar.trim().equals("")) {
			this.prjVar = prjVar;
		} else {
			this.prjVar = null;
		}
	}

	public void setExitVar(String exitVar) {
		if (exitVar != null && !exitVar.trim().equals("")) {
			this.exitVar = exitVar;
		} else {
			this.exitVar = null;
		}
	}

	public boolean isDebugMode() {
		return debug;
	}

	public String getIdVar() {
		return idVar;
	}

	public String getUserVar() {
		return userVar;
	}

	public String getPrjVar() {
		return prjVar;
	}

	public String getExitVar() {
		return exitVar;
	}

	public String getInitCommand() {
		return initCommand;
	}

	/**
	 * Adds this node's attributes to the element built by the superclass. The debug and sharing
	 * flags are always written and the other fields only when non-null, so reloading through the
	 * element constructor restores the same values.
	 */
	public XMLElement toXMLElement() {
		XMLElement nodeElement = super.toXMLElement();
		if (mFile != null) {
			nodeElement.setStringAttribute(MFILE_ATTR, mFile.toString());
		}
		nodeElement.setBooleanAttribute(DEBUG_ATTR, debug);
		if (initCommand != null) {
			nodeElement.setStringAttribute(INIT_ATTR, initCommand);
		}
		if (idVar != null) {
			nodeElement.setStringAttribute(ID_VAR_ATTR, idVar);
		}
		if (userVar != null) {
			nodeElement.setStringAttribute(USER_VAR_ATTR, userVar);
		}
		if (prjVar != null) {
			nodeElement.setStringAttribute(PRJ_VAR_ATTR, prjVar);
		}
		if (exitVar != null) {
			nodeElement.setStringAttribute(EXIT_VAR_ATTR, exitVar);
		}
		nodeElement.setBooleanAttribute(SHARE_WORKSPACE_ATTR,
				isShareWorkspace());
		return nodeElement;
	}

	public void validate(LogicValidator logicValidator) {
		super.validate(logicValidator);

		// The executable warning needs all three conditions: a non-Windows system, no executable
		// in the preferences, and the grid switched off. On Windows, or with the grid on, it is
		// never raised.
		if (!ShellEnvironment.isWindowsSystem()
				&& MatlabNodeManager.getNodePreferences()
						.getMatlabExecutableFile() == null && !useGridSystem()) {
			logicValidator.addLogicWarning(MISSING_MATLAB_EXECUTABLE, this);
		}
		checkFileExistance(mFile, logicValidator,
				MatlabGNodeEditor.SCRIPT);
		// Each data node wired to the input connector needs a named port on this node, looked up
		// by that node's id. A missing or blank name is an error naming the data node, and a
		// reserved word is an error naming the variable. Nodes that are not data nodes are
		// skipped.
		for (Node node : getInNodes(getOtherInputConnector())) {
			if (node instanceof DataNode) {
				NamePort nport = (NamePort) getPort(1, node.getIdObj());

				if (nport == null || nport.getName().trim().length() == 0) {
					logicValidator.addLogicError(MISSING_MATLAB_VAR + ": "
							+ node.getName(), this);
				} else {
					if (RESERVED_WORDS.contains(nport.getName())) {
						logicValidator.addLogicError(ILLEGAL_VAR_NAME + ": "
								+ nport.getName(), this);
					}
				}
				
			}
		}
		// Same checks for data nodes on the output connector, with the output-side port index.
		for (Node node : getOutNodes(getOtherOutputConnector())) {
			if (node instanceof DataNode) {
				NamePort nport = (NamePort) getPort(3,
						node.getIdObj());

				if (nport == null || nport.getName().trim().length() == 0) {
					logicValidator.addLogicError(MISSING_MATLAB_VAR + ": "
							+ node.getName(), this);
				} else {
					if (RESERVED_WORDS.contains(nport.getName())) {
						logicValidator.addLogicError(ILLEGAL_VAR_NAME + ": "
								+ nport.getName(), this);
					}
				}
			}
		}

		// Node-level variable names get only the reserved-word check; null means the variable is
		// unused and is not an error.
		if (idVar != null && RESERVED_WORDS.contains(idVar)) {
			logicValidator.addLogicError(ILLEGAL_VAR_NAME + ": " + idVar, this);
		}
		if (userVar != null && RESERVED_WORDS.contains(userVar)) {
			logicValidator.addLogicError(ILLEGAL_VAR_NAME + ": " + userVar,
					this);
		}
		if (prjVar != null && RESERVED_WORDS.contains(prjVar)) {
			logicValidator.addLogicError(ILLEGAL_VAR_NAME + ": " + prjVar, this);
		}
		if (exitVar != null && RESERVED_WORDS.contains(exitVar)) {
			logicValidator
					.addLogicError(ILLEGAL_VAR_NAME + ": " + exitVar, this);
		}
		// A node loaded from XML can carry a true sharing flag even when the feature flag is
		// false; that case gets a warning here.
		if (isShareWorkspace() && !SHARE_WORKSPACE_PROPERTY) {
			logicValidator.addLogicWarning(
					UNSUPPORTED_PROPERTY_WARNING, this);
		}
	}

	/**
	 * Sizes other than 16, 24, 36 and 48 fall back to ICON24, e.g. getIcon(32) returns ICON24.
	 */
	public ImageIcon getIcon(int size) {
		switch (size) {
		case 16:
			return ICON16;
		case 24:
			return ICON24;
		case 36:
			return ICON36;
		case 48:
			return ICON48;
		default:
			return ICON24;
		}
	}

	public boolean isShareWorkspace() {
		return shareWorkspace;
	}

	public void setShareWorkspace(boolean shareWorkspace) {
		this.shareWorkspace = shareWorkspace;
	}
}
