/*
 * Tree linker model for curve fitting. It adds a group rule on top of the base selectability
 * check: an intro node can be selected only if its "group" attribute equals that of every intro
 * node already linked. It also defines which data-node managers supply vector linked data nodes,
 * and the list depends on whether the tab is an input or an output.
 */
package it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.build;

import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerModel;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.LinkedVarDataNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.datanodes.interfaces.BufferInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterInputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterOutputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.VectorInputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.VectorOutputInterface;

import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

public class CurveFittingTreeLinkerModel extends TreeLinkerModel {

	public CurveFittingTreeLinkerModel(CurveFittingTreeLinker treeLinker, ParameterChooserDecorator decorator,
			NodeLibrary nodeLibrary, Hashtable<Node, LinkedList<Port>> ports) {
		super(treeLinker, decorator, nodeLibrary, ports);
	}
	
	@Override
	public boolean isIntroNodeSelectable(IntroTreeNode node) {
		boolean isSuperIntroNodeSelectable = super.isIntroNodeSelectable(node);
		boolean isIntroNodeSelectable = true;
		
		Element element = node.getXMLElement();
		// A missing "group" attribute counts as -1, so two nodes without the attribute are in the
		// same group.
		int group = XMLUtils.getIntAttribute(element, "group", -1);
		
		// Any linked node in another group makes this node unselectable. For example, a candidate
		// in group 2 with linked nodes in groups 2 and 3 is rejected. With nothing linked yet, the
		// loop does not run and only the superclass check decides.
		for (DefaultMutableTreeNode linkedTreeNode : getLinkedIntroNodes()) {
			IntroTreeNode linkedIntroTreeNode = (IntroTreeNode) linkedTreeNode.getUserObject();
			Element linkedElement = linkedIntroTreeNode.getXMLElement();
			int linkedGroup = XMLUtils.getIntAttribute(linkedElement, "group", -1);
			
			if(group != linkedGroup) {
				isIntroNodeSelectable = false;
			}
		}
		return isSuperIntroNodeSelectable && isIntroNodeSelectable;
	}
	
	protected void createAndAddVectorLinkedDataNodes(LinkedList<LinkedVarDataNode> nodeList, Class<?> dataClass) {
		// Buffer nodes are added first on both sides. Input tabs then also get parameter input and
		// vector input nodes. Both sides end with parameter output and vector output nodes. So an
		// input tab gets five managers in that order, and an output tab gets three.
		createAndAddLinkedDataNode(nodeList, dataClass, nodeLibrary.getDataNodeManager(BufferInterface.class));
		if (isInput()) {
			createAndAddLinkedDataNode(nodeList, dataClass, nodeLibrary.getDataNodeManager(ParameterInputInterface.class));
			createAndAddLinkedDataNode(nodeList, dataClass, nodeLibrary.getDataNodeManager(VectorInputInterface.class));
		}
		createAndAddLinkedDataNode(nodeList, dataClass, nodeLibrary.getDataNodeManager(ParameterOutputInterface.class));
		createAndAddLinkedDataNode(nodeList, dataClass, nodeLibrary.getDataNodeManager(VectorOutputInterface.class));
	}
	
}
