/*
 * A workflow node that runs an Octave script. It keeps a script URI, a debug flag, an init command
 * and three optional variable names, writes them as XML attributes, and reads them back in the XML
 * constructor. validate warns when no Octave executable is configured and checks that the script
 * file exists. It also requires each data connection to have a non-blank variable name, and
 * rejects data-connection names and the optional names that are reserved words. The accepted data
 * types and the icon for each size are fixed.
 */
package it.velrotix.integration.octave.workflow;

import it.velrotix.integration.octave.workflow.gui.swing.OctaveGNodeEditor;
import it.velrotix.integration.octave.workflow.library.OctaveNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.net.URI;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class OctaveNode extends ExitApplicationNode {

	/**
	 * Names refused as variable names: Octave keywords plus a few predefined constants; the lookup
	 * is exact and case-sensitive, so "Pi" or "END" are not caught.
	 */
	private static final HashSet<String> RESERVED_WORDS=
			new HashSet<String>();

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

	public static final ImageIcon ICON16 = OctaveNodeManager.getIcon("octave.icon.16");
	public static final ImageIcon ICON24 = OctaveNodeManager.getIcon("octave.icon.24");
	public static final ImageIcon ICON36 = OctaveNodeManager.getIcon("octave.icon.36");
	public static final ImageIcon ICON48 = OctaveNodeManager.getIcon("octave.icon.48");

	/**
	 * Message texts are fetched once, when the class loads.
	 */
	private static final String MISSING_OCTAVE_EXECUTABLE=
			OctaveNodeManager.getString("octave.error.no.executable");

	private static final String MISSING_OCTAVE_VAR=
			OctaveNodeManager.getString("octave.error.missing.name.variable");

	private static final String ILLEGAL_VAR_NAME=
			OctaveNodeManager.getString("octave.error.illegal.name.iovar");

	public static final String MFILE_ATTR = "mfile";
	public static final String DEBUG_ATTR = "debug";
	public static final String INIT_ATTR = "initcmd";
	public static final String ID_VAR_ATTR = "idvar";
	public static final String USER_VAR_ATTR = "uservar";
	public static final String PRJ_VAR_ATTR = "prjvar";

	private static final String PREFIX = "Octave";

	private URI mFile;
	private boolean debug = false;
	private String initCommand;
	private String idVar;
	private String userVar;
	private String prjVar;

	public OctaveNode(WorkflowGeometry workflowGeometry, int subsystem,
			int x, int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
	}

	/**
	 * Absent attributes leave fields null and debug false; the variable names are stored as read,
	 * so a blank attribute is not turned into null the way the setters do it.
	 */
	public OctaveNode(WorkflowGeometry workflowGeometry,
			XMLElement nodeElement) throws IllegalArgumentException {
		super(workflowGeometry, nodeElement);

		if (nodeElement.getStringAttribute(MFILE_ATTR) != null) {
			mFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(MFILE_ATTR));
		}
		debug = nodeElement.getBooleanAttribute(DEBUG_ATTR, false);
		initCommand = nodeElement.getStringAttribute(INIT_ATTR);
		idVar = nodeElement.getStringAttribute(ID_VAR_ATTR);
		userVar = nodeElement.getStringAttribute(USER_VAR_ATTR);
		prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR);
	}

	public URI getMFile() {
		return mFile;
	}

	/**
	 * Unlike the other setters, changing the script also calls invalidate().
	 */
	public void setMFile(URI mFile) {
		this.mFile = mFile;
		invalidate();
	}

	public double getIndex() {
		return 120;
	}

	/**
	 * The check compares exact classes, so for example Integer, float[] or int[] are refused.
	 */
	public boolean acceptInputData(Class dataType) {
		return (dataType == Double.class || dataType == String.class ||
				dataType == double[].class || dataType == double[][].class);
	}

	public boolean acceptOutputData(Class dataType) {
		return (dataType == Double.class || dataType == String.class ||
				dataType == double[].class || dataType == double[][].class);
	}

	public void setDebugMode(boolean debug) {
		this.debug = debug;
	}

	public void setInitCommand(String initCommand) {
		this.initCommand = initCommand;
	}

	/**
	 * A null or whitespace-only name is stored as null, and toXMLElement then writes no attribute
	 * for it.
	 */
	public void setIdVar(String idVar) {
		if (idVar == null || idVar.trim().equals(""))
			this.idVar = null;
		else
			this.idVar = idVar;
	}

	public void setUserVar(String userVar) {
		if (userVar == null || userVar.trim().equals(""))
			this.userVar = null;
		else
			this.userVar = userVar;
	}

	public void setPrjVar(String prjVar) {
		if (prjVar == null || prjVar.trim().equals(""))
			this.prjVar = null;
		else
			this.prjVar = prjVar;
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

	public String getInitCommand() {
		return initCommand;
	}

	/**
	 * Optional attributes are written only when non-null, which matches the constructor leaving
	 * absent ones null; debug is always written.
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
		return nodeElement;
	}

	public void validate(LogicValidator validator) {
		super.validate(validator);
		// A missing executable is reported only as a warning, so validation still passes.
		if (OctaveNodeManager.getNodePreferences().getOctaveExecutableFile() == null)
			validator.addLogicWarning(MISSING_OCTAVE_EXECUTABLE, this);

		checkFileExistance(mFile, validator, OctaveGNodeEditor.SCRIPT);

		// Names for incoming data nodes are read with getPort(1, ...) and for outgoing ones with
		// getPort(3, ...); a missing port or blank name is one error, a reserved name another, and
		// the cast fails if the port is not a NamePort.
		for (Node node:this.getInNodes(this.getOtherInputConnector())) {
			if (node instanceof DataNode) {
				NamePort stringPort = (NamePort)this.getPort(1, node.getIdObj());
				if (stringPort == null || stringPort.getName().trim().length() == 0)
					validator.addLogicError(MISSING_OCTAVE_VAR + ": " + node.getName(), this);
				else if (RESERVED_WORDS.contains(stringPort.getName()))
					validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
			}
		}

		for (Node node:this.getOutNodes(this.getOtherOutputConnector())) {
			if (node instanceof DataNode) {
				NamePort stringPort = (NamePort)this.getPort(3, node.getIdObj());
				if (stringPort == null || stringPort.getName().trim().length() == 0)
					validator.addLogicError(MISSING_OCTAVE_VAR + ": " + node.getName(), this);
				else if (RESERVED_WORDS.contains(stringPort.getName()))
					validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
			}
		}

		// Optional names are checked only against the reserved list and only when non-null; a
		// blank name is not reported.
		if (idVar != null && RESERVED_WORDS.contains(idVar))
			validator.addLogicError(ILLEGAL_VAR_NAME + ": " + idVar, this);
		if (userVar != null && RESERVED_WORDS.contains(userVar))
			validator.addLogicError(ILLEGAL_VAR_NAME + ": " + userVar, this);
		if (prjVar != null && RESERVED_WORDS.contains(prjVar))
			validator.addLogicError(ILLEGAL_VAR_NAME + ": " + prjVar, this);
	}

	/**
	 * Any size other than 16, 24, 36 or 48 falls back to ICON24; for example, 32 returns ICON24.
	 */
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
		return ICON24;
	}
}
