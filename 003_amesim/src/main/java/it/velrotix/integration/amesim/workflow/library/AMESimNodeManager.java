/*
 * Registers the AMESim node type with the workflow node library by supplying its node and job
 * classes, toolbar icons, help set, localized strings, license key and a shared configuration
 * editor. When a saved workflow is loaded, canReadNode and readNode both rely on isVersion3, and
 * readNode rewrites older-format XML into the current layout before building the node. Dropping a
 * file whose name ends in the .ame or .pck extension goes through canImportFile and then
 * importFile, which creates a node at the drop point. The static constants are read from the
 * resource bundle, so they depend on RESOURCES being initialized first.
 */
package it.velrotix.integration.amesim.workflow.library;

import it.velrotix.integration.amesim.job.AMESimJob;
import it.velrotix.integration.amesim.workflow.AMESimNode;
import it.velrotix.integration.amesim.workflow.gui.swing.AMESimGNodeEditor;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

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

/**
 * Node manager for AMESim node.<br>
 * 
 */
public class AMESimNodeManager extends IntegrationNodeManager {

    /**
     * Exact value of the type attribute that marks a node saved in the older format; isVersion3
     * compares against it.
     */
    private static final String V3_AMESIMNODE_CLASSNAME = "it.velrotix.procint.workflow.AMESimNode"; //$NON-NLS-1$

    /**
     * Class loader used to find both the icon images and the help set resources.
     */
    private static final ClassLoader CLASS_LOADER = AMESimNodeManager.class.getClassLoader();

    /** Resource bundle for localized messages */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.amesim.resources.amesim");

    /**
     * Static fields initialize in textual order, so this and the later bundle-backed constants
     * must stay below RESOURCES, which getString reads.
     */
    private static final String TOOLTIP = getString("amesim.tooltip");

    /**
     * Created lazily by getNodeConfigurationEditor and then reused by every instance of this
     * manager.
     */
    private static NodeConfigurationEditor EDITOR;

    private static final String LICENSE_KEY = "amesim"; //$NON-NLS-1$

    /**
     * The extensions of these two formats decide which dropped files canImportFile accepts.
     */
    public static final FileFormat AMESIM_FILE_FORMAT = new FileFormat(getString("amesim.file.filter.ame"), "ame", null, false);
    public static final FileFormat PACKAGE_FILE_FORMAT = new FileFormat(getString("amesim.file.filter.pck"), "pck", null, false);

    private static final String HELPSET = getString("amesim.helpset");

    /**
     * Element and attribute names of the older format that readNode converts.
     */
    private static final String V3_INPUT_TAG = "input"; //$NON-NLS-1$
    private static final String V3_OUTPUT_TAG = "output"; //$NON-NLS-1$
    private static final String V3_VAR_ATTR = "varid"; //$NON-NLS-1$
    private static final String V3_PARAM_ATTR = "parameter"; //$NON-NLS-1$


    /**
     * get the localized string
     * 
     * @param key
     *            the key of the string
     * @return the localized string
     */
    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    // icons

