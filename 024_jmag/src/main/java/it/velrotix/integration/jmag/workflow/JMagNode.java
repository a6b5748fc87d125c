/*
 * Stores the settings of a workflow node that runs a JMag application: a model file, optional
 * macro files to run before and after, image export flags, the names of four variables, a sleep
 * interval, a charset and a line terminator. One constructor builds a fresh node, and the other
 * reloads one from an XMLElement using the same attribute keys and defaults that toXMLElement
 * writes, so a save followed by a load keeps these settings. validate checks the referenced files
 * and requires every connected DataNode to have a JMagPort with a non-blank name. Charset and
 * termination are only held in memory: this class neither reads nor writes them in XML.
 */
package it.velrotix.integration.jmag.workflow;

import it.velrotix.integration.jmag.props.JMagPort;
import it.velrotix.integration.jmag.workflow.library.JMagNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * <code>ExitApplicationNode</code> that represents a JMag application.
 */
public class JMagNode extends ExitApplicationNode {

	/**
	 * Messages are looked up once, when the class loads. setCharset and validate use them.
	 */
	private static final String CHARSET_NOT_SUPPORTED = JMagNodeManager
			.getString("jmag.error.unsupported.charset");
	private static final String ILLEGAL_CHARSET = JMagNodeManager
			.getString("jmag.error.illegal.charset");
	private static final String MISSING_JMAG_PARAMETERS = JMagNodeManager
			.getString("jmag.error.parameter.missing");

	/**
	 * Attribute keys of the node's XML element. They are shared by the loading constructor and
	 * toXMLElement, so renaming one changes the saved format.
	 */
	public static final String MODEL_ATTR = "model";
	public static final String STORE_MODEL_ATTR = "storemodel";
	public static final String KEEP_ALIVE_ATTR = "keepalive";
	public static final String WARNINGASERROR_ATTR = "warningAsError";
	public static final String KILLONEXIT_ATTR = "killOnExit";
	public static final String RELATIVE_ATTR = "relative";
	public static final String MACRO_BEFORE_ATTR = "macrobefore";
	public static final String MACRO_AFTER_ATTR = "macroafter";

	public static final String US_ASCII = "US-ASCII";

	public static final String PREFIX = "JMag";

	private static final String SAVERUN_ATTR = "saveRun";
	private static final String CWD_VAR_ATTR = "cwd";

	private static final String ID_VAR_ATTR = "idvar";

	private static final String USER_VAR_ATTR = "uservar";

	private static final String PRJ_VAR_ATTR = "prjvar";
	private static final String SLEEP_SECONDS = "sleepSeconds";

	/**
	 * toXMLElement writes these three keys as string literals of the same values, so a change here
	 * must be matched there.
	 */
	private static final String EXPORT_BMP_ATTR = "exportbmp";
	private static final String EXPORT_PNG_ATTR = "exportpng";
	private static final String EXPORT_JPG_ATTR = "exportjpg";

	// default values
	private static final String APPL_PWD = "APPL_PWD";
	private static final String DESIGN_ID = "DESIGN_ID";
	private static final String VELROTIX_USER = "VELROTIX_USER";
	private static final String PROJECT_NAME = "PROJECT_NAME";

	public static final String INTROSPECTION_FILE_NAME = "introspection.xml";

	/**
	 * Starts as US-ASCII and can only be replaced through setCharset, which checks the name first.
	 */
	private String charset = US_ASCII;
	private LineSeparator termination = LineSeparator
			.getLineSeparator(System.getProperty("line.separator"));

	// icon
	public static final ImageIcon ICON16 = JMagNodeManager
			.getIcon("jmag.icon.16");
	public static final ImageIcon ICON24 = JMagNodeManager
			.getIcon("jmag.icon.24");
	public static final ImageIcon ICON36 = JMagNodeManager
			.getIcon("jmag.icon.36");
	public static final ImageIcon ICON48 = JMagNodeManager
			.getIcon("jmag.icon.48");

	private boolean warningAsError;
	private boolean killOnExit;

	/**
	 * These initial values match the defaults the loading constructor passes to
	 * getBooleanAttribute.
	 */
	private boolean saveRun = true;
	private boolean exportJPG = false;
	private boolean exportPNG = false;
	private boolean exportBMP = false;

	private String cwdVar = APPL_PWD;
	private String idVar = DESIGN_ID;
	private String userVar = VELROTIX_USER;
	private String prjVar = PROJECT_NAME;
	private Double sleepSeconds = 1.0;

	private URI modelFile;

	private URI macroBeforeFile;

	private URI macroAfterFile;

	/**
	 * Fresh node named with PREFIX and placed on the grid. All other settings keep their field
	 * initial values.
	 */
	public JMagNode(WorkflowGeometry workflowGeometry, int subsystem, int x,
			int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
		setUseGrid(true);
	}

