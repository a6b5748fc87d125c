/*
 * Registers CATIA as a node type in the workflow library and supplies its node class, editor, help
 * set, icons, preferences, file formats and grid integration helpers. Its main job is reading
 * saved nodes. readNode first rewrites the node XML in place and then builds a CatiaNode from it.
 * Older specifications get their generic NamePort entries replaced by CatiaPort. Version 3 nodes
 * are converted to the current type, document attribute and PORT_MAPPING layout. canReadNode lets
 * version 3 nodes through so that they reach this conversion. Resource strings and icons come from
 * one static bundle, which other classes reach through getString and getIcon.
 */
package it.velrotix.integration.catia.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.catia.CatiaUtils;
import it.velrotix.integration.catia.job.CatiaIntegrationHelper;
import it.velrotix.integration.catia.props.CatiaPort;
import it.velrotix.integration.catia.remote.CatiaIntegration;
import it.velrotix.integration.catia.workflow.CatiaNode;
import it.velrotix.integration.catia.workflow.gui.swing.CatiaGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.IntrospectorInterface;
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

public class CatiaNodeManager extends JobAgentIntegrationNodeManager {

    /**
     * Type attribute value that marks a node saved in the version 3 layout; isVersion3 compares
     * against it.
     */
    private static final String V3_CATIANODE_CLASSNAME = "it.velrotix.procint.workflow.CatiaNode";   // used to read old models

    private static final String LICENSE_KEY = "catia";

    public static final String SIGNATURE_ATTR = "signature";

    /**
     * Used both to load icon resources and to locate the help set.
     */
    public static final ClassLoader CLASS_LOADER = CatiaNodeManager.class.getClassLoader();

    /**
     * Must stay above TOOLTIP, HELPSET and the FileFormat constants, because their initialisers
     * call getString and static fields are initialised in textual order; moved below them, it
     * would still be null when they run.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.catia.resources.catia");

    /**
     * One instance, returned by both getPreferences and getNodePreferences, so callers of either
     * see the same object.
     */
    private static final CatiaUtils preferences = new CatiaUtils();

    /**
     * Element and attribute names of the version 3 layout, where each input or output child holds
     * a parameter name and the id of a connected variable node.
     */
    private static final String V3_INPUT_TAG = "input";
    private static final String V3_OUTPUT_TAG = "output";
    private static final String V3_NAME_ATTR = "parameter";
    private static final String V3_VAR_ATTR = "varid";

    public static String getString(final String key) {
        // ResourceBundle.getString throws MissingResourceException when the key is absent.
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(final String key) {
        // The bundle value is a classpath resource path rather than the image itself: the key is
        // resolved to a path, and the path to a URL through the class loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    private static final String TOOLTIP = getString("catia.tooltip");
    private static final String HELPSET = getString("catia.helpset");

    /**
     * canImportFile matches the extensions of the first three formats with a case-sensitive suffix
     * test; the two script formats are not accepted there.
     */
    public static final FileFormat CATANALYSIS_FORMAT = new FileFormat(getString("catia.file.filter.catanalysis"), "CATAnalysis", null, false);
    public static final FileFormat CATPRODUCT_FORMAT = new FileFormat(getString("catia.file.filter.catproduct"), "CATProduct", null, false);
    public static final FileFormat CATPART_FORMAT = new FileFormat(getString("catia.file.filter.catpart"), "CATPart", null, false);
    public static final FileFormat CATMACRO_SCRIPT = new FileFormat(getString("catia.file.filter.catscript"), "CATScript", null, false);
    public static final FileFormat CATMACRO_VBS_SCRIPT = new FileFormat(getString("catia.file.filter.catvbs"), "catvbs", null, false);

    /**
     * Created on the first call to getNodeConfigurationEditor and reused after that, one per
     * manager instance.
     */
    private NodeConfigurationEditor EDITOR = null;

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new CatiaGNodeEditor();
        }
        return EDITOR;
    }

