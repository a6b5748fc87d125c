/*
 * Plugs the ANSA application into the workflow node library as a grid-capable CAE node type. It
 * supplies the node class, editor, icons, help set, license key and integration classes the
 * framework asks for. Dropping a file with the ANSA extension creates an `ANSANode` bound to that
 * file. Saved node XML is read back after older port definitions are rewritten as typed `ANSAPort`
 * elements. Change detection also covers the node's design variables file, not only the base
 * signature.
 */
package it.velrotix.integration.ansa.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.ansa.ANSAUtils;
import it.velrotix.integration.ansa.job.ANSAIntegrationHelper;
import it.velrotix.integration.ansa.props.ANSAPort;
import it.velrotix.integration.ansa.remote.ANSAIntegration;
import it.velrotix.integration.ansa.workflow.ANSANode;
import it.velrotix.integration.ansa.workflow.gui.swing.ANSAGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.net.URI;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class ANSANodeManager extends JobAgentIntegrationNodeManager {

    /**
     * Class loader used to resolve both icon images and the help set, so those resources must be
     * reachable from this class's loader.
     */
    private static final ClassLoader CLASS_LOADER = ANSANodeManager.class.getClassLoader();

    /**
     * Static fields initialise in textual order, so this bundle must stay above every field that
     * calls `getString`, or those initialisers would see a null bundle.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.ansa.resources.ansa");

    private static final String TOOLTIP = getString("ansa.tooltip");

    /**
     * Created lazily by `getNodeConfigurationEditor` and then shared by every instance of this
     * manager.
     */
    private static NodeConfigurationEditor EDITOR;

    private static final String LICENSE_KEY = "ansa";

    /**
     * Its extension is what `canImportFile` matches against.
     */
    public static final FileFormat ANSA_FILE_FORMAT = new FileFormat(getString("ansa.file.filter.ansa"), "ansa", null, false);

    private static final String HELPSET = getString("ansa.helpset");

    /**
     * A missing key makes `ResourceBundle.getString` throw `MissingResourceException`, and when
     * the caller is a static initialiser here that stops the class from loading.
     */
    public static String getString(final String key) {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(final String key) {
        // The key names a bundle entry whose value is a resource path, not the path itself.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    public HelpSet getHelpSet() throws HelpSetException {
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // Built on the first call; later calls return that same editor.
        if (EDITOR == null)
            EDITOR = new ANSAGNodeEditor();
        return EDITOR;
    }

    public Class<ANSANode> getNodeClass() {
        return ANSANode.class;
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_CAE;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public boolean addToToolBar() {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        return ANSANode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return ANSANode.ICON16;
    }

    @Override
    public IntegrationUtils getPreferences() {
        return ANSAUtils.getInstance();
    }

    /**
     * Accepts every OS family unconditionally.
     */
    public boolean isOSValid(final OSUtils.OSFamily os) {
        return true;
    }

    /**
     * Crea un nuovo nodo da un file.
     * 
     * @param workflow
     *            il workflow su cui creare il nodo
     * @param point
     *            il punto dove inserire il nodo
     * @param file
     *            il file da cui creare il nodo
     * @return il nodo creato
     */
    public Node importFile(final WorkflowCanvas workflow, final Point point, final File file) throws WorkflowModelVetoException {
        // The node is placed at the drop point inside the canvas's current subsystem.
        final Node node = new ANSANode(workflow.getWorkflowModel().getWorkflowGeometry(), workflow.getSubsystemId()
                .intValue(), point.x, point.y);
        // If the model vetoes the node, `WorkflowModelVetoException` propagates before the part
        // file is set.
        workflow.getWorkflowModel().addNode(node);
        ((ANSANode) node).setPartFile(file.toURI());
        return node;
    }

    public boolean canImportFile(final File file) {
        // The match is case-sensitive and includes the dot: with extension `ansa`, `car.ansa`
        // matches but `car.ANSA` and `carANSA` do not.
        return file.getName().endsWith('.' + ANSA_FILE_FORMAT.getExtension());
    }

    public boolean supportsGrid() {
        return true;
    }

    public Color getGridColor() {
        return new Color(213, 255, 255);
    }

    public AbstractIntegrationUtils getRemotePreferences(final OSUtils.OSFamily os, final boolean x64) {
        // Returns a new preferences object for the requested OS family and architecture, whereas
        // `getPreferences` uses `getInstance`.
        return new ANSAUtils(os, x64);
    }

    public Class<ANSAIntegration> getIntegrationClass() {
        return ANSAIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(final GridApplicationNode applicationNode) {
        // The node must be an `ANSANode`; any other type fails the cast with `ClassCastException`.
        return new ANSAIntegrationHelper((ANSANode) applicationNode);
    }

    public Node readNode(final XMLGeometry xmlGeometry, final WorkflowGeometry workflowGeometry, final XMLElement nodeXML) throws Exception {
        // Migration edits `nodeXML` in place before the node is built from it, so the node only
        // ever sees the rewritten ports.
        final String xmlSpecification = specificationFromNode(nodeXML);
        //ports are converted for unspecified, 4.0 and 4.1 specifications
        if (xmlSpecification == null || xmlSpecification.equals("4.1") || xmlSpecification.equals("4.0")) {
            // Inside each `PORT_MAPPING`, a `PORT` is replaced when it is a `NamePort`, or an
            // `ANSAPort` with no `datatype` attribute. Ports of any other class pass through
            // untouched.
            for (final XMLElement portMapping : nodeXML.getChildrenByTagName("PORT_MAPPING")) {
                for (XMLElement element : portMapping.getChildrenByTagName("PORT")) {
                    //NamePort and ANSAPort without data type are turned into ANSAPort
                    final String className = element.getStringAttribute("classname");
                    if (className.equalsIgnoreCase(NamePort.class.getCanonicalName())
                            || (className.equalsIgnoreCase(ANSAPort.class.getCanonicalName()) && element
                                    .getStringAttribute("datatype") == null)) {
                        final String dataClassName = element.getStringAttribute("dataclassname");
                        //only String or Double ports can be migrated to ANSAPort
                        if (dataClassName.equals(String.class.getName())) {
                            portMapping.removeChild(element);
                            // The replacement keeps only the old element's name. Every other
                            // attribute is whatever `ANSAPort.toXMLElement` writes for a `String`
                            // port.
                            element = new ANSAPort(String.class, element.getStringAttribute("name")).toXMLElement();
                            portMapping.addChild(element);
                        } else if (dataClassName.equals(Double.class.getName())) {
                            portMapping.removeChild(element);
                            element = new ANSAPort(Double.class, element.getStringAttribute("name")).toXMLElement();
                            portMapping.addChild(element);
                        }
                    }
                }
            }
        }
        // Newer specifications skip the migration above and are read as stored.
        return new ANSANode(workflowGeometry, nodeXML);
    }

    public IntrospectorInterface getIntrospector(final ApplicationNode node) throws Exception {
        final ANSANode ansaNode = (ANSANode) node;
        return new Introspector<ANSANode>(ansaNode) {

            @Override
            public String computeSignature() {
                // Appends the design variables file's signature to the base one, so editing that
                // file alone changes the node's signature.
                return super.computeSignature() + computeOtherSignature();
            }

            private String computeOtherSignature() {
                final URI uri = getNode().getDesignVarsFile();
                return computeSignature(uri);
            }
        };
    }

}
