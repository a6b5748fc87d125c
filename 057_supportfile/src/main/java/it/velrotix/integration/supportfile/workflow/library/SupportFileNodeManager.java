/*
 * Registers the support-file node type with the workflow node library by supplying its node and
 * job classes, icons, tooltip, help set, license key, toolbar presence and default orientation.
 * The tooltip, help set name and orientation come from a resource bundle read during class
 * initialisation. The manager also reads saved workflow XML. Elements whose type is the version 3
 * class name are accepted by canReadNode, then rewritten in place by readNode to the current class
 * with a SUPPORT_FILE child before a SupportFileNode is built. Both methods use the same version
 * check, so they recognise the same elements.
 */
package it.velrotix.integration.supportfile.workflow.library;

import it.velrotix.integration.supportfile.job.SupportFileJob;
import it.velrotix.integration.supportfile.workflow.SupportFileNode;
import it.velrotix.integration.supportfile.workflow.gui.swing.SupportFileGNodeEditor;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.NodeDefaults;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Node manager of SupportFileNode class.
 */
public class SupportFileNodeManager extends IntegrationNodeManager {

	private static final String V3_SUPPORTFILENODE_CLASSNAME = "it.velrotix.procint.workflow.SupportFileNode";
	private static final String V3_FILENAME_ATTR = "fileName";
        
    private static final ClassLoader CLASS_LOADER = SupportFileNodeManager.class.getClassLoader();
    /**
     * ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be found,
     * which makes class initialisation fail.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.supportfile.resources.supportfile");
    private static final String LICENSE_KEY = "file";

    /**
     * Throws MissingResourceException for an unknown key. The static TOOLTIP and HELPSET
     * initialisers call this, so a missing key there stops the class from loading.
     */
    public static String getString(String key) throws MissingResourceException {
        return RESOURCES.getString(key);
    }
    
    /**
     * The key names a bundle entry whose value is a resource path, and that path is resolved
     * through this class's loader.
     */
    public static ImageIcon getIcon(String key) {
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    /**
     * Never throws for a bad or absent value: it logs at SEVERE and returns the default. For
     * example, an entry of "abc" with default 0 yields 0.
     */
    public static int getInt(String key, int defaultInt) {
        int result = defaultInt;
        try {
            result = Integer.parseInt(getString(key));
        } catch (NumberFormatException ex) {
            Logger.getLogger(SupportFileNodeManager.class.getName()).log(Level.SEVERE, "Cannot parse: " + key, ex);
        } catch (MissingResourceException ex) {
            Logger.getLogger(SupportFileNodeManager.class.getName()).log(Level.SEVERE, "Cannot parse: " + key, ex);
        }
        return result;
    }
    /**
     * Static fields initialise in textual order, so these must stay below RESOURCES. If they were
     * moved above it, getString would run while RESOURCES was still null.
     */
    private static final int defaultOrientation = getInt("supportfile.default.orientation", 0);
    private static final String TOOLTIP = getString("supportfile.tooltip");
    private static final String HELPSET = getString("supportfile.helpset");
    /**
     * Static, so a single editor is created on first request and shared by every manager instance.
     */
    private static NodeConfigurationEditor EDITOR;

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // Each call builds a new HelpSet, locating the help set named in the bundle through this
        // class's loader.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }
    
    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
    	if (EDITOR == null) {
    		EDITOR = new SupportFileGNodeEditor();
    	}
    	return EDITOR;
    }

    @Override
    public Class<SupportFileNode> getNodeClass() {
        return SupportFileNode.class;
    }

    @Override
    public Class<SupportFileJob> getJobClass() {
        return SupportFileJob.class;
    }

    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }

    @Override
    public String getGroupID() {
        return NodeLibrary.GROUP_FILES;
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
        return SupportFileNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return SupportFileNode.ICON16;
    }
    
    /** Determines whether the XML element stores a version 3 SupportFileNode. */
    private boolean isVersion3SupportFileNode(XMLElement nodeXML) {
    	String className = nodeXML.getStringAttribute("type");
     	// Matches only the exact version 3 class name; a node without a type is not one.
     	return V3_SUPPORTFILENODE_CLASSNAME.equals(className);
    }
    
    
    private void convertSupportFileNodes(XMLElement nodeXML) {
        nodeXML.setStringAttribute("type", SupportFileNode.class.getName());
        // The old node-level "fileName", when present, becomes a SUPPORT_FILE child, the only place
        // SupportFileNode reads names from. The old attribute is left in place, and nodeXML is
        // changed in place.
        String fileName = nodeXML.getStringAttribute(V3_FILENAME_ATTR, null);
        if (fileName != null) {
        	XMLElement child = new XMLElement();
        	child.setName(SupportFileNode.SUPPORT_TAG);
        	child.setStringAttribute(SupportFileNode.FNAME_ATTR, fileName);
        	nodeXML.addChild(child);
        }
    }
    
    
    @Override
    public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
    	// Accepts whatever the base manager accepts, plus elements whose type is the version 3
    	// class name.
    	return super.canReadNode(geometryXML, nodeXML) || isVersion3SupportFileNode(nodeXML);
    }
   

    @Override
    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry,
    		XMLElement nodeXML) throws Exception {

    	// Conversion must run before the constructor so the node is built from the current type
    	// name and the converted SUPPORT_FILE child.
    	if (isVersion3SupportFileNode(nodeXML)) { 
    		//must be converted from procint
    		convertSupportFileNodes(nodeXML);
    	}
    	
    	// The node is always constructed from the current-format XML, whether it was converted or
    	// not.
    	return new SupportFileNode(workflowGeometry, nodeXML);
    }

    @Override
    public NodeDefaults getGNodeDefaults() {
    	// Uses the bundle orientation, or 0 when that entry is missing or not a number.
    	return new NodeDefaults(defaultOrientation);
    }

	@Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		// Offered on every OS family.
		return true;
	}
}
