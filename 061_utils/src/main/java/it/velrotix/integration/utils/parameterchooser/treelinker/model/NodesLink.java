/*
 * Pair of an intro-tree node and a variable-tree node. NodesLinkList builds these as snapshots of
 * links to delete before removing them, so the underlying lists are not changed while iterated.
 */
package it.velrotix.integration.utils.parameterchooser.treelinker.model;

import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;

import javax.swing.tree.DefaultMutableTreeNode;

public class NodesLink {
	
	private DefaultMutableTreeNode introNode;
	private DefaultMutableTreeNode varNode;
	
	public NodesLink(DefaultMutableTreeNode introNode, DefaultMutableTreeNode varNode) {
		super();
		this.introNode = introNode;
		this.varNode = varNode;
	}
	
	public DefaultMutableTreeNode getIntroNode() {
		return introNode;
	}
	
	public DefaultMutableTreeNode getVarNode() {
		return varNode;
	}
	
	/**
	 * Equal only when both nodes match in the same roles; an intro/var swap is not equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof NodesLink) {
			NodesLink nodesLinkObj = (NodesLink) obj;
			return introNode.equals(nodesLinkObj.getIntroNode())
			       && varNode.equals(nodesLinkObj.getVarNode());
		}
		return false;
	}
	
	public int hashCode() {
		// Summing the two hashes keeps equal links hashing equally, consistent with equals.
		return varNode.hashCode()+introNode.hashCode();
	}
	
	@Override
	public String toString() {
		// Casts the user objects, so this throws ClassCastException unless they are an
		// IntroTreeNode and a VarTreeNode.
		IntroTreeNode introTreeNode = (IntroTreeNode)introNode.getUserObject();
		VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
		return "Link (" + introTreeNode.getLabel() + "<->" + varTreeNode.getName() + ")";
	}

}
