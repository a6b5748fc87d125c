/*
 * Puts a text search over the intro tree and lays out the occurrence panel and an optional details
 * pane next to it. search runs the query through finderMap, selects the current match and scrolls
 * to it. nextFinderOccurency steps to the next match, and clicks on the occurrence panel go to
 * handleOccurencyComponentClicked. finderMap needs the node labels that updateTree registers,
 * which fillTree refreshes after each reload.
 */
package it.velrotix.integration.utils.parameterchooser.trees;

import com.jidesoft.tree.FilterableTreeModel;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.finder.FinderMap;
import it.velrotix.integration.utils.parameterchooser.finder.OccurencyPanel;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.plaf.LookAndFeelUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

public class FindIntroTree extends IntroTree<ParameterChooserDecorator.TreeDetails> {

    /**
     * Package-visible so FinderIntroTreeDetails can use it as both the path and the name of its
     * only category.
     */
    static final String DETAILS_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.details");
    /**
     * Values for the type argument of handleOccurencyComponentClicked; only FINDER_TIP also moves
     * the finder's current match.
     */
    public static final int FINDER_TIP = 0;
    public static final int LINK_TIP = 1;
    private FinderMap finderMap;
    private OccurencyPanel occurrencyPanel;

    public FindIntroTree(ParameterChooserDecorator decorator, boolean isInput) {
        super(decorator,
                decorator.getIntroTreeDetailComponent(isInput), isInput);
        // occurrencyPanel is assigned only in createPChooserTreeRenderer, so this line needs that
        // method to have run during the super call.
        this.occurrencyPanel.setInput(isInput);
        finderMap = new FinderMap();
    }

    public boolean search(String textToSearch) {
        finderMap.search(textToSearch);
        getTreeRenderer().repaint();
        // Only when there are hits is the old selection replaced with the current match; otherwise
        // the selection is left alone.
        if (!finderMap.getResults().isEmpty()) {
            removeSelectionPaths(getSelectionPaths());
            setTreeSelection(finderMap.getCurrentSelectionNode(), true);
        }
        finderMap.updatePaths();
        showTreePath(true);
        getTreeRenderer().repaint();
        // Returns true when at least one node matched.
        return !finderMap.getResults().isEmpty();
    }

    @Override
    public void fillTree(Element introElement) {
        super.fillTree(introElement);
        updateTree();
    }

    /**
     * isNewSearch is true from search and false when stepping or clicking; it is passed on to
     * showTreePathFromFinder.
     */
    public void showTreePath(boolean isNewSearch) {
        ArrayList<DefaultMutableTreeNode> results = finderMap.getResults();
        if (!results.isEmpty()) {
            TreePath path = finderMap.getPathFromNode(finderMap.getCurrentSelectionNode());
            // For a leaf match the parent's path is shown, so the containing branch opens; a
            // branch match uses its own path. For example, a match at Root/A/x gives parentPath
            // Root/A.
            TreePath parentPath = (((DefaultMutableTreeNode) path.getLastPathComponent()).isLeaf() ?
                    path.getParentPath() : path);
            finderMap.refreshIndex();
            showTreePathFromFinder(parentPath, path, isNewSearch);
        }
    }

    /**
     * Walks depth-first, registering each node's IntroTreeNode label with finderMap. Children come
     * from getTreeModel() rather than from the node itself, so only children reachable through
     * that model are labelled.
     */
    private void setFinderLabels(DefaultMutableTreeNode node) {
        if (node != null) {
            IntroTreeNode introTreeNode = (IntroTreeNode) node.getUserObject();
            String label = introTreeNode.getLabel();
            finderMap.setNodeLabel(node, label);
            if (!node.isLeaf()) {
                for (int i = 0; i < getTreeModel().getChildCount(node); i++) {
                    DefaultMutableTreeNode child = (DefaultMutableTreeNode) getTreeModel().getChild(node, i);
                    setFinderLabels(child);
                }
            }
        }
    }

    /**
     * Returns the display row of the node, or of its nearest ancestor that has a row when the node
     * is hidden. For example, a leaf under a collapsed folder on row 3 gives 3.
     */
    public int findIndex(DefaultMutableTreeNode nodeToFind) {
        TreePath path = new TreePath(((FilterableTreeModel) tree.getModel()).getPathToRoot(nodeToFind));
        int pathRow = tree.getRowForPath(path);
        return pathRow != -1 ? pathRow : findIndex((DefaultMutableTreeNode) nodeToFind.getParent());
    }

    public void nextFinderOccurency() {
        nextNode();
        showTreePath(false);
        tree.repaint();
    }

    public void updateTree() {
        finderMap.setTree(tree);
        setFinderLabels(getRoot());
    }

    public void handleOccurencyComponentClicked(DefaultMutableTreeNode node, int type) {
        // The path is built from the tree's FilterableTreeModel, so it matches the paths finderMap
        // and the JTree hold.
        TreePath path = new TreePath(((FilterableTreeModel) tree.getModel()).getPathToRoot(node));
        if (type == FINDER_TIP) {
            // Only a click on one of the finder's paths moves the current match: the old one is
            // unhighlighted, the current index is moved, and the new one is highlighted.
            if (finderMap.isSelectedPath(path)) {
                finderMap.updateTreeNodeSelection(false);
                finderMap.setCurrentSelectionByPath(path);
                finderMap.updateTreeNodeSelection(true);
            }
            showTreePath(false);
        }
        // The listener is told about every click, whatever its type.
        if (listener != null) {
            listener.handleDoubleSelectionClick(path);
        }
        setTreeSelection(node, true);
        getTreeRenderer().repaint();
    }

    /**
     * Advances the current match, then replaces the whole tree selection with it.
     */
    public void nextNode() {
        finderMap.nextNode();
        finderMap.refreshIndex();
        removeSelectionPaths(getSelectionPaths());
        setTreeSelection(finderMap.getCurrentSelectionNode(), true);
        getTreeRenderer().repaint();
    }

    public FinderMap getFinderHandler() {
        return finderMap;
    }

    public void clearFinderData() {
        finderMap.clearData();
        getTreeRenderer().repaint();
    }

    /**
     * Returns null when no listener is set.
     */
    public LinkedList<DefaultMutableTreeNode> getLinkedNodes() {
        if (listener != null) {
            return listener.getLinkedNodes();
        }
        return null;
    }

    @Override
    protected Component createPChooserTreeRenderer(final JTree tree) {
        Component scrollPane = super.createPChooserTreeRenderer(tree);
        JPanel treePanel = new JPanel(new GridBagLayout());
        occurrencyPanel = new OccurencyPanel(this);
        // Column 0 has weightx 1 and takes all spare width; the occurrence panel in column 1 keeps
        // its preferred width. Both stretch to full height.
        treePanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        treePanel.add(occurrencyPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        if (getTreeDetails() != null) {
            JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            splitPane.setBorder(BorderFactory.createEmptyBorder());
            splitPane.setTopComponent(treePanel);
            splitPane.setBottomComponent(getTreeDetails());
            // This line border replaces the empty border set above.
            splitPane.setBorder(BorderFactory.createLineBorder(LookAndFeelUtils.CONTROL_SHADOW_COLOR, 1));
            // The tree pane gets 80% of any extra height, and divider location 1.0 starts the
            // details pane at the bottom edge.
            splitPane.setResizeWeight(0.8);
            splitPane.setDividerLocation(1.0d);
            return splitPane;
        } else {
            return treePanel;
        }
    }
}
