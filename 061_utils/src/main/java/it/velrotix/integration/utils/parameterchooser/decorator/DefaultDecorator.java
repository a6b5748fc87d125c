package it.velrotix.integration.utils.parameterchooser.decorator;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerBean;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerModel;
import it.velrotix.integration.utils.parameterchooser.trees.FinderIntroTreeDetails;
import it.velrotix.integration.utils.parameterchooser.trees.gui.IntroTreeNodeRenderer;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.MissingResourceException;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

/**
 * The default parameter chooser behaviour: an input tab for the INPUT_INTRO child and an output
 * tab for the OUTPUT_INTRO child of the introspection, intro nodes labelled and named from their
 * XML attributes, icons looked up as "intro.tree.icon.&lt;icon attribute&gt;", plain
 * IntegrationPort links, a refresh button, one link per input variable and no file nodes.
 * Integrations subclass it and at least point the resource lookups at their own bundle.
 */
public class DefaultDecorator implements ParameterChooserDecorator {

	public static final String INPUT_VAR_TREE_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.vartree.input");
	public static final String OUTPUT_VAR_TREE_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.vartree.output");

	private static final String INPUT_TAB_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.tab.input");
	private static final String OUTPUT_TAB_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.tab.output");

	private static final Icon DEFAULT_NODE_ICON = IntegrationUtils.getIcon("integration.intro.image.node");

	public DefaultDecorator() {
	}

	/**
	 * Tabs only for the INPUT_INTRO and OUTPUT_INTRO children that exist, input first.
	 */
	public ArrayList<TreeLinkerBean> getTreeLinkerBeanList(Element element) {
		ArrayList<TreeLinkerBean> beans = new ArrayList<TreeLinkerBean>();
		addTreeLinkerBean(beans, XMLUtils.getChildElementByTagName(element, "INPUT_INTRO"), true);
		addTreeLinkerBean(beans, XMLUtils.getChildElementByTagName(element, "OUTPUT_INTRO"), false);
		return beans;
	}

	private void addTreeLinkerBean(ArrayList<TreeLinkerBean> beans, Element introElement, boolean isInput) {
		if (introElement == null) {
			return;
		}
		TreeLinkerBean bean = new TreeLinkerBean();
		bean.setElement(introElement);
		bean.setInput(isInput);
		bean.setTabIcon(getIntroTreeNodeIcon(introElement));
		bean.setTabLabel(isInput ? INPUT_TAB_LABEL : OUTPUT_TAB_LABEL);
		bean.setVarTreeLabel(isInput ? INPUT_VAR_TREE_LABEL : OUTPUT_VAR_TREE_LABEL);
		beans.add(bean);
	}

	public TreeLinkerModel createTreeLinkerModel(TreeLinker<?> treeLinker, NodeLibrary nodeLibrary,
			Hashtable<Node, LinkedList<Port>> ports) {
		return new TreeLinkerModel(treeLinker, this, nodeLibrary, ports);
	}

	/**
	 * No panel under the variable tree.
	 */
	public ParameterChooserDecorator.TreeDetails getVarTreeDetailComponent(boolean isInput, Element introspectionXML) {
		return null;
	}

	/**
	 * The attributes of the selected intro node, shown under the introspection tree.
	 */
	public ParameterChooserDecorator.TreeDetails getIntroTreeDetailComponent(boolean isInput) {
		return new FinderIntroTreeDetails();
	}

	public IntroTreeNodeRenderer getIntroTreeNodeRenderer(boolean isInput) {
		return new IntroTreeNodeRenderer(isInput);
	}

	/**
	 * The "label" attribute, else the "name" attribute, else the tag name.
	 */
	public String getIntroTreeNodeLabel(Element element) {
		String label = XMLUtils.getStringAttribute(element, "label");
		if (label == null) {
			label = XMLUtils.getStringAttribute(element, "name", element.getTagName());
		}
		return label;
	}

	/**
	 * The icon under "intro.tree.icon." followed by the lowercased "icon" attribute; a generic
	 * node icon when the element has no such attribute or the key is missing.
	 */
	public Icon getIntroTreeNodeIcon(Element element) {
		String iconName = XMLUtils.getStringAttribute(element, "icon");
		if (iconName != null) {
			try {
				return getIconFromResource("intro.tree.icon." + iconName.toLowerCase());
			} catch (MissingResourceException e) {
				// falls back to the generic icon below
			}
		}
		return DEFAULT_NODE_ICON;
	}

	public Class<?> lookupTypeAlias(String alias) {
		return IntegrationPort.lookupDataClass(alias);
	}

	/**
	 * The "name" attribute of the node's XML element, else the node's label.
	 */
	public String getVariableNameFromIntroNode(DefaultMutableTreeNode introNode) {
		IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
		return XMLUtils.getStringAttribute(introTreeNode.getXMLElement(), "name", introTreeNode.getLabel());
	}

	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		return IntegrationPort.class;
	}

	/**
	 * Reads the parameter chooser bundle of the shared library.
	 */
	public String getStringFromResource(String key) {
		return IntegrationUtils.INTRO_RESOURCES.getString(key);
	}

	/**
	 * Reads the parameter chooser bundle of the shared library, then its integration bundle.
	 */
	public Icon getIconFromResource(String key) {
		return IntegrationUtils.getIcon(key);
	}

	public boolean isRefreshEnabled() {
		return true;
	}

	public boolean isMultipleInputEnabled() {
		return false;
	}

	public boolean supportsFileNodes() {
		return false;
	}
}
