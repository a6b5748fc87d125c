/*
 * Workflow node that configures one AVL application step: it holds the model file URI, a
 * no-deletion flag, a project-in-temp-dir flag, a charset name and a line terminator. The XML
 * constructor reads these from node attributes, using the same defaults as the field initialisers,
 * and toXMLElement writes them back so a saved node reloads unchanged. validate adds a logic error
 * for each connected data node whose AVL port is missing or has a blank name, and a warning when
 * the AVL home directory cannot be read. Only Double values are accepted on input and output
 * ports.
 */
package it.velrotix.integration.avl.workflow;

import it.velrotix.integration.avl.workflow.gui.swing.AVLGNodeEditor;
import it.velrotix.integration.avl.workflow.library.AVLNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * @brief The node representing the AVL application in the portal/procint workflow
 */
public class AVLNode extends ExitApplicationNode {

  /**
   * Icons are loaded once, when the class is initialised, through AVLNodeManager lookups by key.
   */
  public static final ImageIcon ICON16 = AVLNodeManager.getIcon("avl.icon.16");
  public static final ImageIcon ICON24 = AVLNodeManager.getIcon("avl.icon.24");
  public static final ImageIcon ICON36 = AVLNodeManager.getIcon("avl.icon.36");
  public static final ImageIcon ICON48 = AVLNodeManager.getIcon("avl.icon.48");

  /**
   * Message texts are looked up by key and later passed to the validator or put into exceptions.
   */
  public static final String ILLEGAL_OS_WINDOWS_REQUIRED = AVLNodeManager.getString("avl.error.os.windows.required");
  public static final String MISSING_AVL_MODEL_FILE = AVLNodeManager.getString("avl.error.model.file");
  public static final String AVL_NOT_REACHEABLE = AVLNodeManager.getString("avl.error.node.reachable");
  public static final String AVL_WITHOUT_EXIT = AVLNodeManager.getString("avl.error.node.exit");
  public static final String MISSING_AVL_PARAMETER = AVLNodeManager.getString("avl.error.parameter");
  public static final String MISSING_AVL_PATH = AVLNodeManager.getString("avl.error.avlhome.path");

  public static final String PREFIX = "AVL";
  public static final String MODEL_ATTR = "model";
  public static final String NO_DESIGN_DEL_ATTR = "nodeletion";
  public static final String CHARSET_ATTR = "charset";
  public static final String TERMINATION_ATTR = "termination";
  public static final String PRJ_IN_TMP_DIR_ATTR = "prjintempdir";
  /** This is the introspection file produced by the driver */
  public static final String INTROSPECTION_FILE_NAME = "avlintro.xml";
  /** Names of custom generated driver if exists */
  public static final String DRIVER_FILE_NAME_WIN = "avldriver.bat";
  public static final String DRIVER_FILE_NAME_LINUX = "avldriver.sh";

  public static final String AVL_DRIVER_WIN = AVLNodeManager.getString("avl.driver.win");
  public static final String AVL_DRIVER_LINUX = AVLNodeManager.getString("avl.driver.linux");

  /** simple ASCII charset */
  private static final String US_ASCII = "US-ASCII";

  private static final String CHARSET_NOT_SUPPORTED = AVLNodeManager.getString("avl.error.charset.unsupported");
  private static final String ILLEGAL_CHARSET = AVLNodeManager.getString("avl.error.charset.illegal");

  private URI modelFile;
  private boolean noDeletion;
  /**
   * Defaults: the project goes to the temp dir, deletion stays allowed, the charset is US-ASCII
   * and the terminator follows the running JVM's line separator.
   */
  private boolean prjInTempDir = true;
  private String charset = US_ASCII;
  private LineSeparator termination = LineSeparator.getLineSeparator(System.getProperty("line.separator"));

