/*
 * Specializes the base tree for variables: fillTree makes a root holding a label whose direct
 * children wrap VarTreeNode objects, and the tree allows a single selection that never includes
 * the root. addNode and the remove methods then change the root's children, and each of them
 * notifies the model so the view reloads. Right-clicking a leaf variable builds the popup from
 * what the listener permits: remove, rename and data-type items for a linked variable, or an add
 * item otherwise. Drag and drop uses one transfer handler shared by the tree and a dashed
 * drop-zone panel shown below the rows. When a details component is present, the tree sits above
 * it in a vertical split pane.
 */
package it.velrotix.integration.utils.parameterchooser.trees;

import com.jidesoft.swing.JideScrollPane;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.trees.gui.VarNodeEditor;
import it.velrotix.integration.utils.parameterchooser.trees.gui.VarNodeRenderer;
import it.velrotix.integration.utils.parameterchooser.trees.gui.VarTreeTransferHandler;
import it.velrotix.integration.utils.parameterchooser.trees.node.LinkedVarDataNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.util.StrokeBorder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class VarTree<ND extends ParameterChooserDecorator.TreeDetails> extends PCTree<ND> {

    private static final String VARIABLE_TYPE_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.variable.type");
    private static final String RENAME_LINK_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.link.rename");
    private static final String DRAG_TO_ADD_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.vartree.dragtoadd");

    private static final Icon RENAME_ICON = IntegrationUtils.getIcon("integration.intro.image.node.rename");

    /**
     * Stays null until fillTree calls setModel; addNode, the removal methods and both selection
     * methods dereference it, so fillTree has to run first.
     */
    private DefaultTreeModel varTreeModel;
    /**
     * Assigned inside createPChooserTreeRenderer, which the base constructor calls; because the
     * field has no initializer, that value survives and is non-null when the constructor body uses
     * it.
     */
    private JPanel extDropZone;

    public VarTree(boolean isInput, ND detail) {
        super(detail);

        tree.addTreeSelectionListener(new VarTreeSelectionListener());

        tree.setCellRenderer(new VarNodeRenderer(isInput));
        tree.setTransferHandler(new VarTreeTransferHandler(this));
        // The drop zone shares the tree's handler, so a drop on the panel is handled exactly like
        // a drop on the tree rows.
        extDropZone.setTransferHandler(tree.getTransferHandler());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    /**
     * Only the root's direct children are inspected; deeper nodes and children not wrapping a
     * VarTreeNode are skipped, and equal VarTreeNode objects collapse into one entry.
     */
    public Set<VarTreeNode> getAllVarNodes() {
        HashSet<VarTreeNode> varNodes = new HashSet<>();
        for (int i = 0; i < getTreeModel().getChildCount(getRoot()); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) getTreeModel().getChild(getRoot(), i);
            if (node.getUserObject() instanceof VarTreeNode)
                varNodes.add(((VarTreeNode) node.getUserObject()));
        }
        return varNodes;
    }

    /**
     * Matching is by identity, not equals, and only direct children of the root are searched; the
     * result is null when no child wraps this exact object.
     */
    public DefaultMutableTreeNode getDefaultMutableTreeNodeFor(VarTreeNode varTreeNode) {
        for (int i = 0; i < getTreeModel().getChildCount(getRoot()); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) getTreeModel().getChild(getRoot(), i);
            if (node.getUserObject() == varTreeNode)
                return node;
        }
        return null;
    }

    @Override
    protected Component createPChooserTreeRenderer(JTree tree) {
        final JideScrollPane scrollPane = new JideScrollPane(tree);

        // The listener is registered before extDropZone is assigned, but it reads the field only
        // when a resize event arrives, which is after construction.
        tree.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Example: a row height of 20 with 5 rows gives 100; in a 200-pixel viewport with
                // a 40-pixel drop zone, 200 > 140, so the footer is removed; with 9 rows (180 + 40
                // = 220) it is put back.
                int treeHeight = tree.getRowHeight() * tree.getRowCount();
                int scrollPaneHeight = scrollPane.getViewportBorderBounds().height;
                if(scrollPaneHeight > treeHeight + extDropZone.getHeight())
                    scrollPane.setColumnFooterView(null);
                else
                    scrollPane.setColumnFooterView(extDropZone);
            }
        });


        extDropZone = new JPanel();
        extDropZone.setBackground(tree.getBackground());
        // A 2-pixel line with round caps and joins, drawn as 7-unit dashes separated by 7-unit
        // gaps.
        BasicStroke stroke = new BasicStroke(2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                                             0f,
                                             new float[] { 7F, 7F }, 0f);
        Border border = new StrokeBorder(stroke, Color.gray.brighter());
        // The empty outer border leaves 8 pixels above and 4 on the other sides between the dashed
        // frame and the surrounding space.
        extDropZone.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 4, 4, 4), border));
        extDropZone.add(new JLabel(DRAG_TO_ADD_LABEL));

        // The drop zone starts as the footer; the resize listener then removes it or puts it back
        // depending on the free height.
        scrollPane.setColumnFooterView(extDropZone);

        // With a details component, the tree's scroll pane goes on top and the details below;
        // without one, the scroll pane alone is returned.
        if(getTreeDetails() != null) {
            JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            splitPane.setBorder(BorderFactory.createEmptyBorder());
            splitPane.setTopComponent(scrollPane);
            splitPane.setBottomComponent(getTreeDetails());
            splitPane.setBorder(BorderFactory.createLineBorder(LookAndFeelUtils.CONTROL_SHADOW_COLOR, 1));

            // A weight of 0.8 gives the tree 80% of any extra space, and the divider starts at 80%
            // of the height.
            splitPane.setResizeWeight(0.8);
            splitPane.setDividerLocation(0.8);
            return splitPane;
        }
        return scrollPane;
    }

    @Override
    protected boolean isNodeEditable(DefaultMutableTreeNode node) {
        // The root holds a label rather than a VarTreeNode, so it falls through to false; among
        // variables, only those that are not workflow variables can be edited.
        if (node.getUserObject() instanceof VarTreeNode) {
            VarTreeNode varTreeNode = (VarTreeNode) node.getUserObject();
            return !varTreeNode.isWorkflowVar();
        }
        return false;
    }

    @Override
    public void handleDoubleClickEvent(TreePath selPath) {
        DefaultMutableTreeNode varNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();
        if (varNode.getUserObject() instanceof VarTreeNode && listener != null) {
            listener.handleVarDoubleClickEvent(selPath);
        }
    }

    @Override
    public void handleRightClickEvent(MouseEvent e, TreePath selPath) {
        DefaultMutableTreeNode varNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();
        if (varNode.getUserObject() instanceof VarTreeNode) {
            VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
            // The clicked row is selected first, so the listener's actions on the selected links
            // apply to the node under the mouse.
            tree.setSelectionPath(selPath);

            // Non-leaf nodes get no popup at all.
            if (varNode.isLeaf()) {
                // The popup is shared, so it is emptied here to keep items from an earlier click
                // from piling up.
                getPopup().removeAll();
                if (varTreeNode.isLinked()) {
                    // A linked variable also gets the same listener handling as a double click
                    // before its menu is built.
                    if (listener != null) listener.handleVarDoubleClickEvent(selPath);
                    addRemoveLinkMenuItem();
                    if (!varTreeNode.isWorkflowVar()) {
                        addRenameNodeMenuItem(selPath);
                        addDataNodeMenuItem(varNode);
                    }
                }
                else addAddLinkMenuItem();

                // Each add method may add nothing when the listener refuses or is absent, so an
                // empty popup is not shown.
                if (getPopup().getComponentCount() > 0) {
                    getPopup().show((JComponent)e.getSource(), e.getX(), e.getY());
                }
            }
        }
    }

    protected void addDataNodeMenuItem(DefaultMutableTreeNode varNode) {
        VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
        boolean canChange = false;
        if (listener != null) canChange = listener.canChangeDataNodeTypeOfVarNode(varTreeNode);
        if (canChange) {
            // The submenu is filled with one item per data node, but it is attached only when more
            // than one exists, since a single type leaves nothing to choose.
            JMenu dataclass = new JMenu(VARIABLE_TYPE_LABEL);
            for(LinkedVarDataNode linkedDataNode:  varTreeNode.getDataNodes())
                dataclass.add(new DataNodeMenuItem(linkedDataNode, varNode));
            if (varTreeNode.getDataNodes().size() > 1) {
                popup.addSeparator();
                popup.add(dataclass);
            }
        }
    }

    protected void addRenameNodeMenuItem(TreePath selPath) {
        boolean canRename = false;
        if (listener != null) canRename = listener.canRenameVarNode();
        if (canRename) popup.add(new RenameNodeMenuItem(selPath));
    }

    private class RenameNodeMenuItem extends JMenuItem {
        public RenameNodeMenuItem(final TreePath path) {
            setAction(new AbstractAction(RENAME_LINK_LABEL, RENAME_ICON) {
                public void actionPerformed(ActionEvent e) {
                    // Starts in-place editing with the tree's cell editor; whether the path may be
                    // edited is still decided through isPathEditable and isNodeEditable.
                    tree.startEditingAtPath(path);
                }
            });
        }
    }


    private String getDataTypeName(LinkedVarDataNode dataNode) {
        // The resource key comes from the data node's class simple name in lower case, so a class
        // named Foo uses "integration.dataclass.label.foo"; the kind label and, for parametric
        // classes, the data class text in parentheses are then appended.
        String dataTypeName = IntegrationUtils.INTRO_RESOURCES.getString("integration.dataclass.label." + dataNode.getDataNodeClass().getSimpleName().toLowerCase());
        dataTypeName += dataNode.getKind() != null ? " " + dataNode.getKind().getLabel() : "";
        if (ParametricNode.class.isAssignableFrom(dataNode.getDataNodeClass()))
            dataTypeName += " (" + IntegrationPort.dataClassString(dataNode.getDataType()) + ")";
        return dataTypeName;
    }

    private class DataNodeMenuItem extends JMenuItem {
        public DataNodeMenuItem (final LinkedVarDataNode linkedDataNode, final DefaultMutableTreeNode varNode) {
            setAction(new AbstractAction(getDataTypeName(linkedDataNode), linkedDataNode.getIcon()) {
                public void actionPerformed(ActionEvent e) {
                    if (listener != null) listener.setDataNode(varNode, linkedDataNode);
                }
            });
        }
    }


    private class VarTreeSelectionListener implements TreeSelectionListener {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            for(TreePath path : e.getPaths()) {
                // A path count of one means the root was added to the selection, so it is removed
                // and this event is not forwarded. Removing it fires a further event, in which the
                // root is only a removed path, so that event passes this check and reaches the
                // listener.
                if (e.isAddedPath(path) && path.getPathCount() == 1) {
                    tree.removeSelectionPath(path);
                    return;
                }
            }
            if (listener != null) listener.handleVarSelectionEvent(e);
        }
    }

    public void addTreeSelection(DefaultMutableTreeNode varNode) {
        TreePath path = new TreePath(varTreeModel.getPathToRoot(varNode));
        // expandPath has no effect on a leaf, so for a leaf the parent path is expanded to make
        // the node visible.
        tree.expandPath(((DefaultMutableTreeNode)path.getLastPathComponent()).isLeaf() ? path.getParentPath() : path);
        tree.scrollPathToVisible(path);
        // Adds the path to the current selection; under the single-selection mode set in the
        // constructor, this replaces whatever was selected.
        tree.addSelectionPath(path);
    }

    private void setModel(DefaultMutableTreeNode rootVarNode) {
        // Each call builds a new model, replacing the previous one and all its nodes.
        varTreeModel = new DefaultTreeModel(rootVarNode);
        tree.setModel(varTreeModel);
    }

    @Override
    public void setTreeSelection(DefaultMutableTreeNode node, boolean isSelected) {
        TreePath path = new TreePath(varTreeModel.getPathToRoot(node));
        tree.expandPath(((DefaultMutableTreeNode)path.getLastPathComponent()).isLeaf() ? path.getParentPath() : path);
        tree.scrollPathToVisible(path);
        // When isSelected is false, the node is only expanded into view and scrolled to, and the
        // selection stays as it was.
        if (isSelected)
            tree.setSelectionPath(path);
    }

    /**
     * The new node is inserted first under the root, the root subtree is then reloaded, and the
     * new node is shown and selected.
     */
    public void addNode(DefaultMutableTreeNode varNode) {
        // Index 0 places the new node above all existing children.
        varTreeModel.insertNodeInto(varNode, getRoot(), 0);
        varTreeModel.nodeStructureChanged(getRoot());

        setTreeSelection(varNode, true);
    }

    public void fillTree(String treeLabel, Set<VarTreeNode> dataNodes) {
        DefaultMutableTreeNode rootVarNode = new DefaultMutableTreeNode(treeLabel);
        // Children are added in the set's iteration order, so the on-screen order follows the set
        // passed in.
        for(VarTreeNode varTreeNode : dataNodes) {
            DefaultMutableTreeNode varNodeChild = new DefaultMutableTreeNode(varTreeNode);
            rootVarNode.add(varNodeChild);
        }
        setModel(rootVarNode);
    }

    public void removeNodes() {
        // The children are removed directly on the node, which the model is not told about, so
        // nodeStructureChanged is needed for the view to reload.
        getRoot().removeAllChildren();
        varTreeModel.nodeStructureChanged(getRoot());
    }

    public void removeSelectedNodes(Collection<DefaultMutableTreeNode> varNodes) {
        // Workflow variables are never removed here; every node's user object is cast to
        // VarTreeNode, and DefaultMutableTreeNode.remove throws IllegalArgumentException for a
        // node that is not a child of the root.
        for(DefaultMutableTreeNode varNode : varNodes)
            if (!((VarTreeNode) varNode.getUserObject()).isWorkflowVar())
                getRoot().remove(varNode);
        // A single reload after the loop covers all removals.
        varTreeModel.nodeStructureChanged(getRoot());
    }

    public void removeVarNode(DefaultMutableTreeNode varNode) {
        getRoot().remove(varNode);
        varTreeModel.nodeStructureChanged(getRoot());
    }

    public void nodeChanged(DefaultMutableTreeNode varNode) {
        varTreeModel.nodeChanged(varNode);
    }

    public void setCellEditor(VarNodeEditor varTreeEditor) {
        tree.setCellEditor(varTreeEditor);
    }

    public void setEditable(boolean editable) {
        tree.setEditable(editable);
    }

    public boolean canImportVarNodeFromDrag(TransferHandler.TransferSupport support) {
        if(listener != null) {
            // Without a listener this returns false, so imports are refused.
            return listener.canImportVarNodeFromDrag(support);
        }
        return false;
    }

    public Transferable createVarTransferForDrag() {
        if(listener != null) {
            return listener.createVarTransferForDrag();
        }
        return null;
    }

    public void removeDetachedVarNodes() {
        // The loop walks backwards so removing a child does not shift the indices still to be
        // visited; with three children, removing index 2 and then 1 leaves index 0 valid.
        for(int i = getRoot().getChildCount()-1; i >= 0; --i) {
            DefaultMutableTreeNode varNode = (DefaultMutableTreeNode) getRoot().getChildAt(i);
            VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
            // Only variables that are neither linked nor workflow variables are removed, and each
            // removal reloads the root's subtree on its own.
            if (!varTreeNode.isLinked() && !varTreeNode.isWorkflowVar()) {
                removeVarNode(varNode);
            }
        }
    }
}
