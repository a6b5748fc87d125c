/*
 * Runs a user JavaScript file as a workflow calculation step. The node keeps a charset, a line
 * ending, a fork flag, four optional special variable names and a script URI, writes them as XML
 * attributes and reads them back. When the XML names no script, a legacy script file in the user
 * data folder is moved to the default embedded location. validate reads the script once and caches
 * its input and output variable names and full text until setScriptFile clears them. It then
 * checks each connected data port's name against that cache, reporting errors and warnings.
 */
package it.velrotix.integration.calculator.workflow;

import it.velrotix.expression.Expression;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.calculator.workflow.gui.swing.CalculatorGNodeEditor;
import it.velrotix.integration.calculator.workflow.library.CalculatorNodeManager;
import it.velrotix.javascript.JSUtils;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.util.IOUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelEvent;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

import org.mozilla.javascript.RhinoException;

/**
 * Calculator Node.
 */
public class CalculatorNode extends ExitApplicationNode {

	private static final long serialVersionUID = 1L;

	/**
	 * Event type passed to nodeChanged() when the script changes.
	 */
	public static final int EXPRESSION_CHANGED = WorkflowModelEvent.getEventType();

        //icons
	public static final ImageIcon ICON16 = CalculatorNodeManager.getIcon("calculator.icon.16");
	public static final ImageIcon ICON24 = CalculatorNodeManager.getIcon("calculator.icon.24");
	public static final ImageIcon ICON36 = CalculatorNodeManager.getIcon("calculator.icon.36");
	public static final ImageIcon ICON48 = CalculatorNodeManager.getIcon("calculator.icon.48");
        
        
	/**
	 * Name prefix handed to the superclass when a node is created at a position rather than loaded
	 * from XML.
	 */
	private static final String PREFIX = "Calculator";

	/**
	 * JavaScript expression file.
	 */
	public static final String CALCULATOR_SCRIPTNAME = CalculatorNodeManager.getString("calculator.script.name");
	/**
	 * Legacy script name; getOldScriptFile prefers a file with this name over one with the current
	 * name.
	 */
	private static final String CALCULATOR_OLD_SCRIPTNAME = CalculatorNodeManager.getString("calculator.script.old.name");

	/**
	 * Warning for a script input variable that no connected port and none of the four special
	 * variables supplies; validate appends ": %s" and formats in the variable name.
	 */
	private static final String 	UNINITIALIZED_VAR = CalculatorNodeManager.getString("calculator.warning.unknown.input.var");

	/**
	 * Platform default until set; validate turns it into a Charset with Charset.forName each time
	 * it reads the script.
	 */
	private String charset = Charset.defaultCharset().displayName();

	/**
	 * Starts as the running system's line separator; the XML constructor keeps this value when the
	 * attribute is absent.
	 */
	private LineSeparator termination = LineSeparator.getLineSeparator(System
			.getProperty("line.separator"));

	/**
	 * Written by toXMLElement, but the XML constructor does not read it, so a loaded node starts
	 * with its load time.
	 */
	private long lastModified = System.currentTimeMillis();
	
	/**
	 * Keys shared by toXMLElement and the XML constructor; the fork flag uses the literal key
	 * "fork" instead.
	 */
	public static final String CHARSET_ATTR = "charset";
	public static final String TERMINATION_ATTR = "termination";
	public static final String LAST_MODIFIED_ATTR = "lastmodified";
	public static final String CWD_VAR_ATTR = "pwdVar";
	public static final String ID_VAR_ATTR = "idvar";
	public static final String USER_VAR_ATTR = "uservar";
	public static final String PRJ_VAR_ATTR = "prjvar";
	public static final String SCRIPT_FILE_ATTR = "scriptfile";
	
