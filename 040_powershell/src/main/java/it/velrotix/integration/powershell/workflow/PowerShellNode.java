/*
 * Configures a PowerShell script step in a workflow and reads and writes that configuration as an
 * XML element. The settings are a process priority class, a script charset, a line terminator, a
 * fork flag, the script file URI and three variable names. The XML constructor reads each
 * attribute with a fallback default, and toXMLElement writes them back. When the XML has no script
 * attribute, the constructor tries to move a legacy script from the user data directory to the
 * default embedded URI. validate reports a missing script, an unsupported charset, and linked data
 * nodes whose port names are blank or reserved.
 */
package it.velrotix.integration.powershell.workflow;

import it.velrotix.integration.powershell.workflow.gui.swing.PowerShellGNodeEditor;
import it.velrotix.integration.powershell.workflow.library.PowerShellNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class PowerShellNode extends ExitApplicationNode {

    /**
     * Holds only lowercase words, because validate lowercases each port name with Locale.ENGLISH
     * before the lookup; an uppercase entry here would never match.
     */
    private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();

    //RESERVED WORDS THAT CAN'T BE USED AS VARIABLES NAMES
    static {
	// StringTokenizer with default delimiters splits on whitespace, so the leading and trailing
	// spaces yield no empty tokens. A repeated word just collapses in the set. New words must stay
	// lowercase and space-separated.
	String POWERSHELL_RESERVED_WORDS = " assembly base begin break catch class command configuration continue " + //
		"data define do dynamicparam else elseif end enum exit filter finally for foreach from function hidden " + //
		"if in inlinescript interface module namespace parallel param private process public return sequence " + //
		"static switch throw trap try type until using var while workflow true false null cwd " + //
		"design_id ";

	StringTokenizer tokenizer = new StringTokenizer(POWERSHELL_RESERVED_WORDS);
	while (tokenizer.hasMoreTokens()) {
	    RESERVED_WORDS.add(tokenizer.nextToken());
	}
    }

    private static final String DESIGN_ID = "DESIGN_ID";
    private static final String VELROTIX_USER = "VELROTIX_USER";
    private static final String PROJECT_NAME = "PROJECT_NAME";

    public static final ImageIcon ICON16 = PowerShellNodeManager.getIcon("powershell.icon.16");
    public static final ImageIcon ICON24 = PowerShellNodeManager.getIcon("powershell.icon.24");
    private static final ImageIcon ICON36 = PowerShellNodeManager.getIcon("powershell.icon.36");
    private static final ImageIcon ICON48 = PowerShellNodeManager.getIcon("powershell.icon.48");

    private static final String MISSING_VAR_NAME = PowerShellNodeManager.getString("powershell.error.missing.var.name");
    private static final String ILLEGAL_VAR_NAME = PowerShellNodeManager.getString("powershell.error.illegal.name.iovar");

    public static final String ID_VAR_ATTR = "idvar";
    public static final String USER_VAR_ATTR = "uservar";
    public static final String PRJ_VAR_ATTR = "prjvar";

    public static final String SCRIPT_FILE_ATTR = "scriptfile";

    public static final String CHARSET_ATTR = "charset";
    public static final String TERMINATION_ATTR = "termination";

    public static final String LAST_MODIFIED_ATTR = "lastmodified";

    public static final String PRIORITY_ATTR = "priority";

    // Windows process priority classes

    public static final int HIGH = 0x0080; // High priority class. This value is 128 in decimal.
    /**
     * These constants are not in numeric order of strength, and setPriority stores any int without
     * checking that it is one of them.
     */
    public static final int ABOVENORMAL = 0x8000; // Above Normal priority class. This value is 32768 in decimal.
    public static final int NORMAL = 0x0020; // Normal priority class (no boost). This value is 32 in decimal.
    public static final int BELOWNORMAL = 0x4000; // Below Normal priority class. This value is 16384 in decimal.
    public static final int LOW = 0x0040; // Idle priority class. This value is 64 in decimal.

    private static final String PREFIX = "Powershell";
    public static final String POWERSHELL_SCRIPT_NAME = PowerShellNodeManager.getString("powershell.job.script.name");

    private static final String CHARSET_NOT_SUPPORTED = PowerShellNodeManager.getString("powershell.error.unsupportedcharset");
    private static final String ILLEGAL_CHARSET = PowerShellNodeManager.getString("powershell.error.illegalcharset");
    private static final String US_ASCII = "US-ASCII";

    /**
     * Persisted under the literal attribute name "fork", not a named constant, in both the XML
     * constructor and toXMLElement.
     */
    private boolean fork = true;

    private int priority = NORMAL;

    private String charset = US_ASCII; //$NON-NLS-1$

    /**
     * Derived from the platform's line.separator property. The XML constructor passes this
     * already-initialised value as the default, so a node saved without the attribute gets the
     * separator of the loading machine.
     */
    private LineSeparator termination = LineSeparator.getLineSeparator(System.getProperty("line.separator"));

    /**
     * When a saved node lacks the attribute, the XML constructor also falls back to the current
     * time, so such a node reports its load time.
     */
    private long lastModified = System.currentTimeMillis();

    /**
     * A setter given a blank name turns these to null, and toXMLElement then omits the attribute.
     * On reload the default comes back, so setIdVar("") followed by save and load gives
     * "DESIGN_ID" again.
     */
    private String idVar = DESIGN_ID;
    private String userVar = VELROTIX_USER;
    private String prjVar = PROJECT_NAME;

    private static URI defaultScriptURI;

    private URI scriptFile = null;

    static {
	// This static block runs after POWERSHELL_SCRIPT_NAME is initialised, because static
	// initialisers run in textual order. Moving it above that field would build the URI from a
	// null name.
	defaultScriptURI = NodeFileProperty.createEmbeddedURI(SCRIPT_FILE_ATTR, POWERSHELL_SCRIPT_NAME);

    }

    public PowerShellNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
	super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    public PowerShellNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
	super(workflowGeometry, nodeElement);

	priority = nodeElement.getIntAttribute(PRIORITY_ATTR, NORMAL);
	termination = nodeElement.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);
	charset = nodeElement.getStringAttribute(CHARSET_ATTR, US_ASCII);
	lastModified = nodeElement.getLongAttribute(LAST_MODIFIED_ATTR, System.currentTimeMillis());
	idVar = nodeElement.getStringAttribute(ID_VAR_ATTR, DESIGN_ID);

	userVar = nodeElement.getStringAttribute(USER_VAR_ATTR, VELROTIX_USER);
	prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR, PROJECT_NAME);

	fork = nodeElement.getBooleanAttribute("fork", true);

	// A present attribute, even a blank one, takes this branch, so the legacy migration below runs
	// only when the attribute is absent.
	if (nodeElement.getStringAttribute(SCRIPT_FILE_ATTR) != null) {
	    scriptFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(SCRIPT_FILE_ATTR));
	} else { // node created before embedded file property: keep compatibility
	    try {
		File oldFile = getOldScriptFile();
		if (oldFile.exists()) {
		    scriptFile = defaultScriptURI;
		    // The target's parent directories are created first, since File.renameTo does not
		    // create them. The boolean result of renameTo is ignored, so scriptFile keeps the
		    // default URI even if the move fails.
		    getUriHandler().resolve(scriptFile).getParentFile().mkdirs();
		    oldFile.renameTo(getUriHandler().resolve(scriptFile));
		}
	    } catch (Exception e) {
		// nothing here, just trying to migrate from old architecture
	    }
	}

    }

    /**
     * This method should be used only when migrating old projects, in order to upgrade to embedded script file handling
     * 
     * @return supposed script file in the user data directory, not from URI
     */
    public File getOldScriptFile() {
	// Built from the user data directory and the localized script name, not from scriptFile, so it
	// only matches where older projects kept the script.
	return new File(getUsrDataDir(), POWERSHELL_SCRIPT_NAME);
    }

    public double getIndex() {
	return 110;
    }

    /**
     * Charset.isSupported throws IllegalCharsetNameException for a syntactically bad name, which
     * is mapped to a separate message. For example, "UTF-8" is stored, and "utf 8" raises
     * ILLEGAL_CHARSET. On any failure the previous charset is kept.
     */
    public void setCharset(String charset) throws IllegalArgumentException {
	try {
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

    public int getPriority() {
	return priority;
    }

    public void setPriority(int priority) {
	this.priority = priority;

    }

    public void setTermination(LineSeparator termination) {
	this.termination = termination;
    }

    public LineSeparator getTermination() {
	return termination;
    }

    /**
     * Blank or whitespace-only input becomes null, which toXMLElement treats as "do not write". A
     * non-blank value is stored as given, untrimmed.
     */
    public void setIdVar(String idVar) {
	if (idVar == null || idVar.trim().equals("")) {
	    this.idVar = null;
	} else {
	    this.idVar = idVar;
	}

    }

    public void setUserVar(String userVar) {
	if (userVar == null || userVar.trim().equals("")) {
	    this.userVar = null;
	} else {
	    this.userVar = userVar;
	}
    }

    public void setPrjVar(String prjVar) {
	if (prjVar == null || prjVar.trim().equals("")) {
	    this.prjVar = null;
	} else {
	    this.prjVar = prjVar;
	}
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

    public void setFork(boolean fork) {
	this.fork = fork;

    }

    public boolean isFork() {
	return fork;
    }

    public boolean acceptInputData(Class<?> dataType) {
	// Compares exact classes, so only Double and String links are accepted for input, and
	// acceptOutputData applies the same rule to outputs.
	return dataType == Double.class || dataType == String.class;
    }

    public boolean acceptOutputData(Class<?> dataType) {
	return dataType == Double.class || dataType == String.class;
    }

    @Override
    public XMLElement toXMLElement() {
	// The superclass writes its attributes first, and the node-specific ones are added to the same
	// element.
	XMLElement nodeElement = super.toXMLElement();

	nodeElement.setIntAttribute(PRIORITY_ATTR, getPriority());
	nodeElement.setStringAttribute(CHARSET_ATTR, getCharset());
	nodeElement.setEnumAttribute(TERMINATION_ATTR, getTermination());
	nodeElement.setLongAttribute(LAST_MODIFIED_ATTR, lastModified);
	nodeElement.setBooleanAttribute("fork", fork);

	// A null URI writes no attribute, which on reload sends the XML constructor down the
	// legacy-migration branch.
	if (scriptFile != null) {
	    nodeElement.setStringAttribute(SCRIPT_FILE_ATTR, scriptFile.toString());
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

    public URI getScriptFile() {
	return scriptFile;
    }

    public void setScriptFile(URI scriptFile) {
	this.scriptFile = scriptFile;
    }

    @Override
    public void validate(LogicValidator logicValidator) {
	super.validate(logicValidator);

	// Checks the current scriptFile, which may be null when neither an attribute nor a legacy file
	// was found.
	checkFileExistance(scriptFile, logicValidator, PowerShellGNodeEditor.POWERSHELL_SCRIPT);

	// Needed because a charset read by the XML constructor never passes through setCharset, so an
	// unsupported stored value is only reported here.
	if (!Charset.isSupported(charset)) {
	    logicValidator.addLogicError(CHARSET_NOT_SUPPORTED + ": " + charset, this);
	}

	// Every data node linked on the other input connector needs a non-blank name on port 1, and
	// that name must not be in RESERVED_WORDS. The lookup ignores case.
	for (Node inNode : getInNodes(getOtherInputConnector())) {
	    if (inNode instanceof DataNode) {
		// The port is looked up by index and the linked node's id, then cast to NamePort. A null
		// result is reported as a missing name.
		NamePort stringPort = (NamePort) getPort(1, inNode.getIdObj());
		if (stringPort == null || stringPort.getName().trim().length() == 0) {
		    logicValidator.addLogicError(MISSING_VAR_NAME + ": " + inNode.getName(), this);
		} else {
		    if (RESERVED_WORDS.contains(stringPort.getName().toLowerCase(Locale.ENGLISH))) {
			logicValidator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
		    }
		}
	    }
	}

	// Applies the same blank and reserved-name checks to data nodes linked on the other output
	// connector, using port index 3 instead of 1.
	for (Node outNode : getOutNodes(getOtherOutputConnector())) {
	    if (outNode instanceof DataNode) {
		NamePort stringPort = (NamePort) getPort(3, outNode.getIdObj());
		if (stringPort == null || stringPort.getName().trim().length() == 0) {
		    logicValidator.addLogicError(MISSING_VAR_NAME + ": " + outNode.getName(), this);
		} else {
		    if (RESERVED_WORDS.contains(stringPort.getName().toLowerCase(Locale.ENGLISH))) {
			logicValidator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
		    }
		}
	    }
	}

    }

    public long getLastModified() {
	return lastModified;
    }

    public void setLastModified(long lastModified) {
	this.lastModified = lastModified;
    }

    /**
     * Any size other than 16, 24, 36 or 48 falls through to the 24-pixel icon; for example
     * getIcon(32) returns ICON24.
     */
    public ImageIcon getIcon(int size) {
	ImageIcon nodeIcon = null;
	switch (size) {
	case 16:
	    nodeIcon = ICON16;
	    break;
	case 24:
	    nodeIcon = ICON24;
	    break;
	case 36:
	    nodeIcon = ICON36;
	    break;
	case 48:
	    nodeIcon = ICON48;
	    break;

	default:
	    nodeIcon = ICON24;
	}
	return nodeIcon;
    }

}
