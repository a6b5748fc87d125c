/*
 * Holds the settings of a workflow node that runs a JScript script: charset, line termination,
 * priority, fork flag, script location, and optional names of the variables that receive the work
 * directory, runtime id, user, project and exit code. The XML constructor reads these settings as
 * attributes, and toXMLElement writes them back. Unset variable names and an unset script file are
 * left out of the XML, so a reload gives null again. validate reports a missing script file or
 * shell, an unusable charset, and data-port or variable names that are blank or reserved. Loading
 * an old-format node moves its script from the user data directory to the embedded location.
 */
package it.velrotix.integration.cscript.workflow;

import it.velrotix.integration.cscript.workflow.gui.swing.JScriptGNodeEditor;
import it.velrotix.integration.cscript.workflow.library.JScriptNodeManager;
import it.velrotix.procint.workflow.ConditionalExitApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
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
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Workflow node running a JScript script
 */
public class JScriptNode extends ConditionalExitApplicationNode {
  /**
   * Filled once by the static block below and used only by validate. Matching is exact and
   * case-sensitive, so "Var" is allowed while "var" is rejected.
   */
  private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();

  static {
    // Duplicates such as "protected" collapse in the set. Besides the language keywords, the list
    // also forbids "cwd" and "design_id" as variable names.
    final String JSCRIPT_RESERVED_WORDS = " break case catch class const continue debugger default delete do else "
        + "export extends false finally for function if import in instanceof new null protected return super "
        + "switch this throw true try typeof var while with abstract boolean byte "
        + "char decimal double enum final float get implements int interface internal "
        + "long package private protected public sbyte set short static uint ulong ushort "
        + "void assert ensure event goto invariant namespace native require synchronized throws "
        + "transient use volatile cwd design_id ";
    // StringTokenizer splits on whitespace by default, so the leading and trailing spaces produce
    // no empty tokens.
    final StringTokenizer tokenizer = new StringTokenizer(JSCRIPT_RESERVED_WORDS);

    while (tokenizer.hasMoreTokens()) {
      RESERVED_WORDS.add(tokenizer.nextToken());
    }
  }

  /**
   * Node icons
   */
  public static final ImageIcon ICON16, ICON24, ICON36, ICON48;

  static {
    // Loaded once when the class initialises and shared by all nodes; getIcon picks one of these
    // by size.
    ICON16 = JScriptNodeManager.getIcon("js.icon.16");
    ICON24 = JScriptNodeManager.getIcon("js.icon.24");
    ICON36 = JScriptNodeManager.getIcon("js.icon.36");
    ICON48 = JScriptNodeManager.getIcon("js.icon.48");
  }

  /**
   * These messages are looked up once at class load; setCharset throws them as they are, while
   * validate appends the offending value after ": ".
   */
  private static final String JSCRIPT_SHELL_LABEL = JScriptNodeManager.getString("js.job.shell");
  private static final String MISSING_VAR_NAME = JScriptNodeManager.getString("js.error.missing.name.iovar");
  private static final String CHARSET_NOT_SUPPORTED = JScriptNodeManager.getString("js.error.unsupported.charset");
  private static final String ILLEGAL_CHARSET = JScriptNodeManager.getString("js.error.illegal.charset");
  private static final String MISSING_JSCRIPT_SHELL = JScriptNodeManager.getString("js.error.no.shell");
  private static final String ILLEGAL_VAR_NAME = JScriptNodeManager.getString("js.error.illegal.name.iovar");
  public static final String CHARSET_ATTR = "charset", TERMINATION_ATTR = "termination",
      LAST_MODIFIED_ATTR = "lastmodified", PRIORITY_ATTR = "priority", CWD_VAR_ATTR = "cwd",
      ID_VAR_ATTR = "idvar", USER_VAR_ATTR = "uservar", PRJ_VAR_ATTR = "prjvar", EXIT_VAR_ATTR = "exitvar",
      SCRIPT_FILE_ATTR = "scriptfile";

  /**
   * Resolved once per class load. A null here does not block the node: validate only adds a
   * warning for it.
   */
  private static final File JSCRIPT_SHELL = Resources.getGlobalFile(JSCRIPT_SHELL_LABEL);
  private static final String PREFIX = "JScript";

  public static final String HIGH = "HIGH", ABOVENORMAL = "ABOVENORMAL", NORMAL = "NORMAL",
      BELOWNORMAL = "BELOWNORMAL", LOW = "LOW";

