/*
 * Registers the Exa node type with the workflow node library. It supplies resource-bundle text and
 * icons, help, toolbar and grid settings, a shared configuration editor, and local and
 * per-platform preferences. It also provides factories that rebuild nodes from XML and create
 * integration helpers and introspectors. Node arguments are cast to ExaNode, so callers must pass
 * that type.
 */
package it.velrotix.integration.exa.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.exa.ExaUtils;
import it.velrotix.integration.exa.job.ExaIntegrationHelper;
import it.velrotix.integration.exa.remote.ExaIntegration;
import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.integration.exa.workflow.swing.ExaGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

@SuppressWarnings("serial")
public class ExaNodeManager extends JobAgentIntegrationNodeManager {
    public static final ClassLoader CLASS_LOADER = ExaNodeManager.class.getClassLoader();
    /**
     * Must stay above TOOLTIP and HELPSET, because static fields initialize in textual order and
     * their getString lookups read RESOURCES.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.exa.resources.exa");

    private static final String TOOLTIP = ExaNodeManager.getString("exa.tooltip"); //$NON-NLS-1$

    /**
     * Created on the first getNodeConfigurationEditor call, then shared by every instance of this
     * class.
     */
    private static NodeConfigurationEditor EDITOR;

    private static final String LICENSE_KEY = "powerflow";

    private static final String HELPSET = ExaNodeManager.getString("exa.helpset"); //$NON-NLS-1$

    /**
     * One local preferences object shared by all instances; getRemotePreferences builds a new one
     * on each call instead.
     */
    private static final ExaUtils preferences = new ExaUtils();

    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key) {
        // The key names a resource path in the bundle, and that path is resolved through this
        // class's loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    public HelpSet getHelpSet() throws HelpSetException {
        // findHelpSet turns the bundle's helpset name into a URL through the same loader; any
        // HelpSetException reaches the caller.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new ExaGNodeEditor();
        }
        return EDITOR;
    }

    @Override
    public IntegrationUtils getPreferences() {
        return preferences;
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public boolean addToToolBar() {
        return true;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_CAE;
    }

    public Icon getToolBarNormalIcon() {
        return ExaNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return ExaNode.ICON16;
    }

    public Class<?> getNodeClass() {
        return ExaNode.class;
    }

    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception {
        // Only workflowGeometry and nodeXML are passed on; xmlGeometry is not used here.
        return new ExaNode(workflowGeometry, nodeXML);
    }

    public boolean supportsGrid() {
        return true;
    }

    public Color getGridColor() {
        // Returns a new dark red colour (144, 0, 0) on each call.
        return new Color(144, 0, 0);
    }

    /**
     * Preferences for the target OS family and bitness, for example a 64-bit remote host.
     */
    public AbstractIntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
        return new ExaUtils(os, x64);
    }

    public boolean isOSValid(OSUtils.OSFamily os) {
        return true;
    }

    public Class<ExaIntegration> getIntegrationClass() {
        return ExaIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
        // Throws ClassCastException if the node is not an ExaNode.
        return new ExaIntegrationHelper((ExaNode) applicationNode);
    }

    public IntrospectorInterface getIntrospector(final ApplicationNode node) throws Exception {
        final ExaNode exaNode = (ExaNode) node;
        return new Introspector<ExaNode>(exaNode) {
            public String computeSignature() {
                // The signature is the model folder path, so two nodes using the same folder get
                // equal signatures.
                return getNode().getModelFolderPath().getPath();
            }
        };
    }
}