	/**
	 * Loading path: the super constructor restores the common node state, and this one restores
	 * the JMag settings.
	 */
	public JMagNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) {
		super(workflowGeometry, nodeElement);

		// load modelFile only if the key exists
		if (nodeElement.getStringAttribute(MODEL_ATTR) != null) {
			modelFile = NodeFileURIHandler.fromString(nodeElement
					.getStringAttribute(MODEL_ATTR));
		}

		if (nodeElement.getStringAttribute(MACRO_AFTER_ATTR) != null) {
			macroAfterFile = NodeFileURIHandler.fromString(nodeElement
					.getStringAttribute(MACRO_AFTER_ATTR));
		}

		if (nodeElement.getStringAttribute(MACRO_BEFORE_ATTR) != null) {
			macroBeforeFile = NodeFileURIHandler.fromString(nodeElement
					.getStringAttribute(MACRO_BEFORE_ATTR));
		}

		// A missing attribute falls back to the same value as the field's initial value. For
		// example, an element without saveRun loads with saveRun true.
		warningAsError = nodeElement.getBooleanAttribute(WARNINGASERROR_ATTR,
				false);
		saveRun = nodeElement.getBooleanAttribute(SAVERUN_ATTR, true);
		killOnExit = nodeElement.getBooleanAttribute(KILLONEXIT_ATTR, false);

		cwdVar = nodeElement.getStringAttribute(CWD_VAR_ATTR, APPL_PWD);
		idVar = nodeElement.getStringAttribute(ID_VAR_ATTR, DESIGN_ID);
		userVar = nodeElement.getStringAttribute(USER_VAR_ATTR, VELROTIX_USER);
		prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR, PROJECT_NAME);
		exportBMP = nodeElement.getBooleanAttribute(EXPORT_BMP_ATTR, false);
		exportJPG = nodeElement.getBooleanAttribute(EXPORT_JPG_ATTR, false);
		exportPNG = nodeElement.getBooleanAttribute(EXPORT_PNG_ATTR, false);
		sleepSeconds = nodeElement.getDoubleAttribute(SLEEP_SECONDS, 1.0);

	}

	public boolean isExportJPG() {
		return exportJPG;
	}

	public void setExportJPG(boolean exportJPG) {
		this.exportJPG = exportJPG;
	}

	public boolean isExportPNG() {
		return exportPNG;
	}

	public void setExportPNG(boolean exportPNG) {
		this.exportPNG = exportPNG;
	}

	public boolean isExportBMP() {
		return exportBMP;
	}

	public void setExportBMP(boolean exportBMP) {
		this.exportBMP = exportBMP;
	}

	public String getCwdVar() {
		return cwdVar;
	}

	public Double getSleepSeconds() {
		return sleepSeconds;
	}

	public void setSleepSeconds(Double sleepSeconds) {
		this.sleepSeconds = sleepSeconds;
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

	public void setMacroBefore(URI macroBefore) {
		macroBeforeFile = macroBefore;
	}

	/**
	 * A null or whitespace-only name is stored as null. toXMLElement then omits the attribute, so
	 * a reload restores "APPL_PWD". For example, "  " becomes null, then no cwd attribute is
	 * written, then "APPL_PWD" is loaded.
	 */
	public void setCwdVar(String cwdVar) {
		if (cwdVar == null || cwdVar.trim().equals(""))
			this.cwdVar = null;
		else
			this.cwdVar = cwdVar;
	}

	/**
	 * Same blank-to-null rule; a reload restores "DESIGN_ID".
	 */
	public void setIdVar(String idVar) {
		if (idVar == null || idVar.trim().equals(""))
			this.idVar = null;
		else
			this.idVar = idVar;
	}

	/**
	 * Same blank-to-null rule; a reload restores "VELROTIX_USER".
	 */
	public void setUserVar(String userVar) {
		if (userVar == null || userVar.trim().equals(""))
			this.userVar = null;
		else
			this.userVar = userVar;
	}

	/**
	 * Same blank-to-null rule; a reload restores "PROJECT_NAME".
	 */
	public void setPrjVar(String prjVar) {
		if (prjVar == null || prjVar.trim().equals(""))
			this.prjVar = null;
		else
			this.prjVar = prjVar;
	}

	public boolean isKillOnExit() {
		return killOnExit;
	}

	public void setKillOnExit(boolean killOnExit) {
		this.killOnExit = killOnExit;
	}
	public URI getMacroBefore() {
		return macroBeforeFile;
	}

	public void setMacroAfter(URI macroAfter) {
		macroAfterFile = macroAfter;
	}

	public URI getMacroAfter() {
		return macroAfterFile;
	}

	/**
	 * This is the only setter here that calls invalidate() after changing state.
	 */
	public void setModelFile(URI modelFile) {
		this.modelFile = modelFile;
		invalidate();
	}

	public URI getModelFile() {
		return modelFile;
	}

	public void setWarningAsError(boolean warningAsError) {
		this.warningAsError = warningAsError;
	}

	public boolean isWarningAsError() {
		return warningAsError;
	}

	public LineSeparator getTermination() {
		return termination;
	}

	public void setTermination(LineSeparator termination) {
		this.termination = termination;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		// Charset.isSupported returns false for a well-formed but unknown name and throws
		// IllegalCharsetNameException for a malformed one. Both cases become an
		// IllegalArgumentException with a localized message, and the current charset is left
		// unchanged.
		try {
			if (!Charset.isSupported(charset))
				throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
		} catch (IllegalCharsetNameException e) {
			throw new IllegalArgumentException(ILLEGAL_CHARSET);
		}
		this.charset = charset;
	}

	public boolean acceptInputData(Class<?> dataType) {
		// Exact class identity is used, so for example Integer or Double[] is rejected. Outputs
		// additionally allow double[][].
		return dataType == Double.class || dataType == String.class
				|| dataType == double[].class;
	}

	public boolean acceptOutputData(Class<?> dataType) {
		return dataType == Double.class || dataType == String.class
				|| dataType == double[][].class || dataType == double[].class;
	}

	public ImageIcon getIcon(int iconSize) {
		// Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon; for example, 32
		// returns ICON24.
		switch (iconSize) {
		case 16:
			return ICON16;
		case 48:
			return ICON48;
		case 24:
			return ICON24;
		case 36:
			return ICON36;
		default:
			return ICON24;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(LogicValidator validator) {
		// The inherited checks run first, then the file checks, then the port checks. Errors are
		// collected in the validator rather than thrown, so every problem is reported in one pass.
		super.validate(validator);

		// checks that modelFile exists
		checkFileExistance(getModelFile(), validator, "JMAG model");
		// The model file is always checked, while the macro files are checked only when set,
		// because they are optional.
		if (getMacroBefore() != null) {
			checkFileExistance(getMacroBefore(), validator, "Macro Before file");
		}
		if (getMacroAfter() != null) {
			checkFileExistance(getMacroAfter(), validator, "Macro After file");
		}

		// every connected data node needs a named port (1 = input, 3 = output)
		for (Node in : getInNodes(getOtherInputConnector())) {
			// Only DataNode neighbours need a port. Other node types connected here are skipped.
			if (!(in instanceof DataNode))
				continue;

			// The port is looked up by the neighbour's id and cast to JMagPort. The node is an
			// error when the port is missing or its name is empty after trimming.
			JMagPort p = (JMagPort) getPort(1, in.getIdObj());
			if (p != null && p.getName().trim().length() != 0)
				continue;

			validator.addLogicError(MISSING_JMAG_PARAMETERS + ": "
					+ in.getName(), this);
		}

		// The output side repeats the input check using port kind 3 and the other output
		// connector.
		for (Node out : getOutNodes(getOtherOutputConnector())) {
			if (!(out instanceof DataNode))
				continue;

			JMagPort p = (JMagPort) getPort(3, out.getIdObj());
			if (p != null && p.getName().trim().length() != 0)
				continue;

			validator.addLogicError(MISSING_JMAG_PARAMETERS + ": "
					+ out.getName(), this);
		}
	}

	@Override
	public XMLElement toXMLElement() {
		// Booleans and the sleep interval are always written. Strings and URIs are written only
		// when non-null, so a reload falls back to their defaults.
		XMLElement nodeElement = super.toXMLElement();

		nodeElement.setBooleanAttribute("exportbmp", exportBMP);
		nodeElement.setBooleanAttribute("exportpng", exportPNG);
		nodeElement.setBooleanAttribute("exportjpg", exportJPG);

		nodeElement.setBooleanAttribute(WARNINGASERROR_ATTR, warningAsError);
		nodeElement.setBooleanAttribute(SAVERUN_ATTR, saveRun);
		nodeElement.setBooleanAttribute(KILLONEXIT_ATTR, killOnExit);

		// sleepSeconds is unboxed here, so it must be non-null when saving.
		nodeElement.setDoubleAttribute(SLEEP_SECONDS, sleepSeconds);

		if (cwdVar != null)
			nodeElement.setAttribute(CWD_VAR_ATTR, cwdVar);
		if (idVar != null)
			nodeElement.setAttribute(ID_VAR_ATTR, idVar);
		if (userVar != null)
			nodeElement.setAttribute(USER_VAR_ATTR, userVar);
		if (prjVar != null)
			nodeElement.setAttribute(PRJ_VAR_ATTR, prjVar);

		// URIs are stored as their toString form, which the loading constructor passes back
		// through NodeFileURIHandler.fromString.
		if (modelFile != null)
			nodeElement.setStringAttribute(MODEL_ATTR, modelFile.toString());
		if (macroBeforeFile != null)
			nodeElement.setStringAttribute(MACRO_BEFORE_ATTR,
					macroBeforeFile.toString());
		if (macroAfterFile != null)
			nodeElement.setStringAttribute(MACRO_AFTER_ATTR,
					macroAfterFile.toString());

		return nodeElement;
	}

	public boolean isSaveRun() {
		return saveRun;
	}

	public void setSaveRun(boolean saveRun) {
		this.saveRun = saveRun;
	}

}
