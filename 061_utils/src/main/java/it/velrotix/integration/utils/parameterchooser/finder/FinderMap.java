/*
 * Finds tree nodes whose labels match a search string and tracks which match is current, keeping
 * the state as flags on each node's IntroTreeNode user object. setTree must come first: it builds
 * node-to-path and path-to-node maps from the tree's model. setNodeLabel must follow it, because
 * setTree empties the labels. search walks the model recursively, fills the result path list and
 * flags the first result as current, and nextNode then cycles through the results. refreshIndex
 * turns each result into a visible row number for getIndexFromOccurency, and clearData resets the
 * flags and the results.
 */
package it.velrotix.integration.utils.parameterchooser.finder;

import com.jidesoft.tree.FilterableTreeModel;

import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class FinderMap {

	// data variables
	private JTree tree;

	/**
	 * Position of the current result in selectionPathList; it can equal the list size (0 on an
	 * empty list), so readers check the size first.
	 */
	private int currentIndex = 0;
	/**
	 * Result paths in the order search added them; search replaces this list with a new one, while
	 * clearData empties it in place.
	 */
	private ArrayList<TreePath> selectionPathList;
	/**
	 * Filled once per setTree from the model's getPathToRoot; TreePath compares by components, so
	 * a freshly built path finds the same entry.
	 */
	private final LinkedHashMap<TreePath, DefaultMutableTreeNode> pathMap = new LinkedHashMap<TreePath, DefaultMutableTreeNode>();
	/**
	 * Label per path used for matching; setTree empties it and only setNodeLabel fills it.
	 */
	private final LinkedHashMap<TreePath, String> labelsMap;
	private final LinkedHashMap<DefaultMutableTreeNode, TreePath> nodeMap = new LinkedHashMap<DefaultMutableTreeNode, TreePath>();
	private final HashMap<DefaultMutableTreeNode, Integer> indexMap;

	public FinderMap() {
		selectionPathList = new ArrayList<TreePath>();
		labelsMap = new LinkedHashMap<TreePath, String>();
		indexMap = new HashMap<DefaultMutableTreeNode, Integer>();
	}

	public void search(String searchStr) {
		// Clears the current flag on the old current result before the list it is read from is
		// replaced.
		updateTreeNodeSelection(false);
		selectionPathList = new ArrayList<TreePath>();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel()
				.getRoot();
		resetPath(root);
		// Terms are split on spaces and slashes, so "pump/speed" searches for "pump" and "speed";
		// an empty string leaves the results empty.
		if (!searchStr.isEmpty())
			search((DefaultMutableTreeNode) tree.getModel().getRoot(),
					searchStr.split(" |/"));
		currentIndex = 0;
		updateTreeNodeSelection(true);
	}

	/**
	 * Clears onFinder and onFinderPath on node and everything below it, walking the tree's model
	 * rather than the node's own children.
	 */
	private void resetPath(TreeNode node) {
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;

		// Erases the path
		if (treeNode.getUserObject() instanceof IntroTreeNode) {
			IntroTreeNode introNode = (IntroTreeNode) treeNode.getUserObject();
			introNode.setOnFinder(false);
			introNode.setOnFinderPath(false);
		}

		for (int i = 0; i < tree.getModel().getChildCount(treeNode); i++) {
			TreeNode child = (TreeNode) tree.getModel().getChild(treeNode, i);
			resetPath(child);
		}
	}

	/**
	 * Joins the node's label with each ancestor's label up to the root, without separators: for
	 * labels speed, pump and root the result is "speedpumproot", so a term can also match across
	 * two neighbouring labels.
	 */
	private String pathLabelsString(TreePath path) {
		String nodeLabel = labelsMap.get(path);
		for (TreePath parentPath = path.getParentPath(); parentPath != null; parentPath = parentPath
				.getParentPath()) {
			nodeLabel += labelsMap.get(parentPath);
		}
		return nodeLabel;
	}

	// Recursive search: every term must occur in the path labels and at least
	// one in the node label
	private boolean search(DefaultMutableTreeNode node, String[] searchStrings) {
		TreePath path = nodeMap.get(node);
		String pathLabel = pathLabelsString(path);
		String nodeLabel = labelsMap.get(path);
		boolean matchAll = true;
		boolean matchSingle = false;

		for (String searchString : searchStrings) {
			// Empty terms come from double spaces or a leading separator; if all terms are empty,
			// matchSingle stays false and nothing matches.
			if (searchString.isEmpty())
				continue;
			matchAll &= pathLabel.toLowerCase()
					.contains(searchString.toLowerCase());
			matchSingle |= nodeLabel.toLowerCase().contains(
					searchString.toLowerCase());

		}
		boolean matchChildren = matchAll && matchSingle; // Leave it true so
															// it matches
															// leafs

		// not a leaf so i search in child
		if (!node.isLeaf()) {
			matchChildren = false;
			for (int i = 0; i < tree.getModel().getChildCount(node); i++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) tree
						.getModel().getChild(node, i);
				// Every child is visited with no early exit, so each matching descendant gets
				// added.
				matchChildren |= search(child, searchStrings);
			}

			// Enable or disable node
			boolean match = matchAll && matchSingle && !matchChildren;
			if (match)
				selectionPathList.add(path);

			// Returning true when a descendant matched keeps the ancestors out of the list.
			return match || matchChildren;
		} else {
			boolean match = matchAll && matchSingle;
			if (match)
				selectionPathList.add(path);
			return match;
		}
	}

	/**
	 * Records path and node for node and its descendants as the model shows them; the model must
	 * be a FilterableTreeModel, as in setNodeLabel.
	 */
	private void createMap(DefaultMutableTreeNode node) {

		if (node != null) {
			TreePath path = new TreePath(((FilterableTreeModel) tree.getModel())
					.getPathToRoot(node));
			pathMap.put(path, node);
			nodeMap.put(node, path);

			for (int i = 0; i < tree.getModel().getChildCount(node); i++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) tree
						.getModel().getChild(node, i);
				createMap(child);
			}
		}
	}

	public void nextNode() {
		if (selectionPathList.size() != 0) {
			updateTreeNodeSelection(false);
			// Wraps around: with three results, index 2 moves to 0.
			currentIndex = (currentIndex + 1) % selectionPathList.size();
			setCurrentSelectionByPath(selectionPathList.get(currentIndex));
			updateTreeNodeSelection(true);
		}
	}

	public void setCurrentSelectionByPath(TreePath path) {
		// Looks the path up by TreePath equality; a path that is not among the results gives -1.
		currentIndex = selectionPathList.indexOf(path);
	}

	public void updateTreeNodeSelection(boolean isCurrentSelection) {

		if (selectionPathList.size() > currentIndex) {
			DefaultMutableTreeNode node = getCurrentSelectionNode();
			if (node.getUserObject() instanceof IntroTreeNode) {
				IntroTreeNode introTreeNode = (IntroTreeNode) node
						.getUserObject();
				introTreeNode.setOnFinderCurrent(isCurrentSelection);
			}
		}
	}

	public DefaultMutableTreeNode getCurrentSelectionNode() {
		if (selectionPathList.size() > currentIndex)
			return pathMap.get(selectionPathList.get(currentIndex));
		else
			return null;
	}

	public ArrayList<DefaultMutableTreeNode> getResults() {
		ArrayList<DefaultMutableTreeNode> results = new ArrayList<DefaultMutableTreeNode>();

		for (TreePath treePath : selectionPathList)
			results.add(pathMap.get(treePath));

		return results;
	}

	// Row of the node, or of its nearest visible ancestor
	private Integer findIndex(DefaultMutableTreeNode nodeToFind) {
		// getRowForPath gives -1 for a node hidden under a collapsed ancestor, and then the parent
		// is tried, so a node inside a collapsed folder at row 4 reports row 4.
		int pathRow = tree.getRowForPath(nodeMap.get(nodeToFind));
		if (pathRow != -1) {
			return pathRow;
		}
		return findIndex((DefaultMutableTreeNode) nodeToFind.getParent());
	}

	public void refreshIndex() {
		indexMap.clear();
		for (DefaultMutableTreeNode node : getResults()) {
			if (!indexMap.containsKey(node))
				indexMap.put(node, findIndex(node));
		}
	}

	private void updatePath(TreePath treePath) {
		for (int i = 0; i < treePath.getPathCount(); i++) {

			DefaultMutableTreeNode node = ((DefaultMutableTreeNode) treePath
					.getPathComponent(i));

			if (node.getUserObject() instanceof IntroTreeNode) {
				IntroTreeNode introNode = (IntroTreeNode) node.getUserObject();
				// The last node on the path is the match itself; the nodes above it are marked as
				// lying on its path.
				if (i == treePath.getPathCount() - 1)
					introNode.setOnFinder(true);
				else
					introNode.setOnFinderPath(true);
			}

		}

	}

	public void setTree(JTree tree) {

		this.tree = tree;
		// Runs before the maps are cleared, so the old current result can still be found in
		// pathMap.
		clearData();

		// Labels are dropped as well, so setNodeLabel must be called again for the new tree.
		labelsMap.clear();
		nodeMap.clear();
		pathMap.clear();
		createMap((DefaultMutableTreeNode) tree.getModel().getRoot());

	}

	public void setNodeLabel(DefaultMutableTreeNode node, String label) {

		if (node != null && tree != null) {
			TreePath path = new TreePath(((FilterableTreeModel) tree.getModel())
					.getPathToRoot(node));
			// Stored under a freshly built path, which equals the key that createMap used for the
			// same node.
			labelsMap.put(path, label);
		}

	}

	public TreePath getPathFromNode(DefaultMutableTreeNode node) {
		return nodeMap.get(node);

	}

	/**
	 * Null for a node that the last refreshIndex did not see.
	 */
	public Integer getIndexFromOccurency(DefaultMutableTreeNode occurency) {
		return indexMap.get(occurency);
	}

	public boolean isSelectedPath(TreePath path) {
		return selectionPathList.contains(path);
	}

	public int getIndexMapSize() {
		return indexMap.size();
	}

	public ArrayList<TreePath> getSelectionPathList() {
		// Returns the live list; after a later search it no longer holds the results.
		return selectionPathList;
	}

	/**
	 * Sets onFinder on each result and onFinderPath on its ancestors; search does not call this
	 * itself.
	 */
	public void updatePaths() {
		for (TreePath path : selectionPathList) {
			updatePath(path);
		}

	}

	public void clearData() {

		if (tree != null && tree.getModel() != null) {

			// Reset color selection of nodes
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree
					.getModel().getRoot();
			resetPath(root);
		}

		// resetPath leaves onFinderCurrent alone, so the current result is cleared separately,
		// before the list it comes from is emptied.
		updateTreeNodeSelection(false);
		selectionPathList.clear();

		currentIndex = 0;
		indexMap.clear();
	}

}
