/*
 * Registers the curve-fitting node type with the workflow node library, supplying its labels,
 * icons, help set, configuration editor, preferences and the classes used to run it. Text and
 * resource paths come from one resource bundle loaded when the class initializes. The tooltip and
 * help-set name are read from that bundle at the same time, so a missing key for either fails
 * class loading. Saved nodes are rebuilt through readNode, and the integration helper and
 * introspector are both built around a node of this manager's node class.
 */
package it.velrotix.integration.curvefitting.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.curvefitting.CurveFittingUtils;
import it.velrotix.integration.curvefitting.job.CurveFittingIntegration;
import it.velrotix.integration.curvefitting.job.CurveFittingIntegrationHelper;
import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.gui.swing.CurveFittingGNodeEditor;
import it.velrotix.integration.curvefitting.workflow.gui.swing.CurveFittingIntrospector;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class CurveFittingNodeManager extends JobAgentIntegrationNodeManager {

    public static final ClassLoader CLASS_LOADER = CurveFittingNodeManager.class.getClassLoader();

    /**
     * Declared before toolTip and HELPSET because static fields initialize in textual order and
     * both read from this bundle.
     */
    public static final ResourceBundle  RESOURCES  =
                ResourceBundle
                        .getBundle("it.velrotix.integration.curvefitting.resources.curvefitting");

    private static final String toolTip = RESOURCES
            .getString("workflow.tooltips.curveButton");

    private static final String LICENSE_KEY = "curvefitting";

    /**
     * Shared by every manager instance; it is created on the first getNodeConfigurationEditor call
     * and reused afterwards.
     */
    private static NodeConfigurationEditor EDITOR;

    private static final String HELPSET =
            getString("curvefitting.helpset");

    /**
     * One preferences object for the whole class, returned by both getPreferences and the static
     * getNodePreferences.
     */
    private static final CurveFittingUtils preferences = new CurveFittingUtils();

    /**
     * For example, a missing "curvefitting.tree.x" key returns null, while a missing
     * "curvefitting.helpset" key rethrows the MissingResourceException.
     */
    public static String getString(String key) {
        try {
            return RESOURCES.getString(key);
        } catch (MissingResourceException e) {
            // tree labels are optional: a missing one yields null instead of an error
            if (key.startsWith("curvefitting.tree.")) {
                return null;
            }
            throw e;
        }
    }

    /**
     * The bundle value is treated as a classpath resource path and resolved through this class's
     * own loader.
     */
    public static ImageIcon getIcon(String key) {
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    public HelpSet getHelpSet() throws HelpSetException {
        // Finds the help-set location by its bundle-supplied name on the same class loader, then
        // loads it; loading may throw HelpSetException.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public IntegrationUtils getPreferences() {
        return preferences;
    }

    public boolean isOSValid(OSUtils.OSFamily os) {
        // Every OS family is accepted.
        return true;
    }

    public static CurveFittingUtils getNodePreferences() {
        return preferences;
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null)
            EDITOR = new CurveFittingGNodeEditor();
        return EDITOR;
    }

    public Class<CurveFittingNode> getNodeClass() {
        return CurveFittingNode.class;
    }

    public String getDescriptorName() {
        return toolTip;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_APPLICATIONS;
    }

    public boolean addToToolBar() {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        return CurveFittingNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return CurveFittingNode.ICON16;
    }

    public Node readNode(XMLGeometry xmlGeometry,
                         WorkflowGeometry workflowGeometry, XMLElement xml) throws Exception {
        // Rebuilds the node from its saved XML element within the given workflow geometry.
        return new CurveFittingNode(workflowGeometry, xml);
    }

    public Class<CurveFittingIntegration> getIntegrationClass() {
        return CurveFittingIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
            GridApplicationNode applicationNode) {
        // The cast requires a CurveFittingNode; any other GridApplicationNode raises
        // ClassCastException.
        return new CurveFittingIntegrationHelper((CurveFittingNode) applicationNode);
    }

    public IntrospectorInterface getIntrospector(final ApplicationNode node)
            throws Exception {
        // As with the integration helper, only a CurveFittingNode passes this cast.
        return new CurveFittingIntrospector((CurveFittingNode) node);
    }

}
