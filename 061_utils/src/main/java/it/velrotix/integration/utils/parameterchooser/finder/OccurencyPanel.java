/*
 * Paints a narrow strip of markers beside a FindIntroTree, one for each search result and one for
 * each linked node. Each marker sits at a height proportional to its node's row in the tree. Every
 * paint refreshes FinderMap's row index, removes all markers and adds them back at their new
 * positions.
 */
package it.velrotix.integration.utils.parameterchooser.finder;

import it.velrotix.integration.utils.parameterchooser.trees.FindIntroTree;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class OccurencyPanel extends JPanel {

	private FindIntroTree finderIntroTree;
	/**
	 * Search markers are kept across paints and only repositioned, so they keep the colours they
	 * were created with even if setInput changes later.
	 */
	private HashMap<DefaultMutableTreeNode, OccurencyComponent> occMap;
	private boolean isInput;

	public OccurencyPanel(FindIntroTree finderIntroTree) {
		this.finderIntroTree = finderIntroTree;

		occMap = new HashMap<DefaultMutableTreeNode, OccurencyComponent>();
	}

	/**
	 * Affects only markers created after the call.
	 */
	public void setInput(boolean isInput) {
		this.isInput = isInput;

	}

	// both minimum and preferred width are fixed to the marker width
	@Override
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		d.width = OccurencyComponent.DEFAULT_WIDTH;
		return d;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.width = OccurencyComponent.DEFAULT_WIDTH;
		return d;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		finderIntroTree.getFinderHandler().refreshIndex();
		// panel height
		int panelHeight = getHeight();
		int treeHeight = finderIntroTree.getTree().getRowHeight()
				* finderIntroTree.getTree().getRowCount();
		// max vertical space used;
		int height = panelHeight > treeHeight ? treeHeight : panelHeight;

		removeAll();
		// boolean value to check if we could put a component on this index;
		boolean[] indexAlreadyMarked = new boolean[height];
		OccurencyComponent occ;
		// row count
		int rowCount = finderIntroTree.getTree().getRowCount();

		FinderMap finder = finderIntroTree.getFinderHandler();

		for (DefaultMutableTreeNode occurency : finder.getResults()) {
			Integer pathRowInt;
			int index = 0;
			if ((pathRowInt = finder.getIndexFromOccurency(occurency)) != null) {
				final int pathRow = pathRowInt.intValue();
				// For row 10 of 40 rows and a height of 200, the marker goes at y 50.
				index = (int) (((double) pathRow / rowCount) * height);
			} else {
				System.err.println("ERROR not found: " + occurency + " ,  "
						+ finderIntroTree.getFinderHandler().getIndexMapSize());
				// A result with no row in the index gets no marker.
				continue;
			}

			if (index < indexAlreadyMarked.length) {

				if (!indexAlreadyMarked[index]) {
					if (occMap.containsKey(occurency)) {
						occMap.get(occurency).setBounds(0, index,
								OccurencyComponent.DEFAULT_WIDTH,
								OccurencyComponent.DEFAULT_HEIGHT);
						add(occMap.get(occurency));

					} else {
						occ = new OccurencyComponent(finderIntroTree,
								occurency, index, 0, isInput);
						occMap.put(occurency, occ);
						add(occ);
					}

					indexAlreadyMarked[index] = true;
				}

			}

		}

		// ADD TREE LINKS
		if (finderIntroTree.getLinkedNodes() != null) {

			for (DefaultMutableTreeNode treeNode : finderIntroTree
					.getLinkedNodes()) {

				// Link markers are created anew on every paint and are not checked against rows
				// already used.
				int index = (int) (((float) finderIntroTree
						.findIndex(treeNode) / finderIntroTree.getTree()
						.getRowCount()) * height);
				occ = new OccurencyComponent(finderIntroTree, treeNode, index,
						1, isInput);
				add(occ);
			}
		}
	}
}