  /**
   * The platform default charset's display name is the starting value, and the XML constructor
   * uses the same value when no charset attribute is present.
   */
  private String charset = Charset.defaultCharset().displayName();
  private LineSeparator termination = LineSeparator.DOS;
  /**
   * New nodes take their creation time; loaded nodes keep the stored value, or the load time if
   * the attribute is absent.
   */
  private long lastModified = System.currentTimeMillis();
  private String cwdVar = null, idVar = null, userVar = null, prjVar = null, exitVar = null;
  public static final String J_SCRIPT_NAME = JScriptNodeManager.getString("js.job.script.name");
  /**
   * Shared by all instances; it is the target the XML constructor uses when it migrates an
   * old-format script.
   */
  private static URI defaultScriptURI = NodeFileProperty.createEmbeddedURI(SCRIPT_FILE_ATTR, J_SCRIPT_NAME);
  /**
   * Stays null until a script is set or migrated; toXMLElement then writes no scriptfile
   * attribute.
   */
  private URI scriptFile = null;
  private String priority = NORMAL;
  private boolean fork = true;

  /**
   * Location of the script in the old format: a file named J_SCRIPT_NAME inside the node's user
   * data directory.
   */
  public File getOldScriptFile() {
    return new File(getUsrDataDir(), J_SCRIPT_NAME);
  }

  /**
   * Creates a <code>JScriptNode</code>.
   *
   * @param workflowGeometry the workflow geometry
   * @param subsystem        subsystem reference
   * @param x                x coordinate
   * @param y                y coordinate
   */

