/*
 * A details pane that lists the properties of the node just selected in the tree, in a
 * one-category table. On each selection event it removes every property shown. It then adds the
 * details that getPCTree() returns for the first node added to the selection.
 */
package it.velrotix.integration.utils.parameterchooser.trees;

import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.gui.swing.CategoryTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class FinderIntroTreeDetails extends
        ParameterChooserDecorator.TreeDetails {

    private Category detailsCategory;

    public FinderIntroTreeDetails() {
        String[] pathDetails = {FindIntroTree.DETAILS_LABEL};
        // The category path holds one element, the same label used as the category's name.
        detailsCategory = new Category(pathDetails, FindIntroTree.DETAILS_LABEL);
        CategoryTable categoryTable = new CategoryTable();
        categoryTable.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        categoryTable.addCategory(detailsCategory);
        JPanel categoriesPanel = new JPanel(new GridBagLayout());
        categoriesPanel.add(categoryTable, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        JScrollPane categoryJScroll = new JScrollPane(categoriesPanel);
        categoryJScroll.setBorder(BorderFactory.createEmptyBorder());
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
        // The scroll pane sits in grid row 1, with 4 pixels of space above and below.
        add(categoryJScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(4, 0, 4, 0), 0, 0));
        setPreferredSize(new Dimension(100, 100));
        // The empty border replaces the matte top border set earlier.
        setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Only the first node is used; an empty list leaves the table empty.
     */
    public void refreshDetails(ArrayList<DefaultMutableTreeNode> selectedNodes) {
        if (selectedNodes.size() > 0) {
            DefaultMutableTreeNode selectedNode = selectedNodes.get(0);
            ArrayList<Property> details = getPCTree().getDetails(selectedNode);
            for (Property detail : details) {
                detailsCategory.addProperty(detail);
            }
        }

    }

    public void removeAllDetails() {
        if (detailsCategory != null) {
            // Properties are first copied to a list, so the category is not changed while its
            // iterator is still walking it.
            ArrayList<Property> removingProperties = new ArrayList<Property>();
            Iterator<?> it = detailsCategory.properties();
            while (it.hasNext()) {
                Property temp = (Property) it.next();
                removingProperties.add(temp);
            }
            for (Property temp : removingProperties) {
                detailsCategory.removeProperty(temp);
            }
        }
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // Clearing first is needed because refreshDetails only adds; without it, properties from
        // earlier selections would pile up.
        removeAllDetails();
        ArrayList<DefaultMutableTreeNode> selectedNodes = getSelectedNodes(e);
        refreshDetails(selectedNodes);
    }

    /**
     * Keeps only the paths added by this event, without duplicates. For example, moving the
     * selection from A to B reports A as removed and B as added, giving [B].
     */
    private ArrayList<DefaultMutableTreeNode> getSelectedNodes(TreeSelectionEvent e) {
        ArrayList<DefaultMutableTreeNode> selectedNodes = new ArrayList<DefaultMutableTreeNode>();
        for (TreePath path : e.getPaths()) {
            if (e.isAddedPath(path)) {
                DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode) path.getLastPathComponent();
                if (!selectedNodes.contains(lastNode)) {
                    selectedNodes.add(lastNode);
                }
            }
        }
        return selectedNodes;
    }
}
