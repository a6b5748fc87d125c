package it.velrotix.integration.utils.parameterchooser.decorator;

import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerBean;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerModel;
import it.velrotix.integration.utils.parameterchooser.trees.PCTree;
import it.velrotix.integration.utils.parameterchooser.trees.gui.IntroTreeNodeRenderer;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

/**
 * What an integration tells the parameter chooser: which tabs to show for its introspection, how
 * intro tree nodes look and are named, which port class the links create and where its strings
 * and icons come from. DefaultDecorator gives the default answers.
 */
public interface ParameterChooserDecorator {

	/**
	 * @param element the introspection root element
	 * @return one bean per tab of the parameter chooser
	 */
	ArrayList<TreeLinkerBean> getTreeLinkerBeanList(Element element);

	TreeLinkerModel createTreeLinkerModel(TreeLinker<?> treeLinker, NodeLibrary nodeLibrary,
			Hashtable<Node, LinkedList<Port>> ports);

	/**
	 * @return the panel shown under the variable tree, or null for none
	 */
	TreeDetails getVarTreeDetailComponent(boolean isInput, Element introspectionXML);

	/**
	 * @return the panel shown under the introspection tree, or null for none
	 */
	TreeDetails getIntroTreeDetailComponent(boolean isInput);

	IntroTreeNodeRenderer getIntroTreeNodeRenderer(boolean isInput);

	String getIntroTreeNodeLabel(Element element);

	Icon getIntroTreeNodeIcon(Element element);

	/**
	 * @return the data class of an introspection datatype alias, or null if it is unknown
	 */
	Class<?> lookupTypeAlias(String alias);

	/**
	 * @param introNode a tree node holding an IntroTreeNode
	 * @return the name proposed for the workflow variable linked to the node
	 */
	String getVariableNameFromIntroNode(DefaultMutableTreeNode introNode);

	Class<? extends IntegrationPort> getIntegrationPortClass();

	/**
	 * @throws java.util.MissingResourceException if the key is not in the integration's bundle
	 */
	String getStringFromResource(String key);

	/**
	 * @throws java.util.MissingResourceException if the key is not in the integration's bundle
	 */
	Icon getIconFromResource(String key);

	boolean isRefreshEnabled();

	boolean isMultipleInputEnabled();

	boolean supportsFileNodes();

	/**
	 * A panel shown under a tree of the parameter chooser. It follows the selection and the model
	 * of its tree and may keep extra data in the ports the links create.
	 */
	public static abstract class TreeDetails extends JPanel implements TreeSelectionListener, TreeModelListener {

		private static final long serialVersionUID = 1L;

		private PCTree<?> pcTree;
		private TreeLinkerModel model;

		public TreeDetails() {
			super(new GridBagLayout());
		}

		/**
		 * Called by the tree the panel is shown under; from then on the panel hears the tree's
		 * selection changes.
		 */
		public void setPCTree(PCTree<?> pcTree) {
			this.pcTree = pcTree;
			pcTree.getTree().addTreeSelectionListener(this);
		}

		public PCTree<?> getPCTree() {
			return pcTree;
		}

		public void setModel(TreeLinkerModel model) {
			this.model = model;
		}

		public TreeLinkerModel getModel() {
			return model;
		}

		/**
		 * Reads the panel's data back from the ports of the existing links. Does nothing by
		 * default.
		 */
		public void loadFromPorts(boolean isInput) {
		}

		/**
		 * Writes the panel's data into the ports about to be added to the node. Does nothing by
		 * default.
		 */
		public void updatePorts(boolean isInput, LinkedHashMap<VarTreeNode, LinkedList<Port>> portsMap) {
		}

		public void treeNodesChanged(TreeModelEvent e) {
		}

		public void treeNodesInserted(TreeModelEvent e) {
		}

		public void treeNodesRemoved(TreeModelEvent e) {
		}

		public void treeStructureChanged(TreeModelEvent e) {
		}
	}
}
