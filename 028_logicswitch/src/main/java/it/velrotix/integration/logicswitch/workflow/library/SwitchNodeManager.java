/*
 * Registers the switch node with the node library. It supplies resources, help, the shared
 * configuration editor, the node and job classes, toolbar icons, group and license key. On
 * reading, it also accepts nodes whose XML "type" is the older switch class name. readNode
 * converts such XML in place before building a SwitchNode. The conversion swaps the type, replaces
 * each {id} token in the expression with a node name, and adds one PORT_MAPPING child per distinct
 * id.
 */
package it.velrotix.integration.logicswitch.workflow.library;

import it.velrotix.integration.logicswitch.job.SwitchJob;
import it.velrotix.integration.logicswitch.workflow.SwitchNode;
import it.velrotix.integration.logicswitch.workflow.gui.swing.SwitchGNodeEditor;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.HashMap;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

@SuppressWarnings("serial")
public class SwitchNodeManager extends IntegrationNodeManager {
	
	/**
	 * A node XML "type" equal to this string marks the older format that convertSwitchNode
	 * rewrites.
	 */
	private static final String V3_SWITCHNODE_CLASSNAME = "it.velrotix.procint.workflow.SwitchNode";

    private static final ClassLoader  CLASS_LOADER = SwitchNodeManager.class.getClassLoader();
    /**
     * Static fields initialise in text order, so RESOURCES must stay above TOOLTIP and HELPSET,
     * which call getString during class initialisation.
     */
    private static final ResourceBundle RESOURCES   = ResourceBundle.getBundle("it.velrotix.integration.logicswitch.resources.switch");
    
    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key) {
        // The bundle value for the key is a resource path, which the class loader resolves to an
        // icon URL.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    private static final String         TOOLTIP     = getString("switch.tooltip");
    private static final String         HELPSET     = getString("switch.helpset");
    
    private static final String LICENSE_KEY = "logic";

    /**
     * One editor instance is created lazily and shared by every manager instance, since the field
     * is static.
     */
    private static NodeConfigurationEditor EDITOR;

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // findHelpSet resolves the bundle's helpset name to a URL through the same class loader.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new SwitchGNodeEditor();
        }
        return EDITOR;
    }

    @Override
    public Class<SwitchNode> getNodeClass() {
        return SwitchNode.class;
    }

    public Class<SwitchJob> getJobClass() {
        return SwitchJob.class;
    }

    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }

    @Override
    public String getGroupID() {
        return NodeLibrary.GROUP_LOGIC;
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
        return SwitchNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return SwitchNode.ICON16;
    }
    
    private boolean isVersion3SwitchNode(XMLElement nodeXML) {
    	String className = nodeXML.getStringAttribute("type");
    	return className.equals(V3_SWITCHNODE_CLASSNAME);
    }
    
    private void convertSwitchNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) {
    	// change type
    	nodeXML.setStringAttribute("type", SwitchNode.class.getName());
    	// replace {id} variables in expression with variable names
    	String expressionString = nodeXML.getStringAttribute("expression");
		// Ids are rewritten only when the expression contains at least one "{".
		int openingIndex = expressionString.indexOf("{");
		if (openingIndex != -1) {
			// cycle through expression, collecting node ids
			HashMap<String, String> variables = new HashMap<String, String>();
			// The PORT_MAPPING must point at the node's id in this geometry, the converted one.
			HashMap<String, Integer> newIds = new HashMap<String, Integer>();
			while (openingIndex != -1) {
				int closingIndex = expressionString.indexOf("}", openingIndex);
				if (closingIndex != -1) {
					// The text between braces is parsed as an integer, e.g. "{12} > 3" gives oldId
					// 12.
					Integer oldId = Integer.valueOf(expressionString.substring(openingIndex + 1, closingIndex));
					// With no conversion table the id is kept as is; otherwise the table maps it
					// to the id used in this geometry.
					Integer newId = workflowGeometry.getConversionTable() == null ? oldId : workflowGeometry.getConversionTable().getNewId(oldId);
					if (newId != null) {
						// is the id present in the current geometry ?
						Node node = workflowGeometry.getNode(newId);
						// A node already in the geometry supplies its live name; otherwise the
						// name comes from the node's XML.
						if (node != null) {
							variables.put(oldId.toString(), node.getName());
							newIds.put(oldId.toString(), newId);
						} else {
							// try to get the node name from the old geometry
							XMLElement variableXML = xmlGeometry.getNodeXMLFromId(newId);
							if (variableXML != null) {
								// If the XML has no "name", prefix plus id is used, e.g. prefix
								// "N" and id "7" give "N7".
								String variableName = variableXML.getStringAttribute("name", variableXML.getStringAttribute("prefix") + variableXML.getStringAttribute("id"));
								variables.put(expressionString.substring(openingIndex + 1, closingIndex), variableName);
								newIds.put(expressionString.substring(openingIndex + 1, closingIndex), newId);
							}
						}
					}
				}
				// The search resumes just past the last "{", so each brace is visited once;
				// repeated ids reuse the same map key.
				openingIndex = expressionString.indexOf("{", openingIndex + 1);
			}

			// create port mappings and replace ids with varnames
			for (String id : variables.keySet()) {
				String variableName = variables.get(id);
				// replace swaps every occurrence, e.g. "{12} > {15}" with names A and B becomes "A
				// > B".
				expressionString = expressionString.replace("{" + id + "}", variableName);
				// add port mappings
				XMLElement portMapping = new XMLElement();
				portMapping.setName("PORT_MAPPING");
				// Each mapping ties the resolved node id on connector 1 to a Double name port
				// carrying the variable name.
				portMapping.setIntAttribute("connector", 1);
				portMapping.setStringAttribute("nodeid", newIds.get(id).toString());
				Port port = new NamePort(Double.class, variableName);
				portMapping.addChild(port.toXMLElement());
				nodeXML.addChild(portMapping);
			}
			// The expression is written back only after all tokens are replaced; without a "{" the
			// attribute is left untouched.
			nodeXML.setStringAttribute("expression", expressionString);
		}
    }
    
    @Override
    public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
    	// Old-format nodes are accepted even when the base check rejects them.
    	return super.canReadNode(geometryXML, nodeXML) || isVersion3SwitchNode(nodeXML);
    }

	@Override
	public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception {
		if (isVersion3SwitchNode(nodeXML)) {
			// Conversion edits nodeXML in place, so the SwitchNode constructor reads the new type,
			// expression and port mappings.
			convertSwitchNode(xmlGeometry, workflowGeometry, nodeXML);
		}
		return new SwitchNode(workflowGeometry, nodeXML);
	}
   
    /**
     * Switch can run on any OS
     */
    @Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		return true;
	}
}