    public HelpSet getHelpSet() throws HelpSetException {
        // The help set is found by the name stored under catia.helpset; HelpSetException
        // propagates to the caller.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public Class<CatiaNode> getNodeClass() {
        return CatiaNode.class;
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_CADS;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public boolean supportsGrid() {
        return true;
    }

    public boolean addToToolBar() {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        return CatiaNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return CatiaNode.ICON16;
    }

    @Override
    public IntegrationUtils getPreferences() {
        return preferences;
    }

    public static CatiaUtils getNodePreferences() {
        return preferences;
    }

    public boolean isOSValid(OSUtils.OSFamily os) {
        // Every OS family is accepted.
        return true;
    }

    /**
     * Both upgrade passes edit nodeXML before the constructor sees it; they are independent, so
     * one node can go through both.
     */
    public Node readNode(final XMLGeometry xmlGeometry, final WorkflowGeometry workflowGeometry, final XMLElement nodeXML)
            throws Exception {
        // For backward compatibility:
        // older specifications store generic NamePort entries, which are replaced by CatiaPort
        String xmlSpecification = specificationFromNode(nodeXML);
        // A missing specification counts as old: for example, null, "4.0" and "4.1" are rewritten,
        // while any other value skips this pass.
        if (xmlSpecification == null || xmlSpecification.equals("4.1") || xmlSpecification.equals("4.0")) {
            for (XMLElement portMappingXML : nodeXML.getChildrenByTagName("PORT_MAPPING")) {
                for (XMLElement portXML : portMappingXML.getChildrenByTagName("PORT")) {
                    String className = portXML.getStringAttribute("classname");
                    // Only ports whose classname matches NamePort's canonical name, ignoring case,
                    // are replaced; ports of other classes are kept as they are.
                    if (className.equalsIgnoreCase(NamePort.class.getCanonicalName())) {
                        String dataClassName = portXML.getStringAttribute("dataclassname");
                        String name = portXML.getStringAttribute("name");
                        // If dataclassname cannot be loaded, Class.forName throws
                        // ClassNotFoundException and it propagates out of readNode.
                        CatiaPort catiaPort = new CatiaPort(Class.forName(dataClassName), name);
                        portMappingXML.removeChild(portXML);
                        // The new port goes back into the same PORT_MAPPING element, so the
                        // mapping keeps its own attributes and only its port child changes.
                        portMappingXML.addChild(catiaPort.toXMLElement());
                    }
                }
            }
        }

        if (isVersion3(nodeXML)) {
            // After this rewrite isVersion3 returns false for this element, so CatiaNode receives
            // the current type.
            nodeXML.setStringAttribute("type", CatiaNode.class.getName());
            if (nodeXML.getStringAttribute("url") != null) {
                try {
                    URL url = new URL(nodeXML.getStringAttribute("url"));
                    // Stores the decoded file path. For example, "file:/C:/My%20Parts/a.CATPart"
                    // becomes "/C:/My Parts/a.CATPart"; URLDecoder also turns '+' into a space.
                    nodeXML.setStringAttribute("document", URLDecoder.decode(url.getFile(), "UTF-8"));
                    nodeXML.removeAttribute("url");
                } catch (MalformedURLException ex) {
                    // On a malformed URL the url attribute stays in place and reading continues.
                    Logger.getAnonymousLogger().log(Level.WARNING, "Cannot convert url", ex);
                }
            }

            for (XMLElement childXML : nodeXML.getChildren()) {
                // convert input port
                if (V3_INPUT_TAG.equalsIgnoreCase(childXML.getName())) {
                    // The old element is removed whether or not it converts, so an input whose
                    // node is missing from the geometry is dropped.
                    nodeXML.removeChild(childXML);

                    // A missing varid gives 0, and the port is only created when the geometry
                    // contains that id.
                    Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
                    if (xmlGeometry.contains(nodeId)) {
                        String name = childXML.getStringAttribute(V3_NAME_ATTR);

                        XMLElement portMapping = new XMLElement();
                        portMapping.setName("PORT_MAPPING");
                        // Inputs are mapped with connector 1 and outputs, below, with connector 3.
                        portMapping.setIntAttribute("connector", 1);
                        portMapping.setIntAttribute("nodeid", nodeId);

                        // The port's data type comes from the connected variable node in the
                        // geometry, not from the version 3 element.
                        Class<?> dataClass = xmlGeometry.getDataClass(nodeId);
                        Port port = new CatiaPort(dataClass, name);
                        portMapping.addChild(port.toXMLElement());
                        nodeXML.addChild(portMapping);
                    }
                } // convert output port
                else if (V3_OUTPUT_TAG.equalsIgnoreCase(childXML.getName())) {
                    nodeXML.removeChild(childXML);

                    Integer nodeId = childXML.getIntAttribute(V3_VAR_ATTR, 0);
                    if (xmlGeometry.contains(nodeId)) {
                        String name = childXML.getStringAttribute(V3_NAME_ATTR);

                        XMLElement portMapping = new XMLElement();
                        portMapping.setName("PORT_MAPPING");
                        portMapping.setIntAttribute("connector", 3);
                        portMapping.setIntAttribute("nodeid", nodeId);

                        Class<?> dataClass = xmlGeometry.getDataClass(nodeId);
                        Port port = new CatiaPort(dataClass, name);
                        portMapping.addChild(port.toXMLElement());
                        nodeXML.addChild(portMapping);
                    }
                }
            }

        }

        return new CatiaNode(workflowGeometry, nodeXML);
    }

    public Node importFile(final WorkflowCanvas workflowCanvas, final Point position, final File file)
            throws WorkflowModelVetoException {
        // The node is placed in the canvas's current subsystem at the drop point and joins the
        // model before its document is set; if addNode vetoes it, the exception propagates and no
        // document is set.
        CatiaNode catiaNode = new CatiaNode(workflowCanvas.getWorkflowModel().getWorkflowGeometry(),
                workflowCanvas.getSubsystemId().intValue(), position.x, position.y);
        workflowCanvas.getWorkflowModel().addNode(catiaNode);
        catiaNode.setDocument(file.toURI());
        return catiaNode;
    }

    /**
     * For example, "wing.CATPart" is accepted, while "wing.catpart" and "run.CATScript" are not.
     */
    public boolean canImportFile(final File file) {
        String path = file.getAbsolutePath();
        if (path.endsWith('.' + CATPART_FORMAT.getExtension())) {
            return true;
        }
        if (path.endsWith('.' + CATPRODUCT_FORMAT.getExtension())) {
            return true;
        }
        if (path.endsWith('.' + CATANALYSIS_FORMAT.getExtension())) {
            return true;
        }
        return false;
    }

    public boolean isVersion3(XMLElement nodeXML) {
        return nodeXML.getStringAttribute("type").equals(V3_CATIANODE_CLASSNAME);
    }

    @Override
    public boolean canReadNode(final XMLElement geometryXML, final XMLElement nodeXML) {
        // Accepts version 3 nodes in addition to whatever the base manager accepts, so that
        // readNode can convert them.
        return super.canReadNode(geometryXML, nodeXML) || isVersion3(nodeXML);
    }

    public java.awt.Color getGridColor() {
        // A new Color with fixed RGB values is returned on each call.
        return new java.awt.Color(83, 97, 170);
    }

    @Override
    public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
        // Builds fresh preferences for the given OS family and architecture on each call, unlike
        // the shared local instance.
        return new CatiaUtils(os, x64);
    }

    public Class<CatiaIntegration> getIntegrationClass() {
        return CatiaIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
            final GridApplicationNode applicationNode) {
        // A node that is not a CatiaNode fails this cast with ClassCastException.
        return new CatiaIntegrationHelper((CatiaNode) applicationNode);
    }

    public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
        // Anything but a CatiaNode throws ClassCastException here.
        return new Introspector((CatiaNode) node);
    }
    
}
