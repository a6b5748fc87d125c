package it.velrotix.integration.mathcad.workflow;

import it.velrotix.integration.mathcad.workflow.gui.swing.MathcadGNodeEditor;
import it.velrotix.integration.mathcad.workflow.library.MathcadNodeManager;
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

/**
 * The Mathcad node.
 * <ul>
 * <li/> default names of the variables set in the worksheet:
 * <ul>
 * <li/> APPL_PWD
 * <li/> DESIGN_ID
 * <li/> PROJECT_NAME
 * <li/> VELROTIX_USER
 * </ul>
 * </ul>
 */
public class MathcadNode extends ExitApplicationNode {
    /**
     * Exact, case-sensitive match: "i" and "I" are rejected but "ii" or " i" are not, because
     * names are looked up untrimmed.
     */
    private static final HashSet<String> RESERVED_WORDS = new HashSet<>();

    static {
        // names that are rejected for input/output variables
        RESERVED_WORDS.add("i");
        RESERVED_WORDS.add("I");
    }

    /* -- Constants -- */
    /** A sixteen pixels icon. */
    public static final ImageIcon ICON16 = MathcadNodeManager.getIcon("mathcad.icon.16");

    /** A 24 pixels icon. */
    public static final ImageIcon ICON24 = MathcadNodeManager.getIcon("mathcad.icon.24");

    /** A 36 pixels icon. */
    public static final ImageIcon ICON36 = MathcadNodeManager.getIcon("mathcad.icon.36");

    /** A 48 pixels icon. */
    public static final ImageIcon ICON48 = MathcadNodeManager.getIcon("mathcad.icon.48");

    /** Explanation that a Windows system is required. */
    public static final String ILLEGAL_OS_WINDOWS_REQUIRED =
            MathcadNodeManager.getString("mathcad.error.illegal.os");

    /** Explanation of missing Mathcad worksheet. */
    public static final String MISSING_MATHCAD_WORKSHEET =
            MathcadNodeManager.getString("mathcad.error.missing.worksheet");

    /** Explanation of missing Mathcad variable input/output address. */
    public static final String MISSING_MATHCAD_VARIABLE =
            MathcadNodeManager.getString("mathcad.error.address.for.variable");

    /** Explanation of Mathcad without inputs. */
    public static final String MATHCAD_WITHOUT_INPUTS =
            MathcadNodeManager.getString("mathcad.error.no.input.var");
    
    /** Illegal name for an input or an output variable. */
    private static final String ILLEGAL_VAR_NAME =
            MathcadNodeManager.getString("mathcad.error.illegal.name.iovar");

    /** Default variable name for the current working directory. */
    private static final String APPL_PWD = "APPL_PWD";

    /** Default variable name for the process id. */
    private static final String DESIGN_ID = "DESIGN_ID";

    /** Default variable name for the current user. */
    private static final String VELROTIX_USER = "VELROTIX_USER";

    /** Default variable name for the current project. */
    private static final String PROJECT_NAME = "PROJECT_NAME";

    /** Resource of the cscript launcher driver. */
    public static final String CSCRIPT_LAUNCHER_DRIVER =
            MathcadNodeManager.getString("mathcad.cscript.launcher.driver");
    
    /** 
     * Cscript launcher file name when it is copied locally.
     */
    public static final String CSCRIPT_LAUNCHER_FILE_NAME = "cscriptLauncher.bat";

    /** Driver to open a worksheet with Mathcad. */
    public static final String OPEN_WORKSHEET_DRIVER =
            MathcadNodeManager.getString("mathcad.open.worksheet.driver");

    /** Name of the file with the script to open the worksheet
     * when it is copied locally.
     *  */
    public static final String OPEN_WORKSHEET_FILE_NAME = "openWorksheet.vbs";

    /* -- Script attributes -- */

    /** Element for location of worksheet data. */
    public static final String WORKSHEET_ATTR = "worksheet";

    /** Element for indication that worksheet must be stored in working directory. */
    public static final String STORE_IN_DIR_ATTR = "storeindir";

    /** Element for variable that will contain the temporary working directory. */
    public static final String CWD_VAR_ATTR = "cwd";

    /** Element for variable that will contain the process identifier (id). */
    public static final String ID_VAR_ATTR = "idvar";