  public JScriptNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
    super(workflowGeometry, PREFIX, subsystem, x, y);
  }

  /**
   * Create and return a <code>JScriptNode</code> from a <code>XMLElement</code>.
   *
   * @param workflowGeometry the workflow geometry
   * @param nodeElement      xml element to be converted
   */
  public JScriptNode(final WorkflowGeometry workflowGeometry, final XMLElement nodeElement)
      throws IllegalArgumentException {

    super(workflowGeometry, nodeElement);
    // These values are assigned directly rather than through the setters, so they are not checked
    // or normalised here. For example, a blank variable-name attribute stays blank instead of
    // becoming null.
    priority = nodeElement.getStringAttribute(PRIORITY_ATTR, NORMAL);
    termination = nodeElement.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);
    charset = nodeElement.getStringAttribute(CHARSET_ATTR, Charset.defaultCharset().displayName());
    setTimeout(nodeElement.getIntAttribute("timeout", 0));
    lastModified = nodeElement.getLongAttribute(LAST_MODIFIED_ATTR, System.currentTimeMillis());
    cwdVar = nodeElement.getStringAttribute(CWD_VAR_ATTR);
    idVar = nodeElement.getStringAttribute(ID_VAR_ATTR);
    userVar = nodeElement.getStringAttribute(USER_VAR_ATTR);
    prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR);
    exitVar = nodeElement.getStringAttribute(EXIT_VAR_ATTR);
    // The literal "fork" must match the attribute name written in toXMLElement.
    fork = nodeElement.getBooleanAttribute("fork", true);

    // A scriptfile attribute marks the current format. Without it the node may come from the old
    // format, whose script file has to be moved.
    if (nodeElement.getStringAttribute(SCRIPT_FILE_ATTR) != null) {
      scriptFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(SCRIPT_FILE_ATTR));
    } else {
      try {
        // Move the script file of the old format to the embedded script location
        final File oldFile = getOldScriptFile();
        if (oldFile.exists()) {
          // Parent directories are created first because renameTo fails when the target directory
          // does not exist.
          getUriHandler().resolve(defaultScriptURI).getParentFile().mkdirs();
          // scriptFile is set only if the rename succeeds; on failure it stays null, and validate
          // will then check a null script location.
          if (oldFile.renameTo(getUriHandler().resolve(defaultScriptURI))) {
            scriptFile = defaultScriptURI;
          }
        }
      } catch (final Exception e) {
        // Lets it go
      }
    }
  }

  public double getIndex() {
    return 110;
  }

  /**
   * Charset.isSupported returns false for a well-formed but unknown name and throws
   * IllegalCharsetNameException for a malformed one, so the two cases get different messages. The
   * field changes only when the check passes.
   */
  public void setCharset(final String charset) throws IllegalArgumentException {

    try {
      if (!Charset.isSupported(charset)) {
        throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
      }
    } catch (final IllegalCharsetNameException e) {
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

  /**
   * Any string is accepted; nothing compares it against HIGH, ABOVENORMAL, NORMAL, BELOWNORMAL or
   * LOW.
   */
  public void setPriority(final String priority) {
    this.priority = priority;
  }

  public void setTermination(final LineSeparator termination) {
    this.termination = termination;
  }

  public LineSeparator getTermination() {
    return termination;
  }

  /**
   * Set the variable used to store the current work directory; if <code>null</code>
   * or blank no variable will be set
   *
   * @param cwdVar cwd variable name
   */
  public void setCwdVar(final String cwdVar) {
    // Only null or whitespace-only input clears the value. A name such as " var " is stored
    // untrimmed, and because validate matches reserved words exactly, it is not flagged. The same
    // rule applies to the four setters below.
    if ((cwdVar == null) || cwdVar.trim().equals("")) {
      this.cwdVar = null;
    } else {
      this.cwdVar = cwdVar;
    }
  }

  /**
   * Set the variable used to store the runtime id; if <code>null</code>
   * or blank no variable will be set
   *
   * @param idVar id variable name
   */
  public void setIdVar(final String idVar) {
    if ((idVar == null) || idVar.trim().equals("")) {
      this.idVar = null;
    } else {
      this.idVar = idVar;
    }
  }

  /**
   * Set the variable used to store the username; if <code>null</code>
   * or blank no variable will be set
   *
   * @param userVar user variable name
   */
  public void setUserVar(final String userVar) {
    if ((userVar == null) || userVar.trim().equals("")) {
      this.userVar = null;
    } else {
      this.userVar = userVar;
    }
  }

  /**
   * Set the variable used to store the current project name; if <code>null</code>
   * or blank no variable will be set
   *
   * @param prjVar prj variable name
   */
  public void setPrjVar(final String prjVar) {
    if ((prjVar == null) || prjVar.trim().equals("")) {
      this.prjVar = null;
    } else {
      this.prjVar = prjVar;
    }
  }

  /**
   * Set the variable used to store the exit code; if <code>null</code>
   * or blank no variable will be set
   *
   * @param exitVar exit variable name
   */
  public void setExitVar(final String exitVar) {
    if ((exitVar == null) || exitVar.trim().equals("")) {
      this.exitVar = null;
    } else {
      this.exitVar = exitVar;
    }
  }

  /**
   * Get the variable name used to store the current work directory;
   *
   * @return cwd variable name
   */
  public String getCwdVar() {
    return cwdVar;
  }

  /**
   * Get the variable name used to store the runtime id;
   *
   * @return id variable name
   */
  public String getIdVar() {
    return idVar;
  }

  /**
   * Get the variable name used to store the username;
   *
   * @return user variable name
   */
  public String getUserVar() {
    return userVar;
  }

  /**
   * Get the variable name used to store the project name;
   *
   * @return project variable name
   */
  public String getPrjVar() {
    return prjVar;
  }

  /**
   * Get the variable name used to store the exit code;
   *
   * @return exit variable name
   */
  public String getExitVar() {
    return exitVar;
  }

  public void setFork(final boolean fork) {
    this.fork = fork;
  }

  public boolean isFork() {
    return fork;
  }

  /**
   * Only exact Double or String data types can connect as input; outputs below use the same rule.
   */
  public boolean acceptInputData(final Class<?> dataType) {
    return (dataType == Double.class) || (dataType == String.class);
  }

  public boolean acceptOutputData(final Class<?> dataType) {
    return (dataType == Double.class) || (dataType == String.class);
  }

  @Override
  public XMLElement toXMLElement() {
    // The superclass writes its own attributes first, and this node's attributes are added to that
    // same element.
    final XMLElement nodeElement = super.toXMLElement();

    nodeElement.setStringAttribute(PRIORITY_ATTR, getPriority());
    nodeElement.setStringAttribute(CHARSET_ATTR, getCharset());
    nodeElement.setEnumAttribute(TERMINATION_ATTR, getTermination());
    nodeElement.setLongAttribute(LAST_MODIFIED_ATTR, lastModified);
    nodeElement.setBooleanAttribute("fork", fork);
    // Null fields are skipped so that the XML constructor, reading a missing attribute, restores
    // them as null.
    if (scriptFile != null) {
      nodeElement.setStringAttribute(SCRIPT_FILE_ATTR, scriptFile.toString());
    }

    if (cwdVar != null) {
      nodeElement.setStringAttribute(CWD_VAR_ATTR, cwdVar);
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

    return nodeElement;
  }

  public URI getScriptFile() {
    return scriptFile;
  }

  public void setScriptFile(final URI scriptFile) {
    this.scriptFile = scriptFile;
  }

  @Override
  public void validate(final LogicValidator validator) {
    // Checks do not stop at the first problem; each failing rule adds its own entry to the
    // validator.
    super.validate(validator);

    checkFileExistance(scriptFile, validator, JScriptGNodeEditor.JSCRIPT_SCRIPT);

    if (JSCRIPT_SHELL == null) {
      validator.addLogicWarning(MISSING_JSCRIPT_SHELL, this);
    }

    // This repeats setCharset's check because a charset loaded from XML never went through that
    // setter; here the problem is reported instead of thrown.
    try {
      if (!Charset.isSupported(charset)) {
        validator.addLogicError((CHARSET_NOT_SUPPORTED + ": ") + charset, this);
      }
    } catch (final IllegalCharsetNameException e) {
      validator.addLogicError((ILLEGAL_CHARSET + ": ") + charset, this);
    }

    // For each data node connected to the other-input connector, the script variable name is read
    // from the port looked up with index 1 and the data node's id.
    for (final Node node : getInNodes(getOtherInputConnector())) {
      if (node instanceof DataNode) {
        final NamePort stringPort = (NamePort) getPort(1, node.getIdObj());
        // A missing port or a blank name is reported with the data node's name. Otherwise the port
        // name itself is reported if it is a reserved word.
        if ((stringPort == null) || (stringPort.getName().trim().length() == 0)) {
          validator.addLogicError((MISSING_VAR_NAME + ": ") + node.getName(), this);
        } else if (RESERVED_WORDS.contains(stringPort.getName())) {
          validator.addLogicError((ILLEGAL_VAR_NAME + ": ") + stringPort.getName(), this);
        }
      }
    }

    // Outputs follow the same rules as inputs, except that the name is looked up with port index
    // 3.
    for (final Node node : getOutNodes(getOtherOutputConnector())) {
      if (node instanceof DataNode) {
        final NamePort stringPort = (NamePort) getPort(3, node.getIdObj());
        if ((stringPort == null) || (stringPort.getName().trim().length() == 0)) {
          validator.addLogicError((MISSING_VAR_NAME + ": ") + node.getName(), this);
        } else if (RESERVED_WORDS.contains(stringPort.getName())) {
          validator.addLogicError((ILLEGAL_VAR_NAME + ": ") + stringPort.getName(), this);
        }
      }
    }

    // These names are only checked against reserved words, since the setters already turn blank
    // values into null.
    if ((cwdVar != null) && RESERVED_WORDS.contains(cwdVar)) {
      validator.addLogicError((ILLEGAL_VAR_NAME + ": ") + cwdVar, this);
    }

    if ((idVar != null) && RESERVED_WORDS.contains(idVar)) {
      validator.addLogicError((ILLEGAL_VAR_NAME + ": ") + idVar, this);
    }

    if ((userVar != null) && RESERVED_WORDS.contains(userVar)) {
      validator.addLogicError((ILLEGAL_VAR_NAME + ": ") + userVar, this);
    }

    if ((prjVar != null) && RESERVED_WORDS.contains(prjVar)) {
      validator.addLogicError((ILLEGAL_VAR_NAME + ": ") + prjVar, this);
    }

    if ((exitVar != null) && RESERVED_WORDS.contains(exitVar)) {
      validator.addLogicError((ILLEGAL_VAR_NAME + ": ") + exitVar, this);
    }
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(final long lastModified) {
    this.lastModified = lastModified;
  }

  /**
   * Sizes other than 16, 24, 36 and 48 fall back to the 24-pixel icon; for example, 32 returns
   * ICON24.
   */
  public ImageIcon getIcon(final int iconSize) {
    switch (iconSize) {
      case 48:
        return ICON48;
      case 36:
        return ICON36;
      case 24:
        return ICON24;
      case 16:
        return ICON16;

      default:
        return ICON24;
    }
  }
}
