package it.velrotix.integration.utils.parameterchooser.trees.gui;

import it.velrotix.integration.utils.TreeFinder;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree UI of the introspection tree: a row holding a search match of the finder is filled with
 * the finder colour from the node to the tree edge, so matches stand out beyond their labels.
 */
public class IntroTreeNodeUI extends BasicTreeUI {

	public IntroTreeNodeUI() {
	}

	@Override
	protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path,
			int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
		Object userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
		if (userObject instanceof IntroTreeNode && !tree.isRowSelected(row)) {
			IntroTreeNode node = (IntroTreeNode) userObject;
			if (node.isOnFinder() || node.isOnFinderCurrent()) {
				g.setColor(node.isOnFinderCurrent() ? TreeFinder.CURRENT_OCCURENCY_BACKGROUND_COLOR
						: TreeFinder.OCCURENCY_BACKGROUND_COLOR);
				if (tree.getComponentOrientation().isLeftToRight()) {
					g.fillRect(bounds.x, bounds.y, tree.getWidth() - bounds.x, bounds.height);
				} else {
					g.fillRect(0, bounds.y, bounds.x + bounds.width, bounds.height);
				}
			}
		}
		super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
	}
}
