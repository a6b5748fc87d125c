/*
 * Plugs the LabVIEW integration into the workflow node library. It supplies the node class,
 * editor, icons, help set, toolbar entries, import of .vi files, the integration helper and the
 * introspector, with texts and icon paths read from static ResourceBundles. A single static
 * LabViewUtils serves as the local preferences, which are handed out only while isOSValid accepts
 * the current system, and that holds only for Windows. When a saved node is read, readNode first
 * migrates each LabVIEW PORT_MAPPING whose PORT is not version 2.0. Version 1.0 ports get a
 * datatype attribute; older ports are rewritten to the 2.0 attribute names. Mappings that cannot
 * be converted are removed before the inherited reader sees the XML.
 */
package it.velrotix.integration.labview.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.labview.LabViewIntrospector;
import it.velrotix.integration.labview.LabViewUtils;
import it.velrotix.integration.labview.jobagent.LabViewIntegration;
import it.velrotix.integration.labview.jobagent.LabViewIntegrationHelper;
import it.velrotix.integration.labview.props.LabViewPort;
import it.velrotix.integration.labview.workflow.LabViewNode;
import it.velrotix.integration.labview.workflow.gui.swing.LabViewGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class LabViewNodeManager extends JobAgentIntegrationNodeManager {

    /**
     * Static fields are initialised in textual order, so RESOURCES must stay above every constant
     * built with getString, or those lookups would run against a null bundle.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.labview.resources.labview");
    private static final ResourceBundle KEYWORDS_EN = ResourceBundle.getBundle("it.velrotix.integration.labview.resources.keyword_en");
    private static final ResourceBundle KEYWORDS_JP = ResourceBundle.getBundle("it.velrotix.integration.labview.resources.keyword_jp");
    /**
     * Used to locate icon resources and the help set.
     */
    public static final ClassLoader CLASS_LOADER = LabViewNodeManager.class.getClassLoader();

    /**
     * Message prefixes printed to System.err, followed by the XML of the port that failed.
     */
    private static final String CANNOT_CONVERT_OLD_LAB_VIEW_PORT_TO_CURRENT_VERSION =
            getString("labview.messages.convert_ko");
    private static final String LAB_VIEW_PORT_REFERES_TO_A_SUB_VI_THAT_IS_ALLOWED_NO_MORE =
            getString("labview.messages.convert_ko.sub");
    private static final String CANNOT_UPDATE_LAB_VIEW_PORT_EMPTY_XML_TAG =
            getString("labview.messages.convert_ko.null");

    private static final String LICENSE_KEY = "labview";
    public static final String ENGLISH_LANGUAGE = "eng";
    public static final String JAPAN_LANGUAGE = "jap";
    public static final String UNKNOWN_LANGUAGE = "unk";


    /**
     * One instance is shared by getPreferences and getNodePreferences; getRemotePreferences builds
     * new ones instead.
     */
    private static final LabViewUtils preferences = new LabViewUtils();

    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    /**
     * Only "eng" selects the English bundle. Any other code, including JAPAN_LANGUAGE and
     * UNKNOWN_LANGUAGE, reads the Japanese bundle, and a null language throws
     * NullPointerException.
     */
    public static String getKeyword(String key, String language) {
        return language.equals(ENGLISH_LANGUAGE) ? KEYWORDS_EN.getString(key) :
                KEYWORDS_JP.getString(key);
    }

    public static ImageIcon getIcon(String key) {
        // The bundle value is a resource path, trimmed before it is resolved through the class
        // loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key).trim()));
    }

    private static final String TOOLTIP = getString("labview.tooltip");

    private static final String HELPSET = getString("labview.helpset");

    public final static FileFormat LABVIEW_VI_FORMAT =
            new FileFormat(getString("labview.file.filter.vi"), "vi", null, false);
    public final static FileFormat LABVIEW_PROJECT_FORMAT =
            new FileFormat(getString("labview.file.filter.project"), "lvproj", null, false);

    public HelpSet getHelpSet() throws HelpSetException {
        // The help set's name comes from the bundle and is located through this class's loader.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public Class<LabViewNode> getNodeClass() {
        return LabViewNode.class;
    }

    public String getLocalizedProviderName() {
        return TOOLTIP;
    }

    public String getLocalizedGroupName() {
        return NodeLibrary.GROUP_APPLICATIONS;

    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public boolean addToToolBar() {
        return true;
    }

    @Override
    public IntegrationUtils getPreferences() {
        // Returns null when the current system fails isOSValid, which means on anything but
        // Windows.
        return isCurrentOSValid() ? preferences : null;
    }

    @Override
    public boolean isOSValid(OSUtils.OSFamily os) {
        return os.equals(OSUtils.OSFamily.WIN);
    }

    public static LabViewUtils getNodePreferences() {
        return preferences;
    }

    @Override
    public Node importFile(WorkflowCanvas workflow, Point point, File file) throws WorkflowModelVetoException {
        // The node is placed at the drop point, and the drop coordinates become its x and y.
        LabViewNode labViewNode = new LabViewNode(workflow.getWorkflowModel().getWorkflowGeometry(), workflow.getSubsystemId(), point.x, point.y);
        workflow.getWorkflowModel().addNode(labViewNode);
        // The VI is attached only after the node has been added to the workflow model.
        labViewNode.setProjectVI(file.toURI());
        return labViewNode;
    }

    @Override
    public boolean canImportFile(File file) {
        // The suffix test is case-sensitive and checks only the VI format. "Test.vi" is accepted,
        // while "Test.VI" and ".lvproj" files are not.
        String path = file.getAbsolutePath();
        if (path.endsWith('.' + LabViewNodeManager.LABVIEW_VI_FORMAT.getExtension())) {
            return true;
        }

        return false;
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        return new LabViewGNodeEditor();
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_APPLICATIONS;
    }

    public Icon getToolBarNormalIcon() {
        return LabViewNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return LabViewNode.ICON16;
    }

    public boolean supportsGrid() {
        return true;
    }

    public Color getGridColor() {
        // RGB 255, 127, 0.
        return new Color(0xFF, 0x7F, 0x0);
    }

    @Override
    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML)
            throws Exception {

        // The loop walks a separate list built by getPortMappingFromXML, so removing a mapping
        // from nodeXML does not disturb the iteration. Mappings that cannot be converted are
        // dropped rather than loaded.
        for(XMLElement portMappingElement: getPortMappingFromXML(nodeXML)) {
            if (isOldVersionPort(portMappingElement)) {
                if (!updatePortToCurrentVersion(portMappingElement))
                    nodeXML.removeChild(portMappingElement);
            }
        }

        // The inherited reader receives the XML with migrated or removed ports.
        return super.readNode(xmlGeometry, workflowGeometry, nodeXML);
    }

    /**
     * Returns false when conversion is impossible, which makes readNode remove the mapping.
     */
    private boolean updatePortToCurrentVersion(XMLElement portMappingElement) {

        XMLElement portElement = portMappingElement.getChildByTagName("PORT");
        if (portElement == null) {
        	System.err.println(CANNOT_UPDATE_LAB_VIEW_PORT_EMPTY_XML_TAG + portMappingElement.toTreeString());
            return false;
        }

        // A missing version reads as "" and, like any value other than "1.0", goes to
        // updateFromOlderVersion.
        String version = portElement.getStringAttribute("version", "");
        if (version.equals("1.0")) {
            return updateFromVersion10(portElement);
        } else {
            return updateFromOlderVersion(portElement);
        }

    }

    /**
     * Rewrites a pre-1.0 PORT in place to the 2.0 attribute set. All old values are read first
     * because removeAttributes later clears the element.
     */
    private boolean updateFromOlderVersion(XMLElement portElement) {

        try {
            String  old_activexName    = portElement.getStringAttribute("paramName");
            String  old_className      = portElement.getStringAttribute("classname"); // unchanged
            String  old_dataType       = portElement.getStringAttribute("paramPathTypes"); // reformat
            String  old_dataclassname  = portElement.getStringAttribute("dataclassname");
            String  old_index          = portElement.getStringAttribute("paramPathIndex");
            String  old_label          = portElement.getStringAttribute("name");
            String  old_name           = portElement.getStringAttribute("paramName");
            String  old_path_label     = portElement.getStringAttribute("paramPathLabel");
            String  old_vi_filename    = portElement.getStringAttribute("paramVIFile");


            // For example, paramPathTypes "a.b" becomes "a/b", paramName "X" with paramPathIndex
            // "3" becomes name "X:3", and paramPathLabel "A>B" becomes "A/B".
            old_dataType  = old_dataType.replaceAll("\\.", "/");
            old_name =  old_name + ":" + old_index;
            old_path_label = old_path_label.replaceAll(">", "/");

            // A path label that contains the VI file name marks a sub-VI port. It is rejected
            // before any attribute is removed.
            if (old_path_label.contains(old_vi_filename)) {
            	System.err.println(LAB_VIEW_PORT_REFERES_TO_A_SUB_VI_THAT_IS_ALLOWED_NO_MORE);
            	return false;
            }

            // Clears every attribute, so only the attributes written below survive on the
            // converted port.
            removeAttributes(portElement);

            // activex and the new name both derive from the old paramName.
            portElement.setStringAttribute("activex",     old_activexName);
            portElement.setStringAttribute("classname",   old_className); // unchanged
            portElement.setStringAttribute("datatypepath", old_dataType);
            portElement.setStringAttribute("dataclassname",old_dataclassname);
            portElement.setStringAttribute("index",       old_index);
            portElement.setStringAttribute("label",       old_label);
            portElement.setStringAttribute("name",        old_name);
            portElement.setStringAttribute("pathlabel",   old_path_label);
            portElement.setStringAttribute("version",     "2.0"); // just added

            return true;
        } catch (Exception e) {
            System.err.println(CANNOT_CONVERT_OLD_LAB_VIEW_PORT_TO_CURRENT_VERSION + portElement.toTreeString() + "\n" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds a datatype by dataclassname: String gives "string", Double gives "scalar", double[]
     * gives "vector" and double[][] gives "matrix". Any other class gets no datatype but still
     * returns true, and the existing attributes, version included, are left as they are.
     */
    private boolean updateFromVersion10(XMLElement portElement) {
        // here we want to map v1.0 (with dataclasses) to v2.0 (with datatypes)

        try {
            String old_dataclassname = portElement.getStringAttribute("dataclassname");
            if (old_dataclassname.equals(String.class.getName()))
                portElement.setStringAttribute("datatype", "string");

            else if (old_dataclassname.equals(Double.class.getName()))
                portElement.setStringAttribute("datatype", "scalar");

            else if (old_dataclassname.equals(double[].class.getName()))
                portElement.setStringAttribute("datatype", "vector");

            else if (old_dataclassname.equals(double[][].class.getName()))
                portElement.setStringAttribute("datatype", "matrix");

            return true;
        } catch (Exception e) {
        	System.err.println(CANNOT_CONVERT_OLD_LAB_VIEW_PORT_TO_CURRENT_VERSION + portElement.toTreeString() + "\n" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    private void removeAttributes(XMLElement portElement) {
        // Walks the element's attribute names and removes each one, leaving the element with no
        // attributes.
        Enumeration<?> attributeNames = portElement.enumerateAttributeNames();
        while (attributeNames.hasMoreElements()) {
            String attributeName = (String) attributeNames.nextElement();
            portElement.removeAttribute(attributeName);
        }

    }


    /**
     * True only when a PORT child exists and its version is not "2.0", so a missing version counts
     * as old.
     */
    private boolean isOldVersionPort(XMLElement portMappingElement) {
        XMLElement portElement = portMappingElement.getChildByTagName("PORT" );
        if (portElement != null) {
            String version = portElement.getStringAttribute("version", "");
            return !version.equals("2.0");
        }
        return false;
    }


    /**
     * Returns the PORT_MAPPING elements themselves, not their PORTs, in document order. A mapping
     * is kept only when its PORT classname equals LabViewPort's fully qualified name, and a new
     * list is built on each call.
     */
    private ArrayList<XMLElement> getPortMappingFromXML(XMLElement nodeXML) {
        ArrayList<XMLElement> portList = new ArrayList<XMLElement>();
        ArrayList<XMLElement> portMappingList = nodeXML.getChildrenByTagName("PORT_MAPPING" );

        XMLElement port;

        for(XMLElement portMapping: portMappingList) {
            port = portMapping.getChildByTagName("PORT");

            if (port != null && port.getStringAttribute("classname", "").equals(LabViewPort.class.getName()))
                portList.add(portMapping);
        }

        return portList;
    }

    @Override
    public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
        // Returns null for known non-Windows systems and a new LabViewUtils for Windows or an
        // unknown system. For example, WIN with x64 true yields new LabViewUtils(WIN, true).
        return os != OSUtils.OSFamily.WIN && os != OSUtils.OSFamily.UNKNOWN ? null : new LabViewUtils(os, x64);
    }

    public Class<LabViewIntegration> getIntegrationClass() {
        return LabViewIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
        // The cast means the node passed in must be a LabViewNode.
        return new LabViewIntegrationHelper((LabViewNode) applicationNode);
    }

    public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
        // Always uses introspection mode 0, whereas VIChooser passes its own introMode.
        return new LabViewIntrospector((LabViewNode) node, 0);
    }

}
