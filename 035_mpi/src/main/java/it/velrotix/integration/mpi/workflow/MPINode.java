/*
 * Workflow node for an MPI exit application. It carries a project file URI, a study name, optional
 * before and after macro URIs, a delete-study flag and five variable names that start from fixed
 * defaults. The XMLElement constructor reads these settings, falling back to the defaults, and
 * toXMLElement writes back the non-null ones. validate reports the project and macro files through
 * checkFileExistance, a null study name, and connected data nodes that lack a named port: port
 * index 1 for inputs and 3 for outputs. The node accepts Double or double[] input and double[][]
 * output.
 */
package it.velrotix.integration.mpi.workflow;

import it.velrotix.integration.mpi.workflow.gui.swing.MPIGNodeEditor;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class MPINode extends ExitApplicationNode {

  /**
   * Each icon is loaded once at class initialisation, and getIcon picks among them by size.
   */
  public static final ImageIcon ICON16 = MPINodeManager.getIcon("mpi.icon.16");
  public static final ImageIcon ICON24 = MPINodeManager.getIcon("mpi.icon.24");
  public static final ImageIcon ICON36 = MPINodeManager.getIcon("mpi.icon.36");
  public static final ImageIcon ICON48 = MPINodeManager.getIcon("mpi.icon.48");

  /**
   * Default variable names used by both constructors and restored by the XML constructor when an
   * attribute is absent.
   */
  private static final String APPL_PWD = "APPL_PWD";
  private static final String DESIGN_ID = "DESIGN_ID";
  private static final String VELROTIX_USER = "VELROTIX_USER";
  private static final String PROJECT_NAME = "PROJECT_NAME";
  private static final String STUDY_NAME = "STUDY_NAME";

  // //////////////////////////////////////////////////////////////////////////////////////
  // MPI ERROR MESSAGES FIELDS
  // //////////////////////////////////////////////////////////////////////////////////////

  public static final String CHECK_PREFERENCES_LABEL = MPINodeManager.getString("mpi.error.prefs.check");
  public static final String MISSING_MPI_PARAMETERS = MPINodeManager.getString("mpi.error.parameter.missing");
  public static final String MISSING_MPI_PROJECT = MPINodeManager.getString("mpi.error.project.file");
  public static final String MISSING_MPI_STUDY_NAME = MPINodeManager.getString("mpi.error.study.name");
  public static final String MISSING_MPI_RELATIVE_PRJ = MPINodeManager.getString("mpi.error.project.relative.file");
  public static final String WRONG_MACRO_BEFORE = MPINodeManager.getString("mpi.error.macro.before.solver");
  public static final String WRONG_MACRO_AFTER = MPINodeManager.getString("mpi.error.macro.after.solver");
  public static final String ILLEGAL_OS_WINDOWS_REQUIRED = MPINodeManager.getString("mpi.error.os.windows.required");

  // //////////////////////////////////////////////////////////////////////////////////////
  // MPI FIXED STRINGS FIELDS
  // //////////////////////////////////////////////////////////////////////////////////////

  // ////////////////////////////////////////////////////////////////////////////
  // MPI DRIVER
  // ////////////////////////////////////////////////////////////////////////////
  public static final String MPI_DRIVER_WIN_LABEL = MPINodeManager.getString("mpi.win.driver");

  // ////////////////////////////////////////////////////////////////////////////
  // MPI XML KEYWORDS
  // ////////////////////////////////////////////////////////////////////////////

  public static final String PROJECT_ATTR = "project";
  public static final String STUDY_ATTR = "study";
  public static final String RELATIVE_ATTR = "relative";

  public static final String DELETE_STUDY_ATTR = "deletestudy";
  public static final String MACRO_BEFORE_ATTR = "macrobefore";
  public static final String MACRO_AFTER_ATTR = "macroafter";

  public static final String CWD_VAR_ATTR = "cwd";

  public static final String ID_VAR_ATTR = "idvar";
  public static final String USER_VAR_ATTR = "uservar";
  public static final String PRJ_VAR_ATTR = "prjvar";
  public static final String STUDY_VAR_ATTR = "studyvar";

  public static final String LIBRARY_FILE_NAME = "library.xml";
  public static final String LIBRARY_FILE_NAME_JP = "library_jp.xml";
  public static final String INTROSPECTION_FILE_NAME = "introspection.xml";

  // the script file of MPI
  public static final String MPI_DRIVER_FILE_NAME = "mpidriver.bat";

  /**
   * Passed to the superclass constructor only when a node is created from coordinates.
   */
  public static final String PREFIX = "ASMI";

  private static final boolean DEFAULT_DELETE_STUDY = true;

  // //////////////////////////////////////////////////////////////////////////////////////
  // MPI FIELDS
  // //////////////////////////////////////////////////////////////////////////////////////

  // ////////////////////////////////////////////////////////////////////////////
  // MPI PARAMETERS
  // ////////////////////////////////////////////////////////////////////////////

  private URI projectFile;
  private String studyName;
  private boolean deleteStudy = DEFAULT_DELETE_STUDY;

  private URI macroBeforeFile;
  private URI macroAfterFile;

  /**
   * A blank value given to a setter becomes null. toXMLElement then omits the attribute, and
   * reloading restores the default, so blank, then null, then absent ends up as "APPL_PWD" again.
   */
  private String cwdVar = APPL_PWD;

  private String idVar = DESIGN_ID;
  private String userVar = VELROTIX_USER;
  private String prjVar = PROJECT_NAME;
  private String studyVar = STUDY_NAME;

  public MPINode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
    super(workflowGeometry, PREFIX, subsystem, x, y);
    setUseGrid(true);
  }

  public MPINode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
    super(workflowGeometry, nodeElement);
    // A missing project attribute leaves projectFile null, and validate still passes it to
    // checkFileExistance.
    if (nodeElement.getStringAttribute(PROJECT_ATTR) != null) {
      projectFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(PROJECT_ATTR));
    }
    // The study name is read without a default, so it can be null, which validate reports.
    studyName = nodeElement.getStringAttribute(STUDY_ATTR);
    String macroFilename = nodeElement.getStringAttribute(MACRO_BEFORE_ATTR);
    // A blank or whitespace macro attribute is treated as absent, so no URI is built from it.
    if (macroFilename != null && macroFilename.trim().length() > 0) {
      macroBeforeFile = NodeFileURIHandler.fromString(macroFilename);
    }
    macroFilename = nodeElement.getStringAttribute(MACRO_AFTER_ATTR);
    if (macroFilename != null && macroFilename.trim().length() > 0) {
      macroAfterFile = NodeFileURIHandler.fromString(macroFilename);
    }

    cwdVar = nodeElement.getStringAttribute(CWD_VAR_ATTR, APPL_PWD);
    idVar = nodeElement.getStringAttribute(ID_VAR_ATTR, DESIGN_ID);
    userVar = nodeElement.getStringAttribute(USER_VAR_ATTR, VELROTIX_USER);
    prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR, PROJECT_NAME);
    studyVar = nodeElement.getStringAttribute(STUDY_VAR_ATTR, STUDY_NAME);

    // deleteStudy falls back to true when the attribute is missing.
    deleteStudy = nodeElement.getBooleanAttribute(DELETE_STUDY_ATTR, DEFAULT_DELETE_STUDY);
  }

  public URI getProjectFile() {
    return projectFile;
  }

  public void setProject(URI projectFile) {
    this.projectFile = projectFile;
    // Only setProject and setStudy call invalidate; the macro and delete-study setters do not.
    invalidate();
  }

  public String getStudy() {
    return studyName;
  }

  public void setStudy(String studyName) {
    this.studyName = studyName;
    invalidate();
  }

  public void setDeleteStudy(boolean deleteStudyFlag) {
    this.deleteStudy = deleteStudyFlag;
  }

  public boolean isDeleteStudy() {
    return deleteStudy;
  }

  public void setMacroBefore(URI macroBefore) {
    this.macroBeforeFile = macroBefore;
  }

  public URI getMacroBefore() {
    return macroBeforeFile;
  }

  public void setMacroAfter(URI macroAfter) {
    this.macroAfterFile = macroAfter;
  }

  public URI getMacroAfter() {
    return macroAfterFile;
  }

  public File getIntrospectionFile() {
    // The literal matches INTROSPECTION_FILE_NAME and is resolved under the node's user data
    // directory.
    return new File(getUsrDataDir(), "introspection.xml");
  }

  @Override
  public XMLElement toXMLElement() {
    XMLElement nodeElement = super.toXMLElement();
    if (projectFile != null) {
      nodeElement.setStringAttribute(PROJECT_ATTR, projectFile.toString());
    }
    if (studyName != null) {
      nodeElement.setStringAttribute(STUDY_ATTR, studyName);
    }
    if (macroBeforeFile != null) {
      // A failure in setAttribute is swallowed, so the macro attribute is silently left out.
      try {
        nodeElement.setAttribute(MACRO_BEFORE_ATTR, macroBeforeFile.toString());
      } catch (Exception ex) {
      }
    }
    if (macroAfterFile != null) {
      try {
        nodeElement.setAttribute(MACRO_AFTER_ATTR, macroAfterFile.toString());
      } catch (Exception ex) {
      }
    }
    // The delete-study flag is always written, unlike the nullable attributes around it.
    nodeElement.setBooleanAttribute(DELETE_STUDY_ATTR, deleteStudy);

    if (cwdVar != null) {
      nodeElement.setAttribute(CWD_VAR_ATTR, cwdVar);
    }

    if (idVar != null) {
      nodeElement.setAttribute(ID_VAR_ATTR, idVar);
    }
    if (userVar != null) {
      nodeElement.setAttribute(USER_VAR_ATTR, userVar);
    }
    if (prjVar != null) {
      nodeElement.setAttribute(PRJ_VAR_ATTR, prjVar);
    }
    if (studyVar != null) {
      nodeElement.setAttribute(STUDY_VAR_ATTR, studyVar);
    }

    return nodeElement;
  }

  // MPINode logical validation
  @Override
  public void validate(LogicValidator validator)
  {
    super.validate(validator);

    // The project file is always checked; the macro files are checked only when set.
    checkFileExistance(projectFile, validator, MPIGNodeEditor.PROJECT_LABEL);

    if (macroBeforeFile != null)
    {
      checkFileExistance(macroBeforeFile, validator, MPIGNodeEditor.MACRO_BEFORE_LABEL);
    }

    if (macroAfterFile != null)
    {
      checkFileExistance(macroAfterFile, validator, MPIGNodeEditor.MACRO_AFTER_LABEL);
    }

    // Only a null study name is reported; an empty string passes.
    if (studyName == null)
      validator.addLogicError(MISSING_MPI_STUDY_NAME, this);

    // check if some properties ports are missing
    // Input variables
    for (Node node : getInNodes(getOtherInputConnector()))
    {
      if (node instanceof DataNode)
      {
        // Input ports live at index 1 and output ports at index 3, keyed by the data node's id. A
        // missing port or a blank name adds an error naming that node. Nodes that are not
        // DataNodes are ignored.
        NamePort stringPort = (NamePort) getPort(1, node.getIdObj());

        if (stringPort == null || stringPort.getName().trim().length() == 0)
        {
          validator.addLogicError(MISSING_MPI_PARAMETERS + ": " + node.getName(), this);
        }
      }
    }
    // Output variables
    for (Node node : getOutNodes(getOtherOutputConnector()))
    {
      if (node instanceof DataNode)
      {
        NamePort stringPort = (NamePort) getPort(3, node.getIdObj());

        if (stringPort == null || stringPort.getName().trim().length() == 0)
        {
          validator.addLogicError(MISSING_MPI_PARAMETERS + ": " + node.getName(), this);
        }
      }
    }
  }

  public void setCwdVar(String cwdVar) {
    // Null, empty and whitespace-only values are all stored as null, which drops the attribute
    // from the saved XML.
    if (cwdVar == null || cwdVar.trim().equals("")) {
      this.cwdVar = null;
    } else {
      this.cwdVar = cwdVar;
    }
  }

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

  public void setStudyVar(String studyVar) {
    if (studyVar == null || studyVar.trim().equals("")) {
      this.studyVar = null;
    } else {
      this.studyVar = studyVar;
    }
  }

  public String getCwdVar() {
    return cwdVar;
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

  public String getStudyVar() {
    return studyVar;
  }

  public boolean acceptInputData(Class<?> dataType) {
    // The type is compared by identity with Double and double[]; no other type is accepted.
    return (dataType == Double.class || dataType == double[].class);
  }

  public boolean acceptOutputData(Class<?> dataType) {
    return (dataType == double[][].class);
  }

  public ImageIcon getIcon(int iconSize) {
    // Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon.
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