  /**
   * A node built here keeps the field defaults, and modelFile stays null until setModel is called.
   */
  public AVLNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
    super(workflowGeometry, PREFIX, subsystem, x, y);
  }

  public AVLNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
    super(workflowGeometry, nodeElement);
    // Without a model attribute, modelFile stays null and toXMLElement then writes no model
    // attribute either.
    if (nodeElement.getStringAttribute(MODEL_ATTR) != null)
      modelFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(MODEL_ATTR));

    this.prjInTempDir = nodeElement.getBooleanAttribute(PRJ_IN_TMP_DIR_ATTR, true);
    this.noDeletion = nodeElement.getBooleanAttribute(NO_DESIGN_DEL_ATTR, false);
    this.charset = nodeElement.getStringAttribute(CHARSET_ATTR, US_ASCII);
    // The stored ordinal indexes LineSeparator.values() directly; an ordinal outside that array
    // throws ArrayIndexOutOfBoundsException, and reordering the enum changes what saved nodes load
    // as.
    this.termination = LineSeparator.values()[nodeElement.getIntAttribute(TERMINATION_ATTR, termination.ordinal())];
  }

  /** Return the introspection file path which will be used by the driver script to produce the output */
  public File getIntrospectionFile() {
    return new File(getUsrDataDir(), INTROSPECTION_FILE_NAME);
  }

  /** Return the custom driver if exists, given the current OS */
  public File getCustomDriverFile() {
    // Windows is checked first; when the system is neither Windows nor Unix the result is null, so
    // callers must handle that.
    if (ShellEnvironment.isWindowsSystem()) {
      return new File(getUsrDataDir(), DRIVER_FILE_NAME_WIN);
    }
    if (ShellEnvironment.isUnixSystem()) {
      return new File(getUsrDataDir(), DRIVER_FILE_NAME_LINUX);
    }
    return null;
  }

  /**
   * Charset.isSupported throws IllegalCharsetNameException for a malformed name such as "bad
   * name", which becomes ILLEGAL_CHARSET; a well-formed but unknown name gives
   * CHARSET_NOT_SUPPORTED, and null propagates the IllegalArgumentException that Charset itself
   * throws.
   */
  public void setCharset(String charset) throws IllegalArgumentException {
    try {
      // it throws illegal argument exception too
      if (!Charset.isSupported(charset))
        throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
    }
    catch (IllegalCharsetNameException e) {
      throw new IllegalArgumentException(ILLEGAL_CHARSET);
    }
    // Assignment happens only after both checks pass, so a rejected name leaves the previous
    // charset in place.
    this.charset = charset;
  }

  /** Return the charset used to save the file, never null*/
  public String getCharset() {
    return charset;
  }

  public void setTermination(LineSeparator termination) {
    this.termination = termination;
  }

  public LineSeparator getTermination() {
    return termination;
  }

  public void setModel(URI modelFile) {
    this.modelFile = modelFile;

    // Changing the model calls invalidate(), which none of the other setters do.
    invalidate();
  }

  public URI getModelFile() {
    return modelFile;
  }

  public XMLElement toXMLElement() {
    XMLElement nodeElement = super.toXMLElement();

    // The whole URI is written; the constructor reads it back through NodeFileURIHandler.fromString.
    if (modelFile != null)
      nodeElement.setStringAttribute(MODEL_ATTR, modelFile.toString());
    nodeElement.setBooleanAttribute(NO_DESIGN_DEL_ATTR, noDeletion);
    // The terminator is saved as its ordinal, which the XML constructor maps back through
    // LineSeparator.values().
    nodeElement.setIntAttribute(TERMINATION_ATTR, getTermination().ordinal());
    nodeElement.setStringAttribute(CHARSET_ATTR, getCharset());
    nodeElement.setBooleanAttribute(PRJ_IN_TMP_DIR_ATTR, prjInTempDir);

    return nodeElement;
  }

  public void validate(LogicValidator validator) {
    super.validate(validator);

    AVLNode.this.checkFileExistance(modelFile, validator, AVLGNodeEditor.MODEL_LABEL);

    // check input data (port kind 1)
    for (Node node : getInNodes(getOtherInputConnector())) {
      if (node instanceof DataNode) {
        // Each connected DataNode must have an AVL port of kind 1 keyed by its id; a port whose
        // name is "  " trims to length 0 and is reported like a missing one.
        NamePort avlPort = (NamePort) getPort(1, node.getIdObj());
        if (avlPort == null || avlPort.getName().trim().length() == 0) {
          validator.addLogicError(MISSING_AVL_PARAMETER + ": " + node.getName(), AVLNode.this);
        }
      }
    }

    // check AVL home path
    File avlastHome = AVLNodeManager.getNodePreferences().getAVLPathDir();
    // A null or unreadable AVL home yields only a warning, unlike the missing-port errors.
    if (avlastHome == null || !avlastHome.canRead()) {
      validator.addLogicWarning(MISSING_AVL_PATH, AVLNode.this);
    }

    // check output data (port kind 3)
    for (Node node : getOutNodes(getOtherOutputConnector())) {
      if (node instanceof DataNode) {
        // Same check as for inputs, using port kind 3 for the outgoing data nodes.
        NamePort avlPort = (NamePort) getPort(3, node.getIdObj());
        if (avlPort == null || avlPort.getName().trim().length() == 0) {
          validator.addLogicError(MISSING_AVL_PARAMETER + ": " + node.getName(), AVLNode.this);
        }
      }
    }
  }

  /**
   * @return true when parameter is a Double
   * @see Node#acceptInputData(Class<?>)
   */
  public boolean acceptInputData(Class dataType) {
    // The check compares exact classes, so Double.class passes while the primitive double.class
    // and every other type are rejected.
    return dataType == Double.class;
  }

  /**
   * @return true when parameter is a Double
   * @see Node#acceptOutputData(Class<?>)
   */
  public boolean acceptOutputData(Class dataType) {
    // Output ports follow the same Double-only rule as input ports.
    return dataType == Double.class;
  }

  public boolean isNoDeletion() {
    return noDeletion;
  }

  public void setNoDeletion(boolean noDeletion) {
    this.noDeletion = noDeletion;
  }

  public boolean isPrjInTempDir() {
    return prjInTempDir;
  }

  public void setPrjInTempDir(boolean prjInTempDir) {
    this.prjInTempDir=prjInTempDir;
  }

  /**
   * Only sizes 16, 24, 36 and 48 have their own icon; any other size, such as 32, falls back to
   * ICON24.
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
    default:
      return ICON24;
    }
  }
}
