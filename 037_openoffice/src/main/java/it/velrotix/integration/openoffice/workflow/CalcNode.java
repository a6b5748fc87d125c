/*
 * Workflow node that configures a spreadsheet step: a spreadsheet URI, a macro and its language,
 * debug and store-in-directory flags, and five cell addresses. The XML constructor reads these
 * settings and toXMLElement writes them back, both through the shared attribute-name constants, so
 * a saved node reloads with the same settings. The exceptions are listed on toXMLElement. validate
 * adds two checks to the inherited ones: the spreadsheet file must exist, and every DataNode wired
 * to the other input or output connector needs a port with a non-blank cell name. Data of type
 * Double, String, double[] and double[][] is accepted in both directions.
 */
package it.velrotix.integration.openoffice.workflow;

import it.velrotix.integration.openoffice.workflow.gui.swing.CalcGNodeEditor;
import it.velrotix.integration.openoffice.workflow.library.CalcNodeManager;
import it.velrotix.procint.workflow.ConditionalExitApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.net.URI;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class CalcNode extends ConditionalExitApplicationNode {
    /**
     * The icons are looked up once, at class initialisation, by resource key, and getIcon picks
     * among them by size.
     */
    public static final ImageIcon ICON16 = CalcNodeManager.getIcon("calc.icon.16");
    public static final ImageIcon ICON24 = CalcNodeManager.getIcon("calc.icon.24");
    public static final ImageIcon ICON36 = CalcNodeManager.getIcon("calc.icon.36");
    public static final ImageIcon ICON48 = CalcNodeManager.getIcon("calc.icon.48");

    public static final String DEFAULT_HOST = "localhost";

    /**
     * Prefix for the validation error, which validate completes as prefix + ": " + data node name.
     */
    private static final String MISSING_CALC_CELL = CalcNodeManager.getString("calc.error.missing.address.for.cell");

    /**
     * The XML attribute names shared by the reading constructor and toXMLElement. Renaming one
     * means nodes saved under the old name lose that setting on load.
     */
    public static final String SPREADSHEET_ATTR = "spreadsheet";
    public static final String DEBUG_ATTR = "debug";
    public static final String MACRO_ATTR = "macro";
    public static final String MACROLANGUAGE_ATTR = "macrolanguage";
    public static final String STORE_IN_DIR_ATTR = "storeindir";
    public static final String DIR_ADDRESS_ATTR = "diraddress";
    public static final String ID_ADDRESS_ATTR = "idaddress";
    public static final String USER_ADDRESS_ATTR = "useraddress";
    public static final String PRJ_ADDRESS_ATTR = "prjaddress";
    public static final String EXIT_ADDRESS_ATTR = "exitaddress";

    public static final String PREFIX = "Calc";

    private URI spreadsheet;
    private String macro;
    private String macroLanguage;
    private boolean debug = false;
    private boolean storeInDir = false;
    private SpreadsheetAddress dirAddress;
    private SpreadsheetAddress idAddress;
    private SpreadsheetAddress userAddress;
    private SpreadsheetAddress prjAddress;
    private SpreadsheetAddress exitAddress;

    /**
     * Creates an empty node at (x, y): every reference field is null and both flags are false.
     */
    public CalcNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    /**
     * A string attribute that is absent leaves its field null, and an absent boolean falls back to
     * false. Each present address string is wrapped in a new SpreadsheetAddress.
     */
    public CalcNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);

        if (nodeElement.getStringAttribute(SPREADSHEET_ATTR) != null) {
            // Converted through NodeFileURIHandler rather than new URI, so the stored text must be
            // in the form that handler reads.
            spreadsheet = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(SPREADSHEET_ATTR));
        }

        macro = nodeElement.getStringAttribute(MACRO_ATTR);

        macroLanguage = nodeElement.getStringAttribute(MACROLANGUAGE_ATTR);

        debug = nodeElement.getBooleanAttribute(DEBUG_ATTR, false);

        storeInDir = nodeElement.getBooleanAttribute(STORE_IN_DIR_ATTR, false);

        String dirAddressAttribute = nodeElement.getStringAttribute(DIR_ADDRESS_ATTR);
        if (dirAddressAttribute != null) {
            dirAddress = new SpreadsheetAddress(1, dirAddressAttribute);
        }

        String idAddressAttribute = nodeElement.getStringAttribute(ID_ADDRESS_ATTR);
        if (idAddressAttribute != null) {
            idAddress = new SpreadsheetAddress(1, idAddressAttribute);
        }

        String userAddressAttribute = nodeElement.getStringAttribute(USER_ADDRESS_ATTR);
        if (userAddressAttribute != null) {
            userAddress = new SpreadsheetAddress(1, userAddressAttribute);
        }

        String prjAddressAttribute = nodeElement.getStringAttribute(PRJ_ADDRESS_ATTR);
        if (prjAddressAttribute != null) {
            prjAddress = new SpreadsheetAddress(1, prjAddressAttribute);
        }

        String exitAddressAttribute = nodeElement.getStringAttribute(EXIT_ADDRESS_ATTR);

        if (exitAddressAttribute != null) {
            exitAddress = new SpreadsheetAddress(1, exitAddressAttribute);
        }
    }

    public URI getSpreadsheet() {
        return spreadsheet;
    }

    public void setSpreadsheet(URI spreadsheet) {
        this.spreadsheet = spreadsheet;
        // Only this setter calls invalidate(); the other setters just assign their field.
        invalidate();
    }

    public double getIndex() {
        return 130;
    }

    public String getMacro() {
        return macro;
    }

    public void setMacro(String macro) {
        this.macro = macro;
    }

    public String getMacroLanguage() {
        return macroLanguage;
    }

    public void setMacroLanguage(String macroLanguage) {
        this.macroLanguage = macroLanguage;
    }

    /**
     * Types are matched by identity with ==, so only these four exact classes pass. For example,
     * double.class or Integer.class returns false.
     */
    public boolean acceptInputData(Class dataType) {
        return dataType == Double.class ||
                dataType == String.class ||
                dataType == double[][].class ||
                dataType == double[].class;
    }

    public boolean acceptOutputData(Class dataType) {
        return dataType == Double.class ||
                dataType == String.class ||
                dataType == double[][].class ||
                dataType == double[].class;
    }

    public void setDebugMode(boolean debug) {
        this.debug = debug;
    }

    public void setStoreInDir(boolean storeInDir) {
        this.storeInDir = storeInDir;
    }

    public void setDirAddress(SpreadsheetAddress dirAddress) {
        this.dirAddress = dirAddress;
    }

    public void setIdAddress(SpreadsheetAddress idAddress) {
        this.idAddress = idAddress;
    }

    public void setUserAddress(SpreadsheetAddress userAddress) {
        this.userAddress = userAddress;
    }

    public void setPrjAddress(SpreadsheetAddress prjAddress) {
        this.prjAddress = prjAddress;
    }

    public void setExitAddress(SpreadsheetAddress exitAddress) {
        this.exitAddress = exitAddress;
    }

    public boolean isDebugMode() {
        return debug;
    }

    public boolean isStoreInDir() {
        return storeInDir;
    }

    public SpreadsheetAddress getDirAddress() {
        return dirAddress;
    }

    public SpreadsheetAddress getIdAddress() {
        return idAddress;
    }

    public SpreadsheetAddress getUserAddress() {
        return userAddress;
    }

    public SpreadsheetAddress getPrjAddress() {
        return prjAddress;
    }

    public SpreadsheetAddress getExitAddress() {
        return exitAddress;
    }

    /**
     * Builds on the parent's element and adds this node's attributes. macroLanguage is written
     * only when macro is non-null, so a language set without a macro is dropped and reloads as
     * null. debug and storeindir are always written.
     */
    public XMLElement toXMLElement() {

        XMLElement nodeElement = super.toXMLElement();

        if (spreadsheet != null) {
            nodeElement.setStringAttribute(SPREADSHEET_ATTR, spreadsheet.toString());
        }

        if (macro != null) {
            nodeElement.setStringAttribute(MACRO_ATTR, macro);
            nodeElement.setStringAttribute(MACROLANGUAGE_ATTR, macroLanguage);
        }

        nodeElement.setBooleanAttribute(DEBUG_ATTR, debug);

        nodeElement.setBooleanAttribute(STORE_IN_DIR_ATTR, storeInDir);

        // An address is written only when it is non-null and non-empty. An empty address therefore
        // reloads as null, not as an empty SpreadsheetAddress.
        if (dirAddress != null && dirAddress.getAddress().length() > 0) {
            nodeElement.setStringAttribute(DIR_ADDRESS_ATTR, dirAddress.getAddress());
        }
        if (idAddress != null && idAddress.getAddress().length() > 0) {
            nodeElement.setStringAttribute(ID_ADDRESS_ATTR, idAddress.getAddress());
        }
        if (userAddress != null && userAddress.getAddress().length() > 0) {
            nodeElement.setStringAttribute(USER_ADDRESS_ATTR, userAddress.getAddress());
        }
        if (prjAddress != null && prjAddress.getAddress().length() > 0) {
            nodeElement.setStringAttribute(PRJ_ADDRESS_ATTR, prjAddress.getAddress());
        }
        if (exitAddress != null && exitAddress.getAddress().length() > 0) {
            nodeElement.setStringAttribute(EXIT_ADDRESS_ATTR, exitAddress.getAddress());
        }

        return nodeElement;
    }

    /**
     * Runs the parent's checks first, then the file-existence check on spreadsheet, then one pass
     * over the input data nodes and one over the output data nodes. Neighbours that are not
     * DataNode are skipped. A data node gets one error if its port, looked up by the node's id
     * with getPort(1, …) for inputs or getPort(3, …) for outputs, is missing or has a blank name.
     */
    public void validate(LogicValidator validator) {
        super.validate(validator);

        checkFileExistance(spreadsheet, validator, CalcGNodeEditor.SPREADSHEET);

        for (Node node : getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                CalcPort namePort = (CalcPort) getPort(1, node.getIdObj());
                // The trim makes a whitespace-only name such as "  " count as blank, so it still
                // triggers the error.
                if (namePort != null && namePort.getName().trim().length() != 0) {
                    continue;
                }
                validator.addLogicError(MISSING_CALC_CELL + ": " + node.getName(), this);
            }
        }
        for (Node node : getOutNodes(getOtherOutputConnector())) {
            if (node instanceof DataNode) {
                CalcPort namePort = (CalcPort) getPort(3, node.getIdObj());
                if (namePort != null && namePort.getName().trim().length() != 0) {
                    continue;
                }
                validator.addLogicError(MISSING_CALC_CELL + ": " + node.getName(), this);
            }
        }
    }

    /**
     * Only the exact sizes 16, 24, 36 and 48 are matched; any other value, such as 32, falls back
     * to the 24-pixel icon.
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