	// Error messages
	/**
	 * Message for a missing variable name.
	 */
	private static final String MISSING_VAR_NAME = CalculatorNodeManager
			.getString("calculator.error.missing.var.name");
	/**
	 * Message for an input variable missing from the script.
	 */
	private static final String MISSING_IN_VAR = CalculatorNodeManager
			.getString("calculator.error.missing.in.var");
	/**
	 * Message for an output variable missing from the script.
	 */
	private static final String MISSING_OUT_VAR = CalculatorNodeManager
			.getString("calculator.error.missing.out.var");
	/**
	 * Message for an illegal variable name.
	 */
	private static final String ILLEGAL_VAR_NAME = CalculatorNodeManager
			.getString("calculator.error.illegal.var.name");
	/**
	 * Message for an unsupported charset.
	 */
	private static final String CHARSET_NOT_SUPPORTED = CalculatorNodeManager
			.getString("calculator.error.unsupported.charset");
	/**
	 * Message for an illegal charset name.
	 */
	private static final String ILLEGAL_CHARSET = CalculatorNodeManager
			.getString("calculator.error.illegal.charset");
	/**
	 * Message for an unreadable script file.
	 */
	private static final String CAN_NOT_READ = CalculatorNodeManager
			.getString("calculator.error.can.not.read.script");
	/**
	 * Message for an ambiguous input variable.
	 */
	private static final String AMBIGUOUS_INPUT_VARIABLE_NAME = CalculatorNodeManager
			.getString("calculator.error.ambiguous.input.variable.name");
	/**
	 * Message for an ambiguous output variable.
	 */
	private static final String AMBIGUOUS_OUTPUT_VARIABLE_NAME = CalculatorNodeManager
			.getString("calculator.error.ambiguous.output.variable.name");

	/* Characters that may surround a variable name in the script text. */
	private static final String POSSIBLE_CHARACTERS_AROUND_VARIABLE_NAME = "[\\W\\s]";
	/**
	 * Stored under "fork" and defaults to true on both the new-node and the XML paths.
	 */
	private boolean fork = true;
	/**
	 * Optional special variable names; null means unset. validate checks them against reserved
	 * words and excludes them from the unconnected-input warning.
	 */
	private String pwdVar = null;
	private String idVar = null;
	private String userVar = null;
	private String prjVar = null;

	/**
	 * One embedded location shared by every node; both legacy migration and importScriptFile put
	 * the script here.
	 */
	private static URI defaultScriptURI = NodeFileProperty.createEmbeddedURI(SCRIPT_FILE_ATTR, CalculatorNode.CALCULATOR_SCRIPTNAME);
	
	/**
	 * Null means no script is chosen; validate then skips reading and the presence checks.
	 */
	private URI scriptFile = null;

	/**
	 * Cached script variable names; null means the script has not been read yet or reading failed.
	 */
	private ArrayList<String> inVars = null;
	private ArrayList<String> outVars = null;
	/* Script text read with inVars/outVars, for the FrontierDesignDB whole-word lookup. */
	private String expression = "";

	/**
	 * New node at the given position; every other field keeps its declared default.
	 */
	public CalculatorNode(WorkflowGeometry geometry, int subsystem, int x,
			int y) {
		super(geometry, PREFIX, subsystem, x, y);
	}

	public CalculatorNode(WorkflowGeometry geometry, XMLElement element)
			throws IllegalArgumentException {
		super(geometry, element);
		// Unlike setCharset, the stored charset name is not checked here; an unusable name only
		// surfaces when validate reads the script.
		termination = element.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);
		charset = element.getStringAttribute(CHARSET_ATTR, Charset.defaultCharset().displayName());
		pwdVar  = element.getStringAttribute(CWD_VAR_ATTR);
		idVar   = element.getStringAttribute(ID_VAR_ATTR);
		userVar   = element.getStringAttribute(USER_VAR_ATTR);
		prjVar   = element.getStringAttribute(PRJ_VAR_ATTR);
		fork = element.getBooleanAttribute("fork", true);
		
