/*
 * Describes the LUT node type to the workflow node library. It supplies the node and job classes,
 * a configuration editor, a help set, toolbar icons, a license key and a group. Tooltip and
 * help-set strings come from a resource bundle read once when the class initialises.
 */
package it.velrotix.integration.lut.workflow.library;

import it.velrotix.integration.lut.job.LUTJob;
import it.velrotix.integration.lut.workflow.LUTNode;
import it.velrotix.integration.lut.workflow.gui.swing.LUTGNodeEditor;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class LUTNodeManager extends IntegrationNodeManager {
    private static final ClassLoader CLASS_LOADER = LUTNodeManager.class.getClassLoader();
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.lut.resources.lut");
    /**
     * Static fields are initialised in textual order, so RESOURCES must come before this line and
     * the HELPSET line, which both call getString. A missing key fails class initialisation.
     */
    private static final String TOOLTIP = getString("lut.tooltip");
    private static final String LICENSE_KEY = "lut";
    private static final String HELPSET = getString("lut.helpset");
    /**
     * Holds one editor shared by every manager instance. It stays null until
     * getNodeConfigurationEditor first asks for it.
     */
    private static NodeConfigurationEditor EDITOR;

    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key) {
        // Looks the key up in the bundle, then loads the image at that classpath path.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    public HelpSet getHelpSet() throws HelpSetException {
        // Resolves the help-set path against the class loader before building the HelpSet.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new LUTGNodeEditor();
        }
        return EDITOR;
    }

    public Class<LUTNode> getNodeClass() {
        return LUTNode.class;
    }

    public Class<LUTJob> getJobClass() {
        return LUTJob.class;
    }

    public String getDescriptorName() {
        return TOOLTIP;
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
        return LUTNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return LUTNode.ICON16;
    }

    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML)
            throws Exception {
        // The node rebuilds its state from the workflow geometry and its own XML element.
        return new LUTNode(workflowGeometry,nodeXML);
    }
    
    public boolean isOSValid(OSUtils.OSFamily os)
    {
        // Accepts every operating system family.
        return true;
    }
}
