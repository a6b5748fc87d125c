/*
 * Registers the input-template node type with the workflow node library by supplying its node
 * class, shared configuration editor, icons, help set, tooltip, license key and integration
 * helper, with text and resource paths read from one resource bundle. When a saved workflow is
 * loaded, readNode rewrites the node's XML in place before building an InputTemplateNode from it.
 * If the specification is absent or "4.0", a tab size and a start-of-file anchor on each replace
 * rule are added first. Then replace-rule and anchor class names matching the OLD_ constants are
 * mapped to the current textfile classes, and each port is renamed to a bracketed list of the
 * source node name.
 */
package it.velrotix.integration.inputtemplate.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.inputtemplate.InputTemplateUtils;
import it.velrotix.integration.inputtemplate.job.InputTemplateIntegration;
import it.velrotix.integration.inputtemplate.job.InputTemplateIntegrationHelper;
import it.velrotix.integration.inputtemplate.workflow.InputTemplateNode;
import it.velrotix.integration.inputtemplate.workflow.gui.swing.InputTemplateGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.textfile.anchor.BackwardRelativeAnchor;
import it.velrotix.textfile.anchor.BackwardTokenAnchor;
import it.velrotix.textfile.anchor.RelativeAnchor;
import it.velrotix.textfile.anchor.StartOfFileAnchor;
import it.velrotix.textfile.anchor.TokenAnchor;
import it.velrotix.textfile.replacerule.MatrixReplaceRule;
import it.velrotix.textfile.replacerule.ScalarReplaceRule;
import it.velrotix.textfile.replacerule.StringReplaceRule;
import it.velrotix.textfile.replacerule.VectorReplaceRule;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class InputTemplateNodeManager extends JobAgentIntegrationNodeManager
{
	/**
	 * Loader used to resolve icon and help set resources, so those paths are looked up relative to
	 * this class's own classpath.
	 */
	private static final ClassLoader		CLASS_LOADER							= InputTemplateNodeManager.class.getClassLoader();
	private static final ResourceBundle		RESOURCES								= ResourceBundle.getBundle("it.velrotix.integration.inputtemplate.resources.inputtemplate");
	private static final String				LICENSE_KEY								= "file";


	public static String getString(String key)
	{
		// ResourceBundle.getString throws MissingResourceException for an absent key; because
		// HELPSET and TOOLTIP call this during static initialisation, a missing key there makes
		// the class fail to load.
		return RESOURCES.getString(key);
	}

	public static ImageIcon getIcon(String key)
	{
		// The bundle value is a classpath resource path, not the image itself; it is resolved
		// through CLASS_LOADER before the icon is built.
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	/**
	 * Must stay declared after RESOURCES: static fields initialise in textual order, and getString
	 * would otherwise read a bundle that is still null.
	 */
	private static final String				HELPSET									= getString("helpset");

	/**
	 * Fully qualified names as found in the "classname" and "ruleclassname" attributes of stored
	 * XML; they are matched with exact equals, so any other spelling is left unchanged.
	 */
	private static final String				OLD_SCALAR_REPLACE_RULE_CLASS_NAME		= "it.velrotix.integration.inputtemplate.workflow.ScalarReplaceRule";
	private static final String				OLD_STRING_REPLACE_RULE_CLASS_NAME		= "it.velrotix.integration.inputtemplate.workflow.StringReplaceRule";
	private static final String				OLD_ROW_VECTOR_REPLACE_RULE_CLASS_NAME	= "it.velrotix.integration.inputtemplate.workflow.VectorReplaceRule$RowVectorReplaceRule";
	private static final String				OLD_COLUMN_VECTOR_REPLACE_RULE_CLASS_NAME	= "it.velrotix.integration.inputtemplate.workflow.VectorReplaceRule$ColumnVectorReplaceRule";
	private static final String				OLD_ROW_MATRIX_REPLACE_RULE_CLASS_NAME	= "it.velrotix.integration.inputtemplate.workflow.MatrixReplaceRule$RowMatrixReplaceRule";
	private static final String				OLD_COLUMN_MATRIX_REPLACE_RULE_CLASS_NAME	= "it.velrotix.integration.inputtemplate.workflow.MatrixReplaceRule$MatrixVectorReplaceRule";
	private static final String				OLD_RELATIVE_ANCHOR_CLASS_NAME			= "it.velrotix.util.miningrule.RelativeAnchor";
	private static final String				OLD_START_OF_FILE_ANCHOR_CLASS_NAME		= "it.velrotix.util.miningrule.StartOfFileAnchor";
	private static final String				OLD_TOKEN_ANCHOR_CLASS_NAME				= "it.velrotix.util.miningrule.TokenAnchor";
	private static final String				OLD_BACKWARD_RELATIVE_ANCHOR_CLASS_NAME	= "it.velrotix.util.miningrule.BackwardRelativeAnchor";
	private static final String				OLD_BACKWARD_TOKEN_ANCHOR_CLASS_NAME	= "it.velrotix.util.miningrule.BackwardTokenAnchor";

	private static final String				TOOLTIP									= getString("inputtemplate.tooltip");

	private static final InputTemplateUtils PREFERENCES								= new InputTemplateUtils();

	/**
	 * Static, so one editor is created on the first request and then returned by every manager
	 * instance.
	 */
	private static NodeConfigurationEditor	EDITOR;

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor()
	{
		if (EDITOR == null)
		{
			EDITOR = new InputTemplateGNodeEditor();
		}
		return EDITOR;
	}

	@Override
	public Class<InputTemplateNode> getNodeClass()
	{
		return InputTemplateNode.class;
	}

	@Override
	public String getDescriptorName()
	{
		return TOOLTIP;
	}

	@Override
	public String getGroupID()
	{
		return NodeLibrary.GROUP_FILES;
	}

	@Override
	public String getLicenseKey()
	{
		return LICENSE_KEY;
	}

	@Override
	public boolean addToToolBar()
	{
		// The toolbar entry uses ICON24 as its normal icon and ICON16 as its small one.
		return true;
	}

	@Override
	public Icon getToolBarNormalIcon()
	{
		return InputTemplateNode.ICON24;
	}

	@Override
	public Icon getToolBarSmallIcon()
	{
		return InputTemplateNode.ICON16;
	}

	@Override
	public HelpSet getHelpSet() throws HelpSetException
	{
		// A new HelpSet is built on each call; findHelpSet locates the HELPSET resource through
		// the same class loader.
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	private void convertV4Anchor(XMLElement anchorXML)
	{
		// The element is renamed to ANCHOR whatever its tag was, so later
		// getChildByTagName("ANCHOR") lookups and the node itself find it under that name.
		anchorXML.setName("ANCHOR");
		String oldClassName = anchorXML.getStringAttribute("classname");
		// Names matching no OLD_ constant fall through untouched, so a class name that is already
		// current passes through unchanged.
		if (oldClassName.equals(OLD_START_OF_FILE_ANCHOR_CLASS_NAME))
			anchorXML.setStringAttribute("classname", StartOfFileAnchor.class.getName());
		else if (oldClassName.equals(OLD_RELATIVE_ANCHOR_CLASS_NAME))
			anchorXML.setStringAttribute("classname", RelativeAnchor.class.getName());
		else if (oldClassName.equals(OLD_TOKEN_ANCHOR_CLASS_NAME))
			anchorXML.setStringAttribute("classname", TokenAnchor.class.getName());
		else if (oldClassName.equals(OLD_BACKWARD_RELATIVE_ANCHOR_CLASS_NAME))
			anchorXML.setStringAttribute("classname", BackwardRelativeAnchor.class.getName());
		else if (oldClassName.equals(OLD_BACKWARD_TOKEN_ANCHOR_CLASS_NAME))
			anchorXML.setStringAttribute("classname", BackwardTokenAnchor.class.getName());

		// An anchor may hold a nested ANCHOR element, so the first such child is converted
		// recursively; the recursion stops at an anchor with no ANCHOR child.
		XMLElement childAnchorXML = anchorXML.getChildByTagName("ANCHOR");
		if (childAnchorXML != null)
			convertV4Anchor(childAnchorXML);
	}

	private void convertReplaceRule(XMLElement replaceRuleXML)
	{
		String className = replaceRuleXML.getStringAttribute("ruleclassname");
		if (className.equals(OLD_SCALAR_REPLACE_RULE_CLASS_NAME))
			replaceRuleXML.setStringAttribute("ruleclassname", ScalarReplaceRule.class.getName());
		else if (className.equals(OLD_STRING_REPLACE_RULE_CLASS_NAME))
			replaceRuleXML.setStringAttribute("ruleclassname", StringReplaceRule.class.getName());
		else if (className.equals(OLD_ROW_VECTOR_REPLACE_RULE_CLASS_NAME))
			replaceRuleXML.setStringAttribute("ruleclassname", VectorReplaceRule.RowVectorReplaceRule.class.getName());
		else if (className.equals(OLD_COLUMN_VECTOR_REPLACE_RULE_CLASS_NAME))
			replaceRuleXML.setStringAttribute("ruleclassname", VectorReplaceRule.ColumnVectorReplaceRule.class.getName());
		else if (className.equals(OLD_ROW_MATRIX_REPLACE_RULE_CLASS_NAME))
			replaceRuleXML.setStringAttribute("ruleclassname", MatrixReplaceRule.RowMatrixReplaceRule.class.getName());
		else if (className.equals(OLD_COLUMN_MATRIX_REPLACE_RULE_CLASS_NAME))
			replaceRuleXML.setStringAttribute("ruleclassname", MatrixReplaceRule.ColumnMatrixReplaceRule.class.getName());

		// Only the first ANCHOR child of the rule is converted; further ANCHOR siblings keep their
		// class names.
		XMLElement anchorXML = replaceRuleXML.getChildByTagName("ANCHOR");
		if (anchorXML != null)
			convertV4Anchor(anchorXML);
	}

	/**
	 * Visits only the first PORT of each PORT_MAPPING, and converts every REPLACERULE found there. A
	 * PORT_MAPPING without a PORT is skipped.
	 */
	private void convertReplaceRules(XMLElement nodeXML)
	{
		for (XMLElement portMapping : nodeXML.getChildrenByTagName("PORT_MAPPING"))
		{
			XMLElement portXML = portMapping.getChildByTagName("PORT");
			if (portXML == null)
			{
				continue;
			}
			for (XMLElement replaceRuleXML : portXML.getChildrenByTagName("REPLACERULE"))
			{
				if (replaceRuleXML != null)
				{
					convertReplaceRule(replaceRuleXML);
				}
			}
		}
	}

	/**
	 * Converte il nodo dal formato 4.0 al 4.1: imposta il tab size e aggiunge
	 * un anchor di inizio file a tutti i replacerule.
	 * 
	 * @param nodeXML
	 */
	private void convertV4_0toV4_1(XMLElement nodeXML)
	{
		// ha il tab size, che nella 40 non aveva...
		nodeXML.setIntAttribute("tabsize", 1);
		// tutti i replacerule dovranno avere l'anchor
		for (XMLElement portMappingXML : nodeXML.getChildrenByTagName("PORT_MAPPING"))
		{
			for (XMLElement portXML : portMappingXML.getChildrenByTagName("PORT"))
			{
				for (XMLElement replaceRuleXML : portXML.getChildrenByTagName("REPLACERULE"))
				{
					// Each rule gets a freshly serialised StartOfFileAnchor appended after its
					// existing children, including rules under a second or later PORT of a
					// mapping.
					replaceRuleXML.addChild((new StartOfFileAnchor()).toXMLElement());
				}
			}
		}
	}

	@Override
	public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry geometry, XMLElement node) throws Exception
	{
		// A missing specification is treated the same as "4.0", so the tab size and anchors are
		// added.
		String xmlSpecification = specificationFromNode(node);
		if (xmlSpecification == null || xmlSpecification.equals("4.0"))
		{
			convertV4_0toV4_1(node);
		}
		// Runs for every specification and after the 4.0 step, so an anchor added there is visited
		// too; its class name matches no OLD_ constant and stays as written.
		convertReplaceRules(node);
		// finisce qui la parte 4.0 - 4.1
		for (XMLElement portMappingXML : node.getChildrenByTagName("PORT_MAPPING"))
		{
			for (XMLElement portXML : portMappingXML.getChildrenByTagName("PORT"))
			{
				// The id is read from the PORT_MAPPING, not the port, so every port under one
				// mapping gets the same node name.
				int nodeId = portMappingXML.getIntAttribute("nodeid");
				String nodeNameFromId = xmlGeometry.getNodeNameFromId(nodeId);
				ArrayList<XMLElement> replaceRules = portXML.getChildrenByTagName("REPLACERULE");
				String name = evaluateNameTag(nodeNameFromId, replaceRules);
				// Replaces the port name with the bracketed list, for example "[Calc, Calc]" for
				// two replace rules on node "Calc", as InputTemplateNode names the ports it makes.
				// A port with no replace rules becomes "[]".
				portXML.setAttribute("name", "[" + name + "]");
			}
		}

		// The node is built from the XML rewritten above, so it sees only the converted class
		// names and bracketed port names.
		return new InputTemplateNode(geometry, node);
	}

	/**
	 * Repeats the node name once per replace rule, separated by a comma and a space. Three rules on
	 * node "Calc" give "Calc, Calc, Calc"; an empty list gives "".
	 */
	private String evaluateNameTag(String nodeNameFromId, ArrayList<XMLElement> replaceRules)
	{
		String name = "";
		for (int i = 0; i < replaceRules.size(); i++)
		{
			// The first rule sets the name without a separator, so the result never starts with ",
			// ".
			if (i == 0)
				name = nodeNameFromId;
			else
				name = name + ", " + nodeNameFromId;
		}
		return name;
	}

	@Override
	public boolean isOSValid(OSUtils.OSFamily os)
	{
		// The node is offered on every operating system family.
		return true;
	}

	@Override
	public IntegrationUtils getPreferences()
	{
		// One InputTemplateUtils instance is shared by all managers.
		return PREFERENCES;
	}

	@Override
	public Class<InputTemplateIntegration> getIntegrationClass()
	{
		return InputTemplateIntegration.class;
	}

	@Override
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode)
	{
		// The cast requires an InputTemplateNode; any other GridApplicationNode throws
		// ClassCastException here.
		return new InputTemplateIntegrationHelper((InputTemplateNode) applicationNode);
	}
}