    /** Element for variable that will contain the current user name. */
    public static final String USER_VAR_ATTR = "uservar";

    /** Element for variable that will contain the current project name. */
    public static final String PRJ_VAR_ATTR = "prjvar";
    
    /** The prefix for the default ID of this node type. */
    public static final String PREFIX = "Mathcad";

    /* --- Attributes --- */

    /** The worksheet location. */
    private URI worksheet;

    /** Indicate if worksheet must be stored in working directory. */
    private boolean storeInDir = false;

    /** The name of the variable for current working directory. */
    private String cwdVar = APPL_PWD;

    /** The name of the variable that will contain the id of the process. */
    private String idVar = DESIGN_ID;

    /** The name of the variable for current user name. */
    private String userVar = VELROTIX_USER;

    /** The name of the variable for current project name. */
    private String prjVar = PROJECT_NAME;

    /**
     * Constructor for a new node. The worksheet starts null and the four variable names start at
     * their defaults.
     */
    public MathcadNode(WorkflowGeometry workflowGeometry, int subsystem,
            int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);

        // always use the grid for this kind of nodes
        setUseGrid(true);
    }

    /**
     * Constructor from saved XML. Any attribute that is missing falls back to the same default the
     * field has, so older or partial elements still load.
     */
    public MathcadNode(WorkflowGeometry workflowGeometry,
            XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);

        // Without this check a missing attribute would reach fromString. The worksheet then stays
        // null, and validate reports it through checkFileExistance.
        if (nodeElement.getStringAttribute(WORKSHEET_ATTR) != null) {
            worksheet = NodeFileURIHandler.fromString( nodeElement.getStringAttribute(WORKSHEET_ATTR) );
        }
        
        storeInDir = nodeElement.getBooleanAttribute(STORE_IN_DIR_ATTR, false);
        // A variable cleared to null is never written by toXMLElement, so reloading the node
        // brings back the default name here.
        cwdVar = nodeElement.getStringAttribute(CWD_VAR_ATTR, APPL_PWD);
        idVar = nodeElement.getStringAttribute(ID_VAR_ATTR, DESIGN_ID);
        userVar = nodeElement.getStringAttribute(USER_VAR_ATTR, VELROTIX_USER);
        prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR, PROJECT_NAME);
    }

    /**
     * Get the worksheet location.
     * @return the worksheet location.
     */
    public URI getWorksheet() {
        return worksheet;
    }

    /**
     * Set the worksheet location.
     * @param worksheet file.
     */
    public void setWorksheet(URI worksheet) {
        this.worksheet = worksheet;
        // Only the worksheet setter invalidates the node. The flag and variable-name setters only
        // store the value.
        invalidate();
    }

    /**
     * Exact class comparison, so Double[], Float or int[] are refused. Keep this list the same as
     * acceptOutputData, because the worksheet reads and writes the same value kinds.
     */
    public boolean acceptInputData(Class dataType) {
        return dataType == Double.class
            || dataType == String.class
            || dataType == double[][].class
            || dataType == double[].class;
    }

    public boolean acceptOutputData(Class dataType) {
        return dataType == Double.class
            || dataType == String.class
            || dataType == double[][].class
            || dataType == double[].class;
    }

    /**
     * Set if worksheet must be saved in working directory.
     * @param storeInDir true if worksheet must be stored in working directory.
     */
    public void setStoreInDir(boolean storeInDir) {
        this.storeInDir = storeInDir;
    }

    public boolean isStoreInDir() {
        return storeInDir;
    }

    /**
     * Set the working directory name variable for this worksheet file.
     *
     * @param cwdVar.
     */
    public void setCwdVar(String cwdVar) {
        // Null, empty or whitespace-only input stores null, which turns the variable off. It is
        // then left out of the XML and skipped by validate. Any other value is stored untrimmed,
        // e.g. " X " keeps its spaces.
        if (cwdVar != null && !cwdVar.trim().equals("")) {
            this.cwdVar = cwdVar;
        } else {
            this.cwdVar = null;
        }
    }

    /**
     * Set the variable name for id of this process.
     * @param idVar.
     */
    public void setIdVar(String idVar) {
        if (idVar != null && !idVar.trim().equals("")) {
            this.idVar = idVar;
        } else {
            this.idVar = null;
        }
    }

    /**
     * Set the variable name for current user.
     * @param userVar.
     */
    public void setUserVar(String userVar) {
        if (userVar != null && !userVar.trim().equals("")) {
            this.userVar = userVar;
        } else {
            this.userVar = null;
        }
    }

    /**
     * Set the variable name for current  project.
     * @param prjVar.
     */
    public void setPrjVar(String prjVar) {
        if (prjVar != null && !prjVar.trim().equals("")) {
            this.prjVar = prjVar;
        } else {
            this.prjVar = null;
        }
    }


    /**
     * May return null when the variable was cleared through setCwdVar.
     */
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

    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();

        if (worksheet != null) {
            nodeElement.setStringAttribute(WORKSHEET_ATTR, worksheet.toString());
        }
        // Written every time, unlike the optional attributes around it, so a reload always sees an
        // explicit value.
        nodeElement.setBooleanAttribute(STORE_IN_DIR_ATTR, storeInDir);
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

        return nodeElement;
    }

    @Override
    public void validate(LogicValidator validator) {
        // Base-class checks run first, so their errors come before the Mathcad-specific ones.
        super.validate(validator);

        // check Mathcad worksheet
        checkFileExistance(worksheet, validator, MathcadGNodeEditor.WORKSHEET);

        // check the other variables
        for (Node node : getInNodes(getOtherInputConnector())) {

            // Only DataNode sources need a worksheet address. Other kinds of linked node are not
            // checked.
            if (node instanceof DataNode) {
                // port 1 holds the address of an input variable
                NamePort stringPort = (NamePort)getPort(1, node.getIdObj());

                // The blank test trims the name, but the reserved-word test below does not.
                if ((stringPort == null) ||
                        (stringPort.getName().trim().length() == 0)) {
                    validator.addLogicError(MISSING_MATHCAD_VARIABLE
                                            + ": "
                                            + node.getName(),
                                            this);
                } else {
                    // check if illegal name
                    if (RESERVED_WORDS.contains(stringPort.getName())) {
                        validator.addLogicError(ILLEGAL_VAR_NAME
                                + ": "
                                + stringPort.getName(),
                                this);
                    }
                }
            }
        }

        for (Node node : getOutNodes(getOtherOutputConnector())) {

            // Same rules as the inputs, but the address is read from port 3 instead of port 1.
            if (node instanceof DataNode) {
                // port 3 holds the address of an output variable
                NamePort stringPort = (NamePort)getPort(3, node.getIdObj());

                if ((stringPort == null) ||
                        (stringPort.getName().trim().length() == 0)) {
                    validator.addLogicError(MISSING_MATHCAD_VARIABLE + ": " +
                                            node.getName(), this);
                } else {
                    // check if illegal name
                    if (RESERVED_WORDS.contains(stringPort.getName())) {
                        validator.addLogicError(ILLEGAL_VAR_NAME
                                + ": "
                                + stringPort.getName(),
                                this);
                    }
                }
            }
        }

        // check if working directory variable is a reserved word
        if (cwdVar != null) {
            if (RESERVED_WORDS.contains(cwdVar)) {
                validator.addLogicError(ILLEGAL_VAR_NAME
                        + ": "
                        + cwdVar,
                        this);
            }
        }

        // check if id of process variable is a reserved word
         if (idVar != null) {
            if (RESERVED_WORDS.contains(idVar)) {
                validator.addLogicError(ILLEGAL_VAR_NAME
                        + ": "
                        + idVar,
                        this);
            }
        }

        // check if user of the process variable is a reserved word
        if (userVar != null) {
            if (RESERVED_WORDS.contains(userVar)) {
                validator.addLogicError(ILLEGAL_VAR_NAME
                        + ": "
                        + userVar,
                        this);
            }
        }

        // check if project variable is a reserved word
        if (prjVar != null) {
            if (RESERVED_WORDS.contains(prjVar)) {
                validator.addLogicError(ILLEGAL_VAR_NAME
                        + ": "
                        + prjVar,
                        this);
            }
        }
    }

    /**
     * Sizes other than 16, 24, 36 and 48 fall back to the 24 pixel icon, e.g. 32 gives ICON24.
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
