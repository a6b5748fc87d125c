/*
 * Tree of expression buffer nodes built by ExpressionBufferNode.getParentTree: the root is the
 * buffer being checked, each child a buffer feeding its parent, and level counts steps from the
 * root. It serves to find loops along one path, to list leaves and to flatten buffers into
 * dependency order.
 */
package it.velrotix.integration.expressionbuffer.workflow;

import it.velrotix.workflow.Node;

import java.util.ArrayList;
import java.util.Iterator;

public class ExpressionTreeNode {

	private final ExpressionTreeNode parent;

	private final int level;

	private int x = 0;

	private ExpressionBufferNode expressionNode = null;

	private ArrayList<ExpressionTreeNode> children = new ArrayList<ExpressionTreeNode>();

	public ExpressionTreeNode(ExpressionTreeNode parent,ExpressionBufferNode node) {
		this.expressionNode = node;
		this.parent = parent;
		if (parent == null) {
			level = 0;
		} else {
			level = parent.getLevel()+1;
		}

	}

	public void addChild(ExpressionTreeNode node) {
		children.add(node);
	}

	public ArrayList<ExpressionTreeNode> getChildren() {
		return children;
	}

	public ExpressionTreeNode getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	ExpressionBufferNode getNode() {
		return expressionNode;
	}

	/**
	 * Compares with equals against this node and then each ancestor up to the root, never siblings
	 * or other branches.
	 */
	public boolean existNode(Node node) {
		if (expressionNode.equals(node)) {
			return true;
		} else {
			if (parent == null) {
				return false;
			}
			return parent.existNode(node);
		}
	}

	/**
	 * Post-order and destructive: each child is flattened first, then removed and appended once it
	 * has no children left, so a subtree lands in the list leaves first.
	 */
	public static void treeToList(ExpressionTreeNode node,ArrayList<Node> nodeList) {
		final Iterator<ExpressionTreeNode> children = node.getChildren().iterator();
		while (children.hasNext()) {
			final ExpressionTreeNode child = children.next();
			treeToList(child, nodeList);
			if (child.getChildren().isEmpty()) {
				children.remove();
				nodeList.add(child.getNode());
			}
		}
	}

	/**
	 * @return tutte le foglie dell'albero di nodi espressione
	 */
	public ArrayList<ExpressionTreeNode> getLeafsNodes() {
		final ArrayList<ExpressionTreeNode> leafs = new ArrayList<ExpressionTreeNode>();
		if (!isLeaf()) {
			for (ExpressionTreeNode node : getChildren()) {
				leafs.addAll(node.getLeafsNodes());
			}
		} else {
			leafs.add(this);
		}
		return leafs;
	}

	private boolean isLeaf() {
		return getChildren().isEmpty();
	}

}
