/*
 * Registers the Excel node type with the workflow node library. It supplies the Swing editor, help
 * set, icons, toolbar and grid settings, and preferences that are offered only for the Windows OS
 * family, and it creates an ExcelNode when an .xls or .xlsx file is dropped on a canvas. When
 * saved XML is read, legacy content is rewritten in place before the node is built: the version 3
 * class name and separate sheet/cell attributes become encoded spreadsheet addresses, a "url"
 * attribute becomes a decoded "workbook" path, and INPUTVAR/OUTPUTVAR children are replaced by
 * PORT_MAPPING children holding ExcelPort XML. canReadNode accepts the legacy class name so that
 * readNode gets the chance to do this conversion. Grid execution uses ExcelIntegration and a
 * helper wrapping the node.
 */
package it.velrotix.integration.excel.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.excel.ExcelUtils;
import it.velrotix.integration.excel.job.ExcelIntegration;
import it.velrotix.integration.excel.job.ExcelIntegrationHelper;
import it.velrotix.integration.excel.workflow.ExcelNode;
import it.velrotix.integration.excel.workflow.ExcelPort;
import it.velrotix.integration.excel.workflow.gui.swing.ExcelGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.ExportConstants;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class ExcelNodeManager extends JobAgentIntegrationNodeManager {
    /**
     * Icons and the help set are resolved through this class's own loader, so the resource paths
     * named in the bundle must be on this module's classpath.
     */
    private static final ClassLoader CLASS_LOADER = ExcelNodeManager.class.getClassLoader();
    private static final ResourceBundle RESOURCES = ResourceBundle
            .getBundle("it.velrotix.integration.excel.resources.excel");
    private static final String LICENSE_KEY = "excel";
    
    // Class, attribute and tag names used by version 3 Excel nodes
    private static final String V3_EXCELNODE_CLASSNAME = "it.velrotix.procint.workflow.ExcelNode";
    private static final String V3_EXCELNODE_DIR_CELL_ATTR = "dircell";
    private static final String V3_EXCELNODE_DIR_SHEET_ATTR = "dirsheet";
    private static final String V3_EXCELNODE_ID_CELL_ATTR = "idcell";
    private static final String V3_EXCELNODE_ID_SHEET_ATTR = "idsheet";
    private static final String V3_EXCELNODE_USER_CELL_ATTR = "usercell";
    private static final String V3_EXCELNODE_USER_SHEET_ATTR = "usersheet";
    private static final String V3_EXCELNODE_PRJ_CELL_ATTR = "prjcell";
    private static final String V3_EXCELNODE_PRJ_SHEET_ATTR = "prjsheet";
    private static final String V3_EXCELNODE_EXIT_CELL_ATTR = "exitcell";
    private static final String V3_EXCELNODE_EXIT_SHEET_ATTR = "exitsheet";
    private static final String V3_EXCELNODE_INPUTVAR_TAG = "INPUTVAR";
    private static final String V3_EXCELNODE_OUTPUTVAR_TAG = "OUTPUTVAR";
    private static final String V3_EXCELNODE_VAR_CELL_ATTR = "cell";
    private static final String V3_EXCELNODE_VAR_SHEET_ATTR = "worksheet";
    private static final String V3_EXCELNODE_VAR_ID_ATTR = "varid";
    
    // Excel port address is now directly encoded as a String
    private static final String V4_EXCELNODE_VAR_SHEET_ATTR = "address";
    
    /**
     * Both keys are looked up when the class is initialised, so a missing key throws
     * MissingResourceException and the class fails to load.
     */
    private static final String TOOLTIP = getString("excel.tooltip");
    private static final String HELPSET = getString("excel.helpset");
    /**
     * One ExcelUtils instance for the local machine; getNodePreferences returns it on any OS,
     * while getPreferences hides it off Windows.
     */
    private static final ExcelUtils PREFERENCES = new ExcelUtils();

    /**
     * Static, so a single editor is shared by every manager instance and is created on the first
     * request.
     */
    private static NodeConfigurationEditor editor;

    /**
     * Return a String from resource bundle.
     * 
     * @param key resource bundle key
     * @return local resource string
     */
    public static String getString(String key) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key rather than
        // returning null.
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key) {
        // The key names a resource path in the bundle, which is then resolved through the class
        // loader into the icon's URL.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (editor == null) {
            editor = new ExcelGNodeEditor();
        }
        return editor;
    }

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // The HELPSET name from the bundle is resolved to a help set URL through the same class
        // loader.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public Class<ExcelNode> getNodeClass() {
        return ExcelNode.class;
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    @Override
    public String getGroupID() {
        return NodeLibrary.GROUP_APPLICATIONS;
    }

    @Override
    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    @Override
    public boolean addToToolBar() {
        return true;
    }

    @Override
    public Icon getToolBarNormalIcon() {
        return ExcelNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return ExcelNode.ICON16;
    }

    @Override
    public IntegrationUtils getPreferences() {
        // Returns null instead of the shared preferences when isCurrentOSValid reports false, so
        // callers must handle null.
        return isCurrentOSValid() ? PREFERENCES : null;
    }

    @Override
    public boolean isOSValid(OSUtils.OSFamily os) {
        // Only the Windows family is accepted; this also decides whether getRemotePreferences
        // builds anything.
        return os.equals(OSUtils.OSFamily.WIN);
    }

    /**
     * Expose the global Excel preferences node.
     * 
     * @return the Excel preferences node, never <code>null</code>.
     */
    public static ExcelUtils getNodePreferences() {
        return PREFERENCES;
    }

    @Override
    public Node importFile(WorkflowCanvas workflow, Point point, File file) throws WorkflowModelVetoException {
        ExcelNode excelNode;
        // The node is placed at the drop point and added to the model before the workbook is set,
        // so a veto from addNode leaves no workbook assigned.
        excelNode = new ExcelNode(workflow.getWorkflowModel().getWorkflowGeometry(), //
                workflow.getSubsystemId(), point.x, point.y);

        workflow.getWorkflowModel().addNode(excelNode);
        excelNode.setWorkbook(file.toURI());

        return excelNode;
    }

    @Override
    public boolean canImportFile(File file) {
        // The suffix test includes the dot and is case-sensitive, so "report.xls" matches but a
        // name ending in "xls" without a dot does not.
        return file.getName().endsWith('.' + ExportConstants.XLS_FORMAT.getExtension()) //
                || file.getName().endsWith('.' + ExportConstants.XLSX_FORMAT.getExtension());
    }

    /**
     * Replaces a sheet/cell attribute pair with one encoded address attribute, only when both are
     * present. For example dirsheet="Sheet1" and dircell="B2" become a single diraddress, and both
     * old attributes are removed. If either attribute is missing, the element is left exactly as
     * it was.
     */
    private void encodeSpreadsheetAddress(XMLElement nodeXML, int spreadsheet, String addressAttribute, //
            String sheetAttribute, String cellAttribute) {
        String sheet = nodeXML.getStringAttribute(sheetAttribute);
        String cell = nodeXML.getStringAttribute(cellAttribute);
        if (cell != null && sheet != null) {
            String address = SpreadsheetAddress.encode(spreadsheet, sheet, cell, null);

            nodeXML.removeAttribute(sheetAttribute);
            nodeXML.removeAttribute(cellAttribute);
            nodeXML.setStringAttribute(addressAttribute, address);
        }
    }

    private boolean isVersion3ExcelNode(XMLElement nodeXML) {
        // The node's "type" attribute must equal the legacy class name exactly for the node to
        // count as version 3.
        String className = nodeXML.getStringAttribute("type");
        return className.equals(V3_EXCELNODE_CLASSNAME);
    }

    private void convertExcelNodes(XMLElement nodeXML) {
        // The type is rewritten first so that the constructed node is the current class. Then the
        // five fixed sheet/cell pairs and every variable child are folded into address attributes,
        // all with spreadsheet kind 2, the same value portMap uses.
        nodeXML.setStringAttribute("type", ExcelNode.class.getName());
        encodeSpreadsheetAddress(nodeXML, 2, "diraddress", //
                V3_EXCELNODE_DIR_SHEET_ATTR, V3_EXCELNODE_DIR_CELL_ATTR);
        encodeSpreadsheetAddress(nodeXML, 2, "idaddress", //
                V3_EXCELNODE_ID_SHEET_ATTR, V3_EXCELNODE_ID_CELL_ATTR);
        encodeSpreadsheetAddress(nodeXML, 2, "useraddress", //
                V3_EXCELNODE_USER_SHEET_ATTR, V3_EXCELNODE_USER_CELL_ATTR);
        encodeSpreadsheetAddress(nodeXML, 2, "prjaddress", //
                V3_EXCELNODE_PRJ_SHEET_ATTR, V3_EXCELNODE_PRJ_CELL_ATTR);
        encodeSpreadsheetAddress(nodeXML, 2, "exitaddress", //
                V3_EXCELNODE_EXIT_SHEET_ATTR, V3_EXCELNODE_EXIT_CELL_ATTR);

        for (XMLElement inputVarXML : nodeXML.getChildrenByTagName(V3_EXCELNODE_INPUTVAR_TAG)) {
            encodeSpreadsheetAddress(inputVarXML, 2, V4_EXCELNODE_VAR_SHEET_ATTR,
                    V3_EXCELNODE_VAR_SHEET_ATTR, V3_EXCELNODE_VAR_CELL_ATTR);
        }

        for (XMLElement outputVarXML : nodeXML.getChildrenByTagName(V3_EXCELNODE_OUTPUTVAR_TAG)) {
            encodeSpreadsheetAddress(outputVarXML, 2, V4_EXCELNODE_VAR_SHEET_ATTR,
                    V3_EXCELNODE_VAR_SHEET_ATTR, V3_EXCELNODE_VAR_CELL_ATTR);
        }
    }

    @Override
    public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
        // Legacy nodes are accepted in addition to whatever the base manager already recognises,
        // so that readNode can convert them.
        return super.canReadNode(geometryXML, nodeXML) || isVersion3ExcelNode(nodeXML);
    }

    @Override
    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception {
        // Conversion runs before the port mapping below, so converted variable children carry an
        // "address" attribute that portMap picks up.
        if (isVersion3ExcelNode(nodeXML)) {
            convertExcelNodes(nodeXML);
        }

        if (nodeXML.getStringAttribute("url") != null) {
            // The URL's file part is URL-decoded as UTF-8. For example "file:/C:/My%20Book.xls" is
            // stored as workbook "/C:/My%20Book.xls" decoded to "/C:/My Book.xls". A malformed URL
            // is only logged, and the "url" attribute stays.
            try {
                URL url = new URL(nodeXML.getStringAttribute("url"));
                nodeXML.setStringAttribute("workbook", URLDecoder.decode(url.getFile(), "UTF-8"));
                nodeXML.removeAttribute("url");
            } catch (MalformedURLException ex) {
                Logger.getAnonymousLogger().log(Level.WARNING, "Cannot convert URL", ex);
            }
        }
        // INPUTVAR children map to connector 1 and OUTPUTVAR children to connector 3; tag names
        // are compared ignoring case.
        for (XMLElement childXML : nodeXML.getChildren()) {
            if (V3_EXCELNODE_INPUTVAR_TAG.equalsIgnoreCase(childXML.getName())) {
                portMap(childXML, nodeXML, xmlGeometry, 1);
            } else if (V3_EXCELNODE_OUTPUTVAR_TAG.equalsIgnoreCase(childXML.getName())) {
                portMap(childXML, nodeXML, xmlGeometry, 3);
            }
        }
        // The node is constructed from the rewritten XML, so it sees only the current attribute
        // and child layout.
        return new ExcelNode(workflowGeometry, nodeXML);
    }

    private void portMap(XMLElement childXML, XMLElement nodeXML, XMLGeometry xmlGeometry, int connector) throws ClassNotFoundException {
        // The variable element is always removed, so a variable whose varid is not in the geometry
        // is dropped rather than mapped. A missing varid counts as 0.
        nodeXML.removeChild(childXML);
        Integer nodeId = childXML.getIntAttribute(V3_EXCELNODE_VAR_ID_ATTR, 0);
        if (xmlGeometry.contains(nodeId)) {
            String sheet = childXML.getStringAttribute(V3_EXCELNODE_VAR_SHEET_ATTR, null);
            String cell = childXML.getStringAttribute(V3_EXCELNODE_VAR_CELL_ATTR, null);
            String address;
            // With neither sheet nor cell, the already encoded address is used, defaulting to an
            // empty string. Otherwise sheet and cell are encoded, even if one of them is null.
            if (sheet == null && cell == null) {
                address = childXML.getStringAttribute(V4_EXCELNODE_VAR_SHEET_ATTR, "");
            } else {
                address = SpreadsheetAddress.encode(2, sheet, cell, null);
            }
            // The port's data type comes from the geometry entry of the referenced node, which is
            // why the contains check guards this path.
            Class<?> dataClass = xmlGeometry.getDataClass(nodeId);
            Port port = new ExcelPort(dataClass, new SpreadsheetAddress(2, address));

            // The mapping records connector and node id, with the port's own XML as its child, and
            // is appended to the node element in place of the removed variable.
            XMLElement portMapping = new XMLElement();
            portMapping.setName("PORT_MAPPING");
            portMapping.setIntAttribute("connector", connector);
            portMapping.setIntAttribute("nodeid", nodeId);
            portMapping.addChild(port.toXMLElement());
            nodeXML.addChild(portMapping);
        }
    }

    @Override
    public boolean supportsGrid() {
        return true;
    }

    @Override
    public Color getGridColor() {
        return new Color(60, 205, 38);
    }

    @Override
    public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
        if (isOSValid(os)) {
            // Unlike the shared local preferences, a new ExcelUtils is built for each call using
            // the requested OS and architecture.
            return new ExcelUtils(os, x64);
        }
        return null;
    }

    @Override
    public Class<ExcelIntegration> getIntegrationClass() {
        return ExcelIntegration.class;
    }

    @Override
    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
        // The cast throws ClassCastException if a node of another type is passed.
        return new ExcelIntegrationHelper((ExcelNode) applicationNode);
    }

    @Override
    public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
    	// As with the integration helper, only ExcelNode instances are accepted; any other node
    	// fails the cast.
    	ExcelNode excelNode = (ExcelNode) node;
        return new Introspector(excelNode);
    }
}
