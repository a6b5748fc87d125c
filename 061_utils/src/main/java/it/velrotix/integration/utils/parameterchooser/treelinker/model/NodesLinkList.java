/*
 * Maintains many-to-many links between intro-tree nodes and variable-tree nodes. Each link is
 * stored on both ends, in the IntroTreeNode's linked var list and the VarTreeNode's linked intro
 * list, while this class tracks which intro nodes hold at least one link. addLink enforces
 * cardinality: an input link with multiple input disabled leaves the intro node with one var, and
 * an output link leaves the var node with one intro. Bulk removals first copy the links into
 * NodesLink objects, then call removeLink for each.
 */
package it.velrotix.integration.utils.parameterchooser.treelinker.model;

import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class NodesLinkList {

	/**
	 * Intro nodes that currently have at least one link, without duplicates because addLink checks
	 * contains first; removeLink drops a node once its last link goes.
	 */
	private LinkedList<DefaultMutableTreeNode> linkedIntroNodes = new LinkedList<DefaultMutableTreeNode>();
	private boolean isMultipleInputEnabled = false;
	
	public NodesLinkList(boolean isMultipleInputEnabled) {
		this.isMultipleInputEnabled = isMultipleInputEnabled;
	}
	
	public LinkedList<DefaultMutableTreeNode> getLinkedIntroNodes() {
		return linkedIntroNodes;
	}

	public boolean isEmpty() {
		return linkedIntroNodes.isEmpty();
	}

	/**
	 * Links are collected first because removeLink removes from linkedIntroNodes and from the
	 * lists being walked; removing inside the loop would break the fail-fast iterator of
	 * linkedIntroNodes.
	 */
	public void removeAllLinks() {
		ArrayList<NodesLink> linkToRemove = new ArrayList<NodesLink>();
		for (Iterator<DefaultMutableTreeNode> iterator = linkedIntroNodes.iterator(); iterator.hasNext();) {
			DefaultMutableTreeNode introNode = iterator.next();
			IntroTreeNode introTreeNode = (IntroTreeNode)introNode.getUserObject();
			for (Iterator<DefaultMutableTreeNode> varNodeIterator = introTreeNode.getLinkedVarTreeNodeList().iterator(); varNodeIterator
					.hasNext();) {
				DefaultMutableTreeNode varNode = varNodeIterator.next();
				linkToRemove.add(new NodesLink(introNode,varNode));
			}
		}
		
		for (Iterator<NodesLink> removeLinkIterator = linkToRemove.iterator(); removeLinkIterator.hasNext();) {
			NodesLink link = removeLinkIterator.next();
			removeLink(link.getIntroNode(),link.getVarNode());
		}
		
	}

	/**
	 * Updates both ends before testing isLinked, so the intro node leaves linkedIntroNodes only
	 * when its last var link is gone. Removing a link that does not exist is not checked here.
	 */
	public void removeLink(DefaultMutableTreeNode introNode, DefaultMutableTreeNode varNode) {
		IntroTreeNode introTreeNode = (IntroTreeNode)introNode.getUserObject();
		introTreeNode.removeLinkedVarTreeNode(varNode);
		VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
		varTreeNode.removeLinkedIntroNode(introNode);
		if(!introTreeNode.isLinked())
			linkedIntroNodes.remove(introNode);
	}

	public ArrayList<DefaultMutableTreeNode> getLinkedVarNodesByIntroNode(DefaultMutableTreeNode introNode) {
		IntroTreeNode introTreeNode = (IntroTreeNode)introNode.getUserObject();
		return introTreeNode.getLinkedVarTreeNodeList();
	}
	
	public String toString() {
		String label = "[ ";
		for (Iterator<DefaultMutableTreeNode> iterator = linkedIntroNodes.iterator(); iterator.hasNext();) {
			DefaultMutableTreeNode link = iterator.next();
			IntroTreeNode introTreeNode = (IntroTreeNode)link.getUserObject();
			// Two linked intro nodes A and B render as "[ A, B,  ]", with the trailing separator
			// kept.
			label = label + introTreeNode + ", ";
		}
		
		label = label+" ]";
		return label;
	}
	
	/**
	 * Snapshot of every intro node linked to this var node, removed afterwards for the same
	 * iteration reason as in removeAllLinks.
	 */
	public void removeAllLinksByVarNode(DefaultMutableTreeNode varNode){
		ArrayList<NodesLink> linkToRemove = new ArrayList<NodesLink>();
		VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
		for (Iterator<DefaultMutableTreeNode> introNodeIterator = varTreeNode.getLinkedIntroNodeList().iterator(); introNodeIterator.hasNext();) {
			DefaultMutableTreeNode introNode = introNodeIterator.next();
			linkToRemove.add(new NodesLink(introNode, varNode));
		}
		
		for (Iterator<NodesLink> removeLinkIterator = linkToRemove.iterator(); removeLinkIterator.hasNext();) {
			NodesLink link = removeLinkIterator.next();
			removeLink(link.getIntroNode(),link.getVarNode());
		}
	}
	
	public void removeAllLinksByIntroNode(DefaultMutableTreeNode introNode){
		IntroTreeNode introTreeNode = (IntroTreeNode)introNode.getUserObject();
		ArrayList<NodesLink> linkToRemove = new ArrayList<NodesLink>();
		for (Iterator<DefaultMutableTreeNode> varNodeIterator = introTreeNode.getLinkedVarTreeNodeList().iterator(); varNodeIterator
				.hasNext();) {
			DefaultMutableTreeNode varNode = varNodeIterator.next();
			linkToRemove.add(new NodesLink(introNode,varNode));
		}
		
		
		for (Iterator<NodesLink> removeLinkIterator = linkToRemove.iterator(); removeLinkIterator.hasNext();) {
			NodesLink link = removeLinkIterator.next();
			removeLink(link.getIntroNode(),link.getVarNode());
		}
	}
	
	public void addLink(DefaultMutableTreeNode introNode, DefaultMutableTreeNode varNode, boolean isInput) {
		if (isInput) {
			if(!isMultipleInputEnabled) {
				removeAllLinksByIntroNode(introNode);
			}
		} else {
			removeAllLinksByVarNode(varNode);
		}
		
		// Skipping an existing link keeps both lists free of duplicates; with multiple input off
		// the earlier removal means the same link is removed and then added again.
		if (!existsLink(introNode, varNode)) {
			IntroTreeNode introTreeNode = (IntroTreeNode)introNode.getUserObject();
			introTreeNode.addLinkedVarTreeNode(varNode);
			VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
			varTreeNode.addLinkedIntroTreeNode(introNode);
			
			if(!linkedIntroNodes.contains(introNode))
				linkedIntroNodes.add(introNode);
		}
	}
	
	public boolean existsLink(DefaultMutableTreeNode introNode, DefaultMutableTreeNode varNode) {
		
		// Only the intro side is consulted; a node missing from linkedIntroNodes counts as
		// unlinked even if its var lists say otherwise.
		if (linkedIntroNodes.contains(introNode)) {
			IntroTreeNode introTreeNode = (IntroTreeNode)introNode.getUserObject();
			if(introTreeNode.isLinked()) {
				return introTreeNode.getLinkedVarTreeNodeList().contains(varNode);
			}
		}
		return false;
	}

	public String getDataNodeName(DefaultMutableTreeNode varNode) {
		VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
		return varTreeNode.getName();
	}

	public Icon getDataNodeIcon(DefaultMutableTreeNode varNode) {
		VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
		return varTreeNode.getDataNodeIcon();
	}

	public LinkedList<DefaultMutableTreeNode> getLinkedIntroNodesByVarNode(DefaultMutableTreeNode varNode) {
		VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
		return varTreeNode.getLinkedIntroNodeList();
	}

	/**
	 * True if any intro/var pair is linked; either list empty gives false, and the nested scan
	 * costs one existsLink call per pair.
	 */
	public boolean existsLink(List<DefaultMutableTreeNode> introNodes, List<DefaultMutableTreeNode> varNodes) {
		if (introNodes.isEmpty() || varNodes.isEmpty())
			return false;
		for (Iterator<DefaultMutableTreeNode> iterator = introNodes.iterator(); iterator.hasNext();) {
			DefaultMutableTreeNode introNode = iterator.next();
			for (Iterator<DefaultMutableTreeNode> iterator2 = varNodes.iterator(); iterator2.hasNext();) {
				DefaultMutableTreeNode varNode = iterator2.next();
				if(existsLink(introNode, varNode)){
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isIntroNodeLinked(DefaultMutableTreeNode introNode) {
		// The instanceof check makes nodes carrying another user object report false instead of
		// throwing.
		if(introNode.getUserObject() instanceof IntroTreeNode) {
			IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
			return introTreeNode.isLinked();
		}
		return false;
	}
	
	public boolean isVarNodeLinked(DefaultMutableTreeNode varNode) {
		if(varNode.getUserObject() instanceof VarTreeNode) {
			VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
			return varTreeNode.isLinked();
		}
		return false;
	}

}
