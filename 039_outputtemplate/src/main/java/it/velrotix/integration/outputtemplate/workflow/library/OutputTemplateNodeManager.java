/*
 * Registers the output-template workflow node with the node library and upgrades saved node XML
 * before it is read. The manager supplies the framework with the node class, the editor, icons,
 * help set, license key, group and integration classes. When a workflow is loaded, canReadNode
 * also accepts nodes whose type name matches but whose specification is missing or empty. For each
 * node read, readNode first rewrites the class names of mining rules, anchors and parsing rules in
 * the XML in place, then builds the node from the rewritten element. State is static and shared by
 * every instance: the resource bundle, the preferences object and a lazily created editor.
 */
package it.velrotix.integration.outputtemplate.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.outputtemplate.OutputTemplateUtils;
import it.velrotix.integration.outputtemplate.job.OutputTemplateIntegration;
import it.velrotix.integration.outputtemplate.job.OutputTemplateIntegrationHelper;
import it.velrotix.integration.outputtemplate.workflow.OutputTemplateNode;
import it.velrotix.integration.outputtemplate.workflow.gui.swing.OutputTemplateGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.textfile.anchor.RelativeAnchor;
import it.velrotix.textfile.anchor.StartOfFileAnchor;
import it.velrotix.textfile.anchor.TokenAnchor;
import it.velrotix.textfile.miningrule.DefaultMatrixParsingRule;
import it.velrotix.textfile.miningrule.DefaultScalarParsingRule;
import it.velrotix.textfile.miningrule.DefaultStringParsingRule;
import it.velrotix.textfile.miningrule.DefaultVectorParsingRule;
import it.velrotix.textfile.miningrule.MiningRule;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class OutputTemplateNodeManager extends JobAgentIntegrationNodeManager {
    /**
     * Ressource bundle for internationalization
     */
    private static final ResourceBundle RESOURCES =
            ResourceBundle.getBundle("it.velrotix.integration.outputtemplate.resources.outputtemplate");

    /**
     * Class names written by 4.0 files, or taken from the it.velrotix.util.miningrule package, are
     * rewritten on read to the classes imported here.
     */
    private static final String V4_MINING_RULE_TAG = "MININGRULE";
    /**
     * Attribute holding the class name on MININGRULE elements; conversion reads it and overwrites
     * it with the current class name.
     */
    private static final String V4_MINING_RULE_CLASS_NAME_ATTR = "classname";
    private static final String V4_MINING_RULE_CLASS_NAME =
            "it.velrotix.integration.outputtemplate.workflow.MiningRule";
    /**
     * A rule stored under this name is converted exactly like one stored under the 4.0 name above.
     */
    private static final String MINING_RULE_CLASS_NAME =
            "it.velrotix.util.miningrule.MiningRule";

    /**
     * Tag searched for under a mining rule, and again under each anchor to find its nested anchor.
     */
    private static final String V4_ANCHOR_TAG = "ANCHOR";
    private static final String V4_ANCHOR_CLASS_NAME_ATTR = "classname";
    private static final String V4_START_OF_FILE_ANCHOR_CLASS_NAME =
            "it.velrotix.integration.outputtemplate.workflow.StartOfFileMarker";
    private static final String V4_RELATIVE_ANCHOR_CLASS_NAME =
            "it.velrotix.integration.outputtemplate.workflow.RelativeMarker";
    private static final String V4_TOKEN_ANCHOR_CLASS_NAME =
            "it.velrotix.integration.outputtemplate.workflow.TokenMarker";

    /**
     * Anchor names from the util.miningrule package; convertV4Anchor treats each as equal to its
     * 4.0 counterpart.
     */
    private static final String START_OF_FILE_ANCHOR_CLASS_NAME =
            "it.velrotix.util.miningrule.StartOfFileAnchor";
    private static final String RELATIVE_ANCHOR_CLASS_NAME =
            "it.velrotix.util.miningrule.RelativeAnchor";
    private static final String TOKEN_ANCHOR_CLASS_NAME =
            "it.velrotix.util.miningrule.TokenAnchor";

    /**
     * Tag searched for under a mining rule; convertV4ParsingRule also forces the converted
     * element's name to this value.
     */
    private static final String V4_PARSING_RULE_TAG = "PARSINGRULE";
    private static final String V4_PARSING_RULE_CLASS_NAME_ATTR = "classname";
    private static final String V4_SCALAR_PARSING_RULE_CLASS_NAME =
            "it.velrotix.integration.outputtemplate.workflow.DefaultScalarParsingRule";
    private static final String V4_VECTOR_PARSING_RULE_CLASS_NAME =
            "it.velrotix.integration.outputtemplate.workflow.DefaultVectorParsingRule";
    private static final String V4_MATRIX_PARSING_RULE_CLASS_NAME =
            "it.velrotix.integration.outputtemplate.workflow.DefaultMatrixParsingRule";
    private static final String V4_STRING_PARSING_RULE_CLASS_NAME =
            "it.velrotix.integration.outputtemplate.workflow.DefaultStringParsingRule";

    /**
     * Parsing-rule names from the util.miningrule package, matched together with the 4.0 names.
     */
    private static final String SCALAR_PARSING_RULE_CLASS_NAME =
            "it.velrotix.util.miningrule.DefaultScalarParsingRule";
    private static final String VECTOR_PARSING_RULE_CLASS_NAME =
            "it.velrotix.util.miningrule.DefaultVectorParsingRule";
    private static final String MATRIX_PARSING_RULE_CLASS_NAME =
            "it.velrotix.util.miningrule.DefaultMatrixParsingRule";
    private static final String STRING_PARSING_RULE_CLASS_NAME =
            "it.velrotix.util.miningrule.DefaultStringParsingRule";

    /**
     * Help set file name
     */
    private static final String HELPSET = getString("helpset");

    /**
     * License producer key
     */
    private static final String LICENSE_KEY = "file";

    /**
     * Description of node.
     */
    private static final String TOOLTIP = getString("outputtemplate.tooltip");

    /**
     * One preferences object shared by all manager instances and returned unchanged by
     * getPreferences.
     */
    private static final OutputTemplateUtils PREFERENCES = new OutputTemplateUtils();

    /**
     * Static, so every manager instance hands out the same editor once it has been created.
     */
    private static NodeConfigurationEditor editor;

    /**
     * Return a message from the resources bundle,
     *
     * @param key the key of the message
     * @return the corresponding mesagge read from the resource bundle
     */
    public static String getString(String key) {
        // HELPSET and TOOLTIP call this from their static initializers, which run in declaration
        // order, so RESOURCES must stay declared above them or this would read a null bundle.
        return RESOURCES.getString(key);
    }

    /**
     * Provides an ImageIcon representing the key
     *
     * @param key the key
     * @return The icon corresponding to the key
     */
    public static ImageIcon getIcon(String key) {
        // The bundle value for the key is used as a resource path and resolved through the class
        // loader that loaded OutputTemplateUtils.
        return new ImageIcon(
                OutputTemplateUtils.class.getClassLoader().getResource(getString(key)));
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // Created on the first call and reused afterwards.
        if (editor == null) {
            editor = new OutputTemplateGNodeEditor();
        }
        return editor;
    }

    @Override
    public Class<OutputTemplateNode> getNodeClass() {
        return OutputTemplateNode.class;
    }

    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }

    @Override
    public String getGroupID() {
        // Places the node in the library's files group.
        return NodeLibrary.GROUP_FILES;
    }

    @Override
    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    @Override
    public boolean addToToolBar() {
        // The node gets a toolbar button, drawn with the 24 and 16 pixel icons below.
        return true;
    }

    @Override
    public Icon getToolBarNormalIcon() {
        return OutputTemplateNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return OutputTemplateNode.ICON16;
    }

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // Locates the help set file named by the "helpset" bundle entry through this class's
        // loader and builds a new HelpSet on each call.
        return new HelpSet(this.getClass().getClassLoader(),
                HelpSet.findHelpSet(this.getClass().getClassLoader(), HELPSET));
    }

    /**
     * Rewrites an anchor element's class name from a 4.0 or it.velrotix.util.miningrule name to the
     * current anchor class, then does the same for its nested ANCHOR child, so chains of relative
     * anchors are converted at every depth. A class name that matches none of the known names is
     * left unchanged.
     */
    private void convertV4Anchor(XMLElement anchorXML) {
        // Forces the element's tag to ANCHOR, whatever it was called before.
        anchorXML.setName(V4_ANCHOR_TAG);
        final String oldClassName = anchorXML.getStringAttribute(V4_ANCHOR_CLASS_NAME_ATTR);
        if (oldClassName.equals(V4_RELATIVE_ANCHOR_CLASS_NAME)
                || oldClassName.equals(RELATIVE_ANCHOR_CLASS_NAME)) {
            anchorXML.setStringAttribute(V4_ANCHOR_CLASS_NAME_ATTR, RelativeAnchor.class.getName());
        } else if (oldClassName.equals(V4_START_OF_FILE_ANCHOR_CLASS_NAME)
                || oldClassName.equals(START_OF_FILE_ANCHOR_CLASS_NAME)) {
            anchorXML.setStringAttribute(V4_ANCHOR_CLASS_NAME_ATTR, StartOfFileAnchor.class.getName());
        } else if (oldClassName.equals(V4_TOKEN_ANCHOR_CLASS_NAME)
                || oldClassName.equals(TOKEN_ANCHOR_CLASS_NAME)) {
            anchorXML.setStringAttribute(V4_ANCHOR_CLASS_NAME_ATTR, TokenAnchor.class.getName());
        }
        // A relative anchor stores the anchor it is relative to as a nested ANCHOR child;
        // recursion stops at the first anchor without one.
        XMLElement parentAnchorXML = anchorXML.getChildByTagName(V4_ANCHOR_TAG);
        if (parentAnchorXML != null) {
            convertV4Anchor(parentAnchorXML);
        }
    }

    /**
     * Maps a parsing rule's class name to the current class. The scalar, vector and matrix rules
     * also get a decimal separator. The string rule gets no separator, and an unknown name leaves
     * the element untouched apart from its tag.
     */
    private void convertV4ParsingRule(XMLElement parsingRuleXML) {
        parsingRuleXML.setName(V4_PARSING_RULE_TAG);
        final String oldClassName = parsingRuleXML.getStringAttribute(V4_PARSING_RULE_CLASS_NAME_ATTR);
        if (oldClassName.equals(V4_SCALAR_PARSING_RULE_CLASS_NAME)
                || oldClassName.equals(SCALAR_PARSING_RULE_CLASS_NAME)) {
            parsingRuleXML.setStringAttribute(V4_PARSING_RULE_CLASS_NAME_ATTR, DefaultScalarParsingRule.class.getName());
            // numeric rules read from old versions use a period as decimal separator
            parsingRuleXML.setIntAttribute("decimalseparator", '.');
        } else if (oldClassName.equals(V4_VECTOR_PARSING_RULE_CLASS_NAME)
                || oldClassName.equals(VECTOR_PARSING_RULE_CLASS_NAME)) {
            parsingRuleXML.setStringAttribute(V4_PARSING_RULE_CLASS_NAME_ATTR, DefaultVectorParsingRule.class.getName());
            // setIntAttribute stores the character code, so '.' is written as 46.
            parsingRuleXML.setIntAttribute("decimalseparator", '.');
        } else if (oldClassName.equals(V4_MATRIX_PARSING_RULE_CLASS_NAME)
                || oldClassName.equals(MATRIX_PARSING_RULE_CLASS_NAME)) {
            parsingRuleXML.setStringAttribute(V4_PARSING_RULE_CLASS_NAME_ATTR, DefaultMatrixParsingRule.class.getName());
            parsingRuleXML.setIntAttribute("decimalseparator", '.');
        } else if (oldClassName.equals(V4_STRING_PARSING_RULE_CLASS_NAME)
                || oldClassName.equals(STRING_PARSING_RULE_CLASS_NAME)) {
            parsingRuleXML.setStringAttribute(V4_PARSING_RULE_CLASS_NAME_ATTR, DefaultStringParsingRule.class.getName());
        }
    }

    /**
     * Only a rule whose class name is one of the two known mining-rule names has its anchor and
     * parsing-rule children converted. A rule under any other name, including the current one, is
     * left as it is.
     */
    private void convertV4MiningRule(XMLElement miningRuleXML) {
        final String className = miningRuleXML.getStringAttribute(V4_MINING_RULE_CLASS_NAME_ATTR);
        if (className.equals(V4_MINING_RULE_CLASS_NAME) || className.equals(MINING_RULE_CLASS_NAME)) {
            miningRuleXML.setStringAttribute(V4_MINING_RULE_CLASS_NAME_ATTR, MiningRule.class.getName());
            // The anchor is converted before the parsing rule, but the two are independent, so the
            // order does not affect the result.
            convertV4Anchor(miningRuleXML.getChildByTagName(V4_ANCHOR_TAG));
            convertV4ParsingRule(miningRuleXML.getChildByTagName(V4_PARSING_RULE_TAG));
        }
    }

    /**
     * Walks each PORT_MAPPING child of the node, then its PORT, and converts the mining rule held
     * there. Ports without one are skipped.
     */
    private void convertV4MiningRules(XMLElement nodeXML) {
        for (XMLElement portMapping : nodeXML.getChildrenByTagName("PORT_MAPPING")) {
            XMLElement portXML = portMapping.getChildByTagName("PORT");
            XMLElement miningRuleXML = portXML.getChildByTagName(V4_MINING_RULE_TAG);
            if (miningRuleXML != null) {
                convertV4MiningRule(miningRuleXML);
            }
        }
    }

    /**
     * Treats a node as 4.0 format when its type name matches this manager but it carries no
     * specification. For example, a matching node with an empty specification string returns true.
     */
    public boolean isVersion4_0(XMLElement nodeXML) {
        final String specification = specificationFromNode(nodeXML);
        return matchTypeName(nodeXML) && (specification == null || specification.isEmpty());
    }

    @Override
    public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
        // Lets 4.0 nodes through even when the inherited check rejects them.
        return super.canReadNode(geometryXML, nodeXML) || isVersion4_0(nodeXML);
    }

    @Override
    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception {
        // Runs for every node read, not only 4.0 ones. Names that are already current match none
        // of the old names, so they pass through unchanged. The rewrite must happen before the
        // constructor reads the element.
        convertV4MiningRules(nodeXML);
        return new OutputTemplateNode(workflowGeometry, nodeXML);
    }

    @Override
    public boolean isOSValid(OSUtils.OSFamily os) {
        // Available on every operating system family.
        return true;
    }

    @Override
    public IntegrationUtils getPreferences() {
        return PREFERENCES;
    }

    @Override
    public Class<OutputTemplateIntegration> getIntegrationClass() {
        return OutputTemplateIntegration.class;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
        // The cast fails with ClassCastException if any node other than an OutputTemplateNode is
        // passed in.
        return new OutputTemplateIntegrationHelper((OutputTemplateNode) applicationNode);
    }
}
