/*
 * Represents a workflow node that runs a DOS batch script. It holds the run settings (priority,
 * charset, line ending, fork flag), the names of the variables it uses, an output file name and
 * the script location as a URI. One constructor builds a new node with defaults, and the other
 * rebuilds it from a saved XML element; toXMLElement writes the same attributes back, so the two
 * must stay in step. When reloading an element that has no script attribute, an older script file
 * in the user data directory is moved to the embedded default location. validate reports
 * configuration problems to a LogicValidator.
 */
package it.velrotix.integration.dosbatch.workflow;

import it.velrotix.integration.dosbatch.workflow.gui.swing.DOSBatchGNodeEditor;
import it.velrotix.integration.dosbatch.workflow.library.DOSBatchNodeManager;
import it.velrotix.procint.workflow.ConditionalExitApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
import it.velrotix.util.system.ShellEnvironment;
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
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class DOSBatchNode extends ConditionalExitApplicationNode {
	public final static Object MUTEX = new Object();
	private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();
	
	/**
	 * Each icon is loaded once, when the class loads, from a resource key; getIcon chooses among
	 * them by pixel size.
	 */
	public final static ImageIcon ICON16 = DOSBatchNodeManager.getIcon("dosbatch.icon.16"); //$NON-NLS-1$
	public final static ImageIcon ICON24 = DOSBatchNodeManager.getIcon("dosbatch.icon.24"); //$NON-NLS-1$
	public final static ImageIcon ICON36 = DOSBatchNodeManager.getIcon("dosbatch.icon.36"); //$NON-NLS-1$
	public final static ImageIcon ICON48 = DOSBatchNodeManager.getIcon("dosbatch.icon.48"); //$NON-NLS-1$

	public static final String DOS_CMD_LABEL = DOSBatchNodeManager.getString("dosbatch.job.cmd"); //$NON-NLS-1$
	/**
	 * Resolved once, when the class loads, from a resource-supplied label; validate warns on
	 * Windows when this comes back null.
	 */
	public static final File DOS_CMD = Resources.getGlobalFile(DOS_CMD_LABEL);
	public static final String DOSBATCH_DRIVER = DOSBatchNodeManager.getString("dosbatch.job.driver"); //$NON-NLS-1$
	public static final String DOSBATCH_SCRIPT_NAME = DOSBatchNodeManager.getString("dosbatch.job.script.name"); //$NON-NLS-1$
	public static final String DOSBATCH_DRIVER_NAME = DOSBatchNodeManager.getString("dosbatch.job.driver.name"); //$NON-NLS-1$

	/**
	 * These localized messages are used as prefixes in validate, followed by ": " and the
	 * offending value where there is one.
	 */
	private static final String MISSING_VAR_NAME = DOSBatchNodeManager
	.getString("dosbatch.error.missing.name.iovar"); //$NON-NLS-1$

	private static final String CHARSET_NOT_SUPPORTED = DOSBatchNodeManager
	.getString("dosbatch.error.unsupported.charset"); //$NON-NLS-1$
	private  static final String ILLEGAL_CHARSET = DOSBatchNodeManager
	.getString("dosbatch.error.illegal.charset"); //$NON-NLS-1$
	
	private static final String MISSING_CMD = DOSBatchNodeManager.getString("dosbatch.error.no.cmd"); //$NON-NLS-1$

	private static final String ILLEGAL_VAR_NAME = DOSBatchNodeManager
	.getString("dosbatch.error.illegal.name.iovar"); //$NON-NLS-1$

	private static final String MISSING_OUT_FILE_NAME = DOSBatchNodeManager
	.getString("dosbatch.error.missing.out.file.name"); //$NON-NLS-1$

	
	/**
	 * These attribute names are shared by the XML constructor and toXMLElement, so renaming one
	 * stops saved workflows from reading back that value; the fork flag uses the literal "fork" in
	 * both places.
	 */
	public static final String CHARSET_ATTR = "charset";  //$NON-NLS-1$
	public static final String TERMINATION_ATTR = "termination"; //$NON-NLS-1$
	public static final String LAST_MODIFIED_ATTR = "lastmodified"; //$NON-NLS-1$
	public static final String PRIORITY_ATTR = "priority"; //$NON-NLS-1$
	public static final String PWD_VAR_ATTR = "pwdvar"; //$NON-NLS-1$
	public static final String ID_VAR_ATTR = "idvar"; //$NON-NLS-1$
	public static final String USER_VAR_ATTR = "uservar"; //$NON-NLS-1$
	public static final String PRJ_VAR_ATTR = "prjvar"; //$NON-NLS-1$
	public static final String OUT_FILE_NAME_ATTR = "outfilename"; //$NON-NLS-1$
	public static final String SCRIPT_FILE_ATTR = "scriptfile"; //$NON-NLS-1$
	
	//TODO valutare se creare una classe separata per DOSBatch che definisce costanti e strg risorse relative a priorita'
	public static final String HIGH = "HIGH"; //$NON-NLS-1$
	/**
	 * Accepted priority values; setPriority stores whatever string it is given without checking it
	 * against these.
	 */
	public static final String ABOVENORMAL = "ABOVENORMAL"; //$NON-NLS-1$
	public static final String NORMAL = "NORMAL"; //$NON-NLS-1$
	public static final String BELOWNORMAL = "BELOWNORMAL"; //$NON-NLS-1$
	public static final String LOW = "LOW"; //$NON-NLS-1$
	
	private final static String PREFIX="DOSBatch";
	   
	     
	private String priority= NORMAL;
	/**
	 * Defaults to the display name of the JVM default charset, which is valid when created.
	 */
	private String charset = Charset.defaultCharset().displayName();
	private LineSeparator termination = LineSeparator.DOS;
	

	/**
	 * A new node takes its creation time; a reloaded node keeps the saved value, or the load time
	 * if none was saved.
	 */
	private long lastModified = System.currentTimeMillis();

	private static final String APPL_PWD = "APPL_PWD";
	private static final String DESIGN_ID = "DESIGN_ID";
	private static final String VELROTIX_USER = "VELROTIX_USER";
	private static final String PROJECT_NAME = "PROJECT_NAME";
	private static final String OUT_FILE_NAME="dosScript.env";
	private static final boolean DEFAULT_FORK = false;
	
	private boolean fork = DEFAULT_FORK;
	
	/**
	 * The setters store null for blank input, and toXMLElement skips null values, so after a save
	 * and reload a cleared name comes back as its default; for example, setPwdVar("  ") leads back
	 * to APPL_PWD.
	 */
	private String pwdVar = APPL_PWD;
	private String idVar = DESIGN_ID;
	private String userVar = VELROTIX_USER;
	
	private String prjVar = PROJECT_NAME;
	private String outFileName = OUT_FILE_NAME;
	
	/**
	 * Embedded URI that the XML constructor uses as the target when it moves an old-format script
	 * file.
	 */
	private static URI defaultScriptURI = NodeFileProperty.createEmbeddedURI(SCRIPT_FILE_ATTR, DOSBATCH_SCRIPT_NAME);
	/**
	 * Stays null until it is set or loaded, and is only written to XML when non-null.
	 */
	private URI scriptFile = null;

	/**
	 * Builds a new node with the DOSBatch name prefix and every setting at its default.
	 */
	public DOSBatchNode(WorkflowGeometry wfg, int subsystem, int x, int y) {
		super(wfg, PREFIX, subsystem, x, y);
	
		setUseGrid(true);
	}
	

	/**
	 * @see it.velrotix.workflow.Node#acceptInputData(Class)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean acceptInputData(Class dataType) {
		// Only Double and String values may flow in; acceptOutputData applies the same rule to
		// outgoing data.
		return dataType == Double.class || dataType == String.class;
	}

	/**
	 * @see it.velrotix.workflow.Node#acceptOutputData(Class)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean acceptOutputData(Class dataType) {
		return dataType == Double.class || dataType == String.class;
	}
	

	/**
	 * Constructor used when a saved workflow is reloaded back
	 */
	public DOSBatchNode(WorkflowGeometry wfg, XMLElement nodeEl)throws IllegalArgumentException {
		// The superclass reads the common node attributes first; each missing attribute below
		// falls back to the same default a new node gets.
		super(wfg, nodeEl);

		priority = nodeEl.getStringAttribute(PRIORITY_ATTR, NORMAL);
		termination = nodeEl.getEnumAttribute(LineSeparator.class,TERMINATION_ATTR,  termination);
		// Charset names loaded here bypass the check in setCharset, so validate checks them again.
		charset = nodeEl.getStringAttribute(CHARSET_ATTR, Charset.defaultCharset().displayName());
		lastModified =  nodeEl.getLongAttribute(LAST_MODIFIED_ATTR, System.currentTimeMillis());
		pwdVar = nodeEl.getStringAttribute(PWD_VAR_ATTR, APPL_PWD);
		idVar = nodeEl.getStringAttribute(ID_VAR_ATTR, DESIGN_ID);
		userVar = nodeEl.getStringAttribute(USER_VAR_ATTR, VELROTIX_USER);
		prjVar = nodeEl.getStringAttribute(PRJ_VAR_ATTR, PROJECT_NAME);
		outFileName = nodeEl.getStringAttribute(OUT_FILE_NAME_ATTR, OUT_FILE_NAME);
		fork = nodeEl.getBooleanAttribute("fork", DEFAULT_FORK);
		
		// A saved script URI always wins over looking for an old file.
		if (nodeEl.getStringAttribute(SCRIPT_FILE_ATTR) != null) {
			scriptFile = NodeFileURIHandler.fromString(nodeEl.getStringAttribute(SCRIPT_FILE_ATTR));
		} else {
			// check if a file exists, and in the workflow dir
			// could be an "old" workflow, which has one in old format (with a File)
			try{
				// Moves an old-format script into the embedded location. mkdirs runs first because
				// renameTo needs the target directory to exist. If the rename fails, scriptFile
				// stays null, and any exception is printed and swallowed so the workflow still
				// loads.
				File oldScriptFile = getOldScriptFile();
				if (oldScriptFile.exists()) {
					getUriHandler().resolve(defaultScriptURI).getParentFile().mkdirs();
					
					if (oldScriptFile.renameTo(getUriHandler().resolve(defaultScriptURI))) {
						scriptFile = defaultScriptURI;
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

	}

	
	/**
	 * The place where older workflows kept the script, inside this node's user data directory.
	 */
	public File getOldScriptFile() {
		return new File(getUsrDataDir(), DOSBATCH_SCRIPT_NAME);
	}
	
	
	@Override
	public double getIndex() {
		return 110;
	}
	
	/**
	 * Charset.isSupported returns false for unknown names and throws IllegalCharsetNameException
	 * for malformed ones; both cases become IllegalArgumentException with a localized message, and
	 * the stored charset is left unchanged.
	 */
	public void setCharset(String charset) throws IllegalArgumentException {
		try {
			if ( !Charset.isSupported(charset) ) {
				throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
			}
		} catch ( IllegalCharsetNameException e ) {
				throw new IllegalArgumentException(ILLEGAL_CHARSET);
		}
		this.charset = charset;
	}
	
	public String getCharset() {
		return charset;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}
	
	public void setTermination(LineSeparator anEol) {
		termination = anEol;
	}
	
	public LineSeparator getTermination() {
		return termination;
	}
	
	/**
	 * Blank input such as "" or "   " clears the name to null instead of storing whitespace; the
	 * other name setters below follow the same rule.
	 */
	public void setPwdVar(String pwdVar) {
		if (pwdVar != null && !pwdVar.trim().equals("")) {
			this.pwdVar = pwdVar;
		} else {
			this.pwdVar = null;
		}
	}
		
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
	
	public void setOutFileName(String outFileName) {
		if (outFileName != null && !outFileName.trim().equals("")) {
			this.outFileName = outFileName;
		} else {
			this.outFileName = null;
		}
	}
	
	public String getPwdVar() {
		return pwdVar;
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
	
	public String getOutFileName() {
		return outFileName;
	}

	public XMLElement toXMLElement() {
		XMLElement nodeElement = super.toXMLElement();
		nodeElement.setStringAttribute(PRIORITY_ATTR, getPriority());
		nodeElement.setStringAttribute(CHARSET_ATTR, getCharset());
		nodeElement.setEnumAttribute(TERMINATION_ATTR, getTermination()) ;
		nodeElement.setLongAttribute(LAST_MODIFIED_ATTR, lastModified);
		nodeElement.setBooleanAttribute("fork", fork);
		// Null values are left out rather than written, so on reload the XML constructor fills in
		// the defaults.
		if (scriptFile != null) {
			nodeElement.setStringAttribute(SCRIPT_FILE_ATTR, scriptFile.toString());
		}
		if (pwdVar != null) {
			nodeElement.setStringAttribute(PWD_VAR_ATTR, pwdVar);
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
		if (outFileName != null) {
			nodeElement.setStringAttribute(OUT_FILE_NAME_ATTR, outFileName);
		}
		return nodeElement;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.ApplicationNode#validate(it.velrotix.workflow.logic.LogicValidator)
	 */
	@Override
	public void validate(LogicValidator logicValidator) {
		super.validate(logicValidator);
		
		// A missing command is only reported on Windows, and only as a warning, so validation does
		// not fail on other systems.
		if (ShellEnvironment.isWindowsSystem() && DOS_CMD == null) {
			logicValidator.addLogicWarning(MISSING_CMD,	this);
		}
		
		// Reports through the validator when the script URI does not point to an existing file,
		// using the editor's script label.
		checkFileExistance(scriptFile, logicValidator, DOSBatchGNodeEditor.DOS_SCRIPT);
		
		// Repeats the setCharset check as a validation error, because a charset loaded from XML
		// was never checked.
		try {
			if ( !Charset.isSupported(charset) ) {
				logicValidator.addLogicError(CHARSET_NOT_SUPPORTED+": "+charset, this);
			}
		} catch ( IllegalCharsetNameException e ) {
			logicValidator.addLogicError(ILLEGAL_CHARSET+": "+charset, this);
		}
		
		// Each DataNode feeding the other input connector must have a named port that is not a
		// reserved word; a missing or blank name is reported with the data node's name, since
		// there is no port name to show.
		final List inNodes = getInNodes(getOtherInputConnector());
		for (Iterator iterator = inNodes.iterator(); iterator.hasNext();) {
			Node inNode = (Node) iterator.next();
			if (inNode instanceof DataNode) {
				NamePort np = (NamePort) getPort(1, inNode.getIdObj());
				if (np != null && np.getName().trim().length() != 0) {
					if ( RESERVED_WORDS.contains(np.getName()) ) {
						logicValidator.addLogicError(ILLEGAL_VAR_NAME +": "+np.getName(), this );
					}
				} else {
					logicValidator.addLogicError(MISSING_VAR_NAME
																			+ ": " + inNode.getName(), this);
				}

			}
		}
		
		// Set when any DataNode receives output, because only then does the node need an output
		// file name.
		boolean nodeWithResultFound = false;
		final List outNodes = getOutNodes(getOtherOutputConnector());
		for (Iterator iter = outNodes.iterator(); iter.hasNext();) {
			Node outNode = (Node) iter.next();
			
			if (outNode instanceof DataNode) {
				
				nodeWithResultFound = true;
				
				// The port is looked up with index 3 here, while inputs use index 1; the name
				// checks that follow match the input loop.
				NamePort np = (NamePort) getPort(3, outNode.getIdObj());
				
				if (np != null && np.getName().trim().length() != 0) {
					if ( RESERVED_WORDS.contains(np.getName()) ) {
						logicValidator.addLogicError(ILLEGAL_VAR_NAME +": "+np.getName(), this );
					}
				} else {
					logicValidator.addLogicError(MISSING_VAR_NAME + ": "+ outNode.getName(), this);
				}
			}
		}
		
		// A null output file name (left blank by setOutFileName) is an error only when results are
		// sent to data nodes.
		if (this.getOutFileName() == null && nodeWithResultFound) {
			logicValidator.addLogicError(MISSING_OUT_FILE_NAME, this);
		}
		// The four fixed variable names are checked against the reserved words too; null names are
		// skipped.
		if ( pwdVar != null && RESERVED_WORDS.contains(pwdVar) ) {
			logicValidator.addLogicError(ILLEGAL_VAR_NAME +": "+pwdVar, this );
		}
		if ( idVar != null && RESERVED_WORDS.contains(idVar) ) {
			logicValidator.addLogicError(ILLEGAL_VAR_NAME +": "+idVar, this );
		}
		if ( userVar != null && RESERVED_WORDS.contains(userVar) ) {
			logicValidator.addLogicError(ILLEGAL_VAR_NAME +": "+userVar, this );
		}
		if ( prjVar != null && RESERVED_WORDS.contains(prjVar) ) {
			logicValidator.addLogicError(ILLEGAL_VAR_NAME +": "+prjVar, this );
		}
	}
	
	
	public URI getScriptFile() {
		return scriptFile;
	}


	public void setScriptFile(URI scriptFile) {
		this.scriptFile = scriptFile;
	}
	
	
	public long getLastModified(){
		return lastModified;
	}

	
	public void setLastModified(long lastModified){
		this.lastModified = lastModified;
	}


	/**
	 * Any size other than 16, 24, 36 or 48 gets the 24-pixel icon; for example, getIcon(32)
	 * returns ICON24.
	 */
	public ImageIcon getIcon(int size) {
		ImageIcon icon= null;
		switch (size) {
		case 16: icon= ICON16; break;
		case 24: icon= ICON24; break;
		case 36: icon= ICON36; break;
		case 48: icon= ICON48; break;
		
		default: icon= ICON24; break;
		}
		return icon;
	}
	
	/**
	 * Saved under the "fork" attribute and defaults to false when a workflow is reloaded without
	 * it.
	 */
	public void setFork(boolean fork) {
		this.fork = fork;
	}
	
	public boolean isFork() {
		return fork;
	}
}