    public static ImageIcon getIcon(String key) {
        // The key is first resolved through the bundle to a resource path, and that path is then
        // loaded with the class loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // The help set name comes from the bundle and is located with the same class loader as the
        // icons.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new AMESimGNodeEditor();
        }
        return EDITOR;
    }

    @Override
    public Class<AMESimNode> getNodeClass() {
        return AMESimNode.class;
    }

    @Override
    public Class<AMESimJob> getJobClass() {
        return AMESimJob.class;
    }

    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }

    @Override
    public String getGroupID() {
        return NodeLibrary.GROUP_CAE;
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
        return AMESimNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return AMESimNode.ICON16;
    }

    @Override
    public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
        // Also accepting older-format nodes here is what lets readNode reach its conversion
        // branch.
        return super.canReadNode(geometryXML, nodeXML) || isVersion3(nodeXML);
    }

    @Override
    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception {
        // The old XML is rewritten in place, so the AMESimNode constructor at the end only ever
        // sees the current layout.
        if (isVersion3(nodeXML)) {
            // change node type attribute
            nodeXML.setStringAttribute("type", AMESimNode.class.getName()); //$NON-NLS-1$
            // change model name attribute
            if (nodeXML.getStringAttribute("url") != null) { //$NON-NLS-1$
                try {
                    // The URL's file part is decoded into a plain path. For example,
                    // file:/models/my%20car.ame becomes /models/my car.ame. If the URL is
                    // malformed, a warning is logged and the url attribute is left unchanged.
                    URL url = new URL(nodeXML.getStringAttribute("url")); //$NON-NLS-1$
                    nodeXML.setStringAttribute("model", //$NON-NLS-1$
                            URLDecoder.decode(url.getFile(), "UTF-8")); //$NON-NLS-1$
                    nodeXML.removeAttribute("url"); //$NON-NLS-1$
                } catch (MalformedURLException ex) {
                    Logger.getAnonymousLogger().log(Level.WARNING, "Cannot convert url", ex); //$NON-NLS-1$
                }
            }
            // change port mappings
            for (XMLElement childXML : nodeXML.getChildren()) {
                // replace version 3 input/output elements with version 4 port mappings
                if (V3_INPUT_TAG.equalsIgnoreCase(childXML.getName())) {
                    nodeXML.removeChild(childXML);
                    // varid defaults to 0 when absent. A mapping is only created when the geometry
                    // contains that id; otherwise the old element is just removed.
                    Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
                    if (xmlGeometry.contains(nodeId)) {
                        String name = childXML.getStringAttribute(V3_PARAM_ATTR);
                        XMLElement portMapping = new XMLElement();
                        portMapping.setName("PORT_MAPPING"); //$NON-NLS-1$
                        // Inputs map to connector 1 and outputs to connector 3; the rest of both
                        // branches is identical.
                        portMapping.setIntAttribute("connector", 1); //$NON-NLS-1$
                        portMapping.setIntAttribute("nodeid", nodeId); //$NON-NLS-1$
                        Class<?> dataClass = xmlGeometry.getDataClass(nodeId);
                        // The port takes its data type from the referenced node in the geometry
                        // and its name from the old parameter attribute, and is stored as the
                        // mapping's child element.
                        Port port = new NamePort(dataClass, name);
                        portMapping.addChild(port.toXMLElement());
                        nodeXML.addChild(portMapping);
                    }
                } else if (V3_OUTPUT_TAG.equalsIgnoreCase(childXML.getName())) {
                    nodeXML.removeChild(childXML);
                    Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
                    if (xmlGeometry.contains(nodeId)) {
                        String name = childXML.getStringAttribute(V3_PARAM_ATTR);
                        XMLElement portMapping = new XMLElement();
                        portMapping.setName("PORT_MAPPING"); //$NON-NLS-1$
                        portMapping.setIntAttribute("connector", 3); //$NON-NLS-1$
                        portMapping.setIntAttribute("nodeid", nodeId); //$NON-NLS-1$
                        Class<?> dataClass = xmlGeometry.getDataClass(nodeId);
                        Port port = new NamePort(dataClass, name);
                        portMapping.addChild(port.toXMLElement());
                        nodeXML.addChild(portMapping);
                    }
                }
            }
        }
        return new AMESimNode(workflowGeometry, nodeXML);
    }

    @Override
    public boolean isOSValid(OSUtils.OSFamily os) {
        // The node is offered on every operating system family.
        return true;
    }

    /**
     * check for version 3
     * 
     * @param nodeXML
     *            the XML element to check
     * @return <code>true</code> if the node is from version3
     */
    public boolean isVersion3(XMLElement nodeXML) {
        return nodeXML.getStringAttribute("type").equals(V3_AMESIMNODE_CLASSNAME); //$NON-NLS-1$
    }


    @Override
    public Node importFile(WorkflowCanvas workflow, Point point, File file) throws WorkflowModelVetoException {
        // The node is placed at the drop coordinates in the canvas's current subsystem. If addNode
        // vetoes the node, the exception propagates and setModel is never reached.
        AMESimNode amesimNode = new AMESimNode(workflow.getWorkflowModel().getWorkflowGeometry(), workflow.getSubsystemId(),
                point.x, point.y);
        workflow.getWorkflowModel().addNode(amesimNode);
        amesimNode.setModel(file);
        return amesimNode;
    }

    @Override
    public boolean canImportFile(File file) {
        // endsWith is case-sensitive, so car.ame is accepted but car.AME is not.
        return (file.getName().endsWith('.' + AMESIM_FILE_FORMAT.getExtension())) || //
                (file.getName().endsWith('.' + PACKAGE_FILE_FORMAT.getExtension()));
    }

}
