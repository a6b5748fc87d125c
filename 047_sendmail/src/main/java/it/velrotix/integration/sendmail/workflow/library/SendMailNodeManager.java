/*
 * Plugs the send-mail node type into the workflow node library: it supplies the node and job
 * classes, configuration editor, help set, toolbar icons, license key and palette group. When a
 * saved workflow is loaded, canReadNode also accepts the older v3.0 node type, and readNode
 * rewrites that XML in place into the current attribute layout before building a SendMailNode from
 * it. Labels, icon paths and the help set name come from one resource bundle.
 */
package it.velrotix.integration.sendmail.workflow.library;

import com.jidesoft.utils.Base64;

import it.velrotix.integration.sendmail.job.SendMailJob;
import it.velrotix.integration.sendmail.workflow.SendMailNode;
import it.velrotix.integration.sendmail.workflow.gui.swing.SendMailGNodeEditor;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.props.FileSizePropertyImpl;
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

public class SendMailNodeManager extends IntegrationNodeManager {

    private static final ClassLoader CLASS_LOADER = SendMailNodeManager.class.getClassLoader();
    /**
     * Must stay declared above TOOLTIP and HELPSET, because static initializers run in text order
     * and those fields call getString during class loading; a missing key there throws
     * MissingResourceException and the class fails to load.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.sendmail.resources.sendmail");

    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key) {
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }


    // Workflow-v3.0 managing
    private static final String V3_SENDMAILNODE_CLASSNAME = "it.velrotix.procint.workflow.SendMailNode";

    private static final String LICENSE_KEY = "sendmail";
    private static final String TOOLTIP = getString("sendmail.tooltip");
    private static final String HELPSET = getString("sendmail.helpset");

    private static NodeConfigurationEditor EDITOR;

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // One editor is created on first request and then shared by every instance of this
        // manager, since the field is static.
        if (EDITOR == null) {
            EDITOR = new SendMailGNodeEditor();
        }
        return EDITOR;
    }

    public HelpSet getHelpSet() throws HelpSetException {
        // findHelpSet resolves the bundle-supplied help set name to a resource through the same
        // class loader that then loads the help set.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public Class<SendMailNode> getNodeClass() {
        return SendMailNode.class;
    }

    public Class<SendMailJob> getJobClass() {
        return SendMailJob.class;
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_NETWORK;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public boolean addToToolBar() {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        return SendMailNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return SendMailNode.ICON16;
    }


    private boolean isVersion3SendMailNode(XMLElement nodeXML) {
        String className = nodeXML.getStringAttribute("type");
        // Compares the stored type attribute with the fully qualified v3.0 class name.
        return className.equals(V3_SENDMAILNODE_CLASSNAME);
    }


    @Override
    public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
        // Accepting the v3.0 type name here lets old workflows reach readNode, which performs the
        // conversion.
        return super.canReadNode(geometryXML, nodeXML) || isVersion3SendMailNode(nodeXML);
    }


    private void convertVersion3SendMailNode(XMLElement nodeXML) {
        // change node type
        nodeXML.setStringAttribute("type", SendMailNode.class.getName());

        // encode the password
        try {
            // The v3.0 value is turned into bytes with the platform default charset, encrypted,
            // then Base64-encoded into the attribute.
            nodeXML.setStringAttribute("password",
                                       Base64.encodeBytes(VelrotixPassport.encrypt(nodeXML.getStringAttribute("password").getBytes())));
        } catch (Exception e) {
            nodeXML.setStringAttribute("password", ""); // in case of error
            e.printStackTrace();
        }

        // set the new attributes
        nodeXML.setIntAttribute("minintervalunit", 1);
        // Adds the unit attributes the current node reads, with the size unit set to kilobytes.
        nodeXML.setIntAttribute("maxsizeunit", FileSizePropertyImpl.KB_UNIT);
        nodeXML.setIntAttribute("timerunit", 1);

        // remove unused attributes
        nodeXML.removeAttribute("termination");
    }


    /**
     * Checks whether the specified XML describes a v3.0 node, and, thus, whether handling conversions is needed.
     *
     * @param nodeXML     the actual XML description of the node
     * @return an instance of the proper workflow node
     * @throws Exception if some problem occurs
     */
    @Override
    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception {
        // The conversion edits nodeXML in place and has to run first, so the SendMailNode
        // constructor reads the new type and the encoded password.
        if (isVersion3SendMailNode(nodeXML)) {
            convertVersion3SendMailNode(nodeXML);
        }

        return new SendMailNode(workflowGeometry, nodeXML);
    }

    @Override
    public boolean isOSValid(OSUtils.OSFamily os) {
        // Reports the node as usable on every operating system family.
        return true;
    }

}