		// An explicit scriptfile attribute wins; otherwise an existing legacy file is migrated.
		// When neither exists, scriptFile stays null.
		if (element.getStringAttribute(SCRIPT_FILE_ATTR) != null) {
			scriptFile = NodeFileURIHandler.fromString(element.getStringAttribute(SCRIPT_FILE_ATTR));
		} else {
			try {
				// Example: with no scriptfile attribute and a legacy-named file present, that file
				// is moved under defaultScriptURI. Any exception is only logged, so loading the
				// node still succeeds.
				File oldFile = getOldScriptFile();
				if (oldFile.exists()) {
					scriptFile = defaultScriptURI;
					getUriHandler().resolve(scriptFile).getParentFile().mkdirs();
                    oldFile.renameTo(getUriHandler().resolve(scriptFile));
				}
			} catch (Exception ex) {
				Logger.getLogger(CalculatorNode.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Copies the chosen file over the default embedded script. Because the copy runs first, an
	 * IOException leaves scriptFile unchanged. setScriptFile then clears the cached variables and
	 * fires EXPRESSION_CHANGED.
	 */
	public void importScriptFile(File file) throws IOException {
		File dest = getUriHandler().resolve(defaultScriptURI);
		dest.getParentFile().mkdirs();
		IOUtils.copyFile(file, dest);
		setScriptFile(defaultScriptURI);
	}
	
	/**
	 * The fallback file may not exist either, so callers must test exists() on the result.
	 */
	public File getOldScriptFile() {
		File f = new File(getUsrDataDir(), CALCULATOR_OLD_SCRIPTNAME);
		if (f.exists()) {
			return f;
		}
		return new File(getUsrDataDir(), CALCULATOR_SCRIPTNAME);
	}
	
	/**
	 * Get the relative order position for the applications drawing.
	 * 
	 * @return order position from left to right
	 */
	public double getIndex() {
		return 110.0;
	}

	/**
	 * Charset.isSupported throws IllegalCharsetNameException for a malformed name and
	 * IllegalArgumentException for null. The first is mapped to the ILLEGAL_CHARSET message; in
	 * every failure the field keeps its old value.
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

	public void setTermination(LineSeparator termination) {
		this.termination = termination;
	}

	public LineSeparator getTermination() {
		return termination;
	}

	
	/**
	 * Null or whitespace-only input is stored as null, so toXMLElement omits the attribute. Other
	 * values are kept untrimmed; the next three setters follow the same rule.
	 */
	public void setPwdVar(String pwdVar) {		
		if (pwdVar != null && !pwdVar.trim().isEmpty()) {
			this.pwdVar = pwdVar;
		} else {
			this.pwdVar = null;
		}		
	}

	public void setIdVar(String idVar) {		
		if (idVar != null && !idVar.trim().isEmpty()) {
			this.idVar = idVar;
		} else {
			this.idVar = null;
		}	
	}	
	public void setUserVar(String userVar) {		
		if (userVar != null && !userVar.trim().isEmpty()) {
			this.userVar = userVar;
		} else {
			this.userVar = null;
		}	
	}
	
	public void setPrjVar(String prjVar) {		
		if (prjVar != null && !prjVar.trim().isEmpty()) {
			this.prjVar = prjVar;
		} else {
			this.prjVar = null;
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
	
	public void setFork(boolean fork) {
		this.fork = fork;
	}

	public boolean isFork() {
		return fork;
	}

	/**
	 * Exact class comparison, so subclasses of these types, including subclasses of
	 * FrontierDesignDB, are not accepted.
	 */
	public boolean acceptInputData(Class<?> dataClass) {
		return dataClass == Double.class
				|| dataClass == String.class
				|| dataClass == double[].class
				|| dataClass == double[][].class
                || dataClass == FrontierDesignDB.class;
	}

	public boolean acceptOutputData(Class<?> dataClass) {
		return dataClass == Double.class
				|| dataClass == String.class
				 || dataClass == double[].class
				|| dataClass == double[][].class
				|| dataClass == FrontierDesignDB.class;
	}
	
	/**
	 * Null script and special-variable fields are left out, which the XML constructor reads back
	 * as null.
	 */
	@Override
	public XMLElement toXMLElement() {
		XMLElement element = super.toXMLElement();
		element.setStringAttribute(CHARSET_ATTR, getCharset());
		element.setEnumAttribute(TERMINATION_ATTR, getTermination());
		element.setLongAttribute(LAST_MODIFIED_ATTR, lastModified);
		element.setBooleanAttribute("fork", fork);
		if (scriptFile != null) {
			element.setStringAttribute(SCRIPT_FILE_ATTR,  scriptFile.toString());
		}
		if (pwdVar != null) {
			element.setStringAttribute(CWD_VAR_ATTR, pwdVar);
		} 
		if (idVar != null) {
			element.setStringAttribute(ID_VAR_ATTR, idVar);
		} 
		if (userVar != null) {
			element.setStringAttribute(USER_VAR_ATTR, userVar);
		} 
		if (prjVar != null) {
			element.setStringAttribute(PRJ_VAR_ATTR, prjVar);
		} 
		return element;
	}

	public URI getScriptFile() {
		return scriptFile;
	}

	/**
	 * Clearing both caches forces the next validate to read and parse the new script.
	 */
	public void setScriptFile(URI scriptFile) {
		this.scriptFile = scriptFile;		
		inVars = null;
		outVars = null;
		nodeChanged(EXPRESSION_CHANGED);	
	}

	@Override
	public void validate(LogicValidator validator) {
		super.validate(validator);
		
		checkFileExistance(scriptFile, validator, CalculatorGNodeEditor.SCRIPT_FILE_LABEL);	
		
		if (scriptFile != null && (inVars == null || outVars == null)) {
			// Both lists are created before the script is read, so they stay non-null when reading
			// or parsing fails (any other failure, such as an unknown charset, clears them again).
			// The script is then not parsed again until setScriptFile clears them.
			// A null script file leaves them null, and the presence checks below are skipped.
			inVars = new ArrayList<String>();
			outVars = new ArrayList<String>();
			// Kept with the lists, so later validate calls still find design-DB names in the text.
			expression = "";
			// Two streams are needed because getIOVariables consumes the first reader; the second
			// re-reads the file for the raw text.
			FileInputStream variablesStream = null;
			FileInputStream textStream = null;
			try {
				File file = getUriHandler().resolve(scriptFile);
				// collect all the variable names from the script
				variablesStream = new FileInputStream(file);
				Expression.getIOVariables(new BufferedReader(
						new InputStreamReader(variablesStream,
								Charset.forName(getCharset()))), this.inVars, this.outVars);
				/* Read the whole script again into one string for the FrontierDesignDB lookup. */
				textStream = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(textStream, Charset.forName(getCharset())));
				// readLine drops line endings, so each line is prefixed with a space to keep words
				// apart: lines "a=b" and "c" give " a=b c".
				while (reader.ready()) {
					expression += " " + reader.readLine();
				}
			} catch (RhinoException ex) {
				// Example message: " missing ; before statement: script.js, line=3, column=7".
				String errorMessage = " " + ex.details() + ": "
						+ ex.sourceName() + ", line=" + ex.lineNumber()
						+ ", column=" + ex.columnNumber();
				validator.addLogicError(errorMessage, this);
			} catch (IOException ex) {
				validator.addLogicError(CAN_NOT_READ + ": " + ex.toString(),
						this);
			} catch (Exception ex) {
				validator.addLogicError(CAN_NOT_READ + ": " + ex.toString(), this);
				inVars = null;
				outVars = null;
			} finally {
				// Both streams are closed whether or not the second was ever opened.
				IOUtils.safeClose(variablesStream);
				IOUtils.safeClose(textStream);
			}
		}
			
		// check variables
		HashSet<String> inputs = new HashSet<String>();
		// For each connected data node, the checks run in this order: a missing name is an error,
		// a reserved word is an error, E or PI is an error, and a name absent from the script is a
		// warning. The reserved-word, E and PI checks use the untrimmed name; the script lookup
		// uses the trimmed one.
		for (Node node : getInNodes(getOtherInputConnector())) {
			if (node instanceof DataNode) {
				NamePort port = (NamePort) getPort(1, node.getIdObj());
				if (port == null || port.getName().trim().length() == 0) {
					validator.addLogicError(MISSING_VAR_NAME + ": "
							+ node.getName(), this);
				} else {
					if (JSUtils.RESERVED_WORDS.contains(port.getName())) {
						validator.addLogicError(ILLEGAL_VAR_NAME + ": "
								+ port.getName(), this);
						continue;
					}
					if (port.getName().equals("E")
							|| port.getName().equals("PI")) {
						validator
								.addLogicError(AMBIGUOUS_INPUT_VARIABLE_NAME
										+ ": " + port.getName(), this);
						continue;
					}
					// When inVars is null no warning is raised and the name counts as supplied.
					// FrontierDesignDB ports may instead match as a whole word anywhere in the
					// script text.
					if (inVars != null && !inVars.contains(port.getName().trim()) && !scriptContainsFrontierDesignDBVariable(expression, port)) {
						validator.addLogicWarning(MISSING_IN_VAR + ": "
								+ port.getName().trim(), this);
					} else {
						inputs.add(port.getName().trim());
					}
				}
			}
		}
		// check unconnected variable by warning
		if(inVars != null) {
			// Example: the script reads a and b, a port named a is connected and pwdVar is b, so
			// no warning is raised; an unused c would be reported.
			for (String variable : inVars) {
				if (!inputs.contains(variable) && !variable.equals(pwdVar)  && !variable.equals(idVar) && !variable.equals(userVar) && !variable.equals(prjVar)) {
					validator.addLogicWarning(String.format(UNINITIALIZED_VAR + ": %s", variable), this);
				}
			}
		}
		
		// Output ports get the same checks against outVars, but their names are not collected,
		// since nothing later uses them.
		for (Node node : getOutNodes(getOtherOutputConnector())) {
			if (node instanceof DataNode) {
				NamePort port = (NamePort) getPort(3, node.getIdObj());
				if (port == null || port.getName().trim().length() == 0) {
					validator.addLogicError(MISSING_VAR_NAME + ": "
							+ node.getName(), this);
				} else {
					if (JSUtils.RESERVED_WORDS.contains(port.getName())) {
						validator.addLogicError(ILLEGAL_VAR_NAME + ": "
								+ port.getName(), this);
						continue;
					}					
					if (port.getName().equals("E")
							|| port.getName().equals("PI")) {
						validator.addLogicError(
								AMBIGUOUS_OUTPUT_VARIABLE_NAME + ": "
										+ port.getName(), this);
						continue;
					}
					if (outVars != null && !outVars.contains(port.getName().trim()) && !scriptContainsFrontierDesignDBVariable(expression, port)) {
						validator.addLogicWarning(MISSING_OUT_VAR + ": "
								+ port.getName().trim(), this);
					}
				}
			}
		}	
		
		// Special names are only checked against reserved words, not against E or PI or the script
		// contents.
		if  (pwdVar != null &&  JSUtils.RESERVED_WORDS.contains(pwdVar)) {
			validator.addLogicError(ILLEGAL_VAR_NAME + ": "
					+ pwdVar, this);
		}
		
		if  (idVar != null &&  JSUtils.RESERVED_WORDS.contains(idVar)) {
			validator.addLogicError(ILLEGAL_VAR_NAME + ": "
					+ idVar, this);
		}
		
		if  (userVar != null &&  JSUtils.RESERVED_WORDS.contains(userVar)) {
			validator.addLogicError(ILLEGAL_VAR_NAME + ": "
					+ userVar, this);
		}
		
		if  (prjVar != null &&  JSUtils.RESERVED_WORDS.contains(prjVar)) {
			validator.addLogicError(ILLEGAL_VAR_NAME + ": "
					+ prjVar, this);
		}
	}

	private boolean scriptContainsFrontierDesignDBVariable(String expression, NamePort port) {
		// Only FrontierDesignDB ports get this text search; every other data class returns false.
		if (port.getDataClass() == FrontierDesignDB.class) {
			/*
			 * FrontierDesignDB variables are looked up as whole words in the script text.
			 */
			String[] split = expression.split(POSSIBLE_CHARACTERS_AROUND_VARIABLE_NAME);
			return Arrays.asList(split).contains(port.getName().trim());
		}
		return false;
	}
	
	public long getLastModified() {
		return this.lastModified;
	}
	
	public void setLastModified(long modified) {
		this.lastModified = modified;
	}
	
	public ImageIcon getIcon(int  iconSize) {
              // Icons are loaded once when the class initializes; any size other than 16, 24, 36
              // or 48 gets the 24-pixel icon.
              switch(iconSize){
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
}
