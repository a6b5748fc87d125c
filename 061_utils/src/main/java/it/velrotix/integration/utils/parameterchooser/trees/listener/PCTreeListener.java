/*
 * Callbacks a PCTree uses to hand its drag-and-drop, selection, double-click, expansion and link
 * operations to a controller. The intro-side and var-side hooks are split by name, and link
 * addition and removal each pair a query with an action. Implementations decide both whether an
 * action is allowed and how it is carried out, so the tree itself keeps no link state.
 */
package it.velrotix.integration.utils.parameterchooser.trees.listener;

import it.velrotix.integration.utils.parameterchooser.trees.PCTree;
import it.velrotix.integration.utils.parameterchooser.trees.node.LinkedVarDataNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;

import java.awt.datatransfer.Transferable;
import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * {@link PCTreeListener} collects the controller methods used by a {@link PCTree},
 * including the ones invoked by the tree itself in response to its events.
 */
@SuppressWarnings("PMD.GodClass")
public interface PCTreeListener {
    /**
     * Acts on the selection held for the given tree; isLinkRemovableFrom with the same tree is the
     * matching query to ask first.
     */
    public abstract void removeSelectedLinksFrom(PCTree<?> pc);

    /**
     * Answers whether a drop at this location may be accepted; the paired
     * createIntroTransferForDrag supplies the payload for a drag that starts on the intro side.
     */
    public abstract boolean canImportIntroNodeFromDrag(JTree.DropLocation droploc);

    public abstract Transferable createIntroTransferForDrag();

    public abstract void addSelectedLinks();

    public abstract void handleIntroDoubleClickEvent(TreePath path);

    public abstract void handleIntroTreeExpansionEvent();

    public abstract void handleIntroSelectionEvent(TreeSelectionEvent e);

    public abstract void handleDoubleSelectionClick(TreePath path);

    public abstract void handleVarDoubleClickEvent(TreePath currentSelection);

    /**
     * Var-side counterpart of the drop check, receiving the full transfer support rather than only
     * the drop location.
     */
    public abstract boolean canImportVarNodeFromDrag(TransferHandler.TransferSupport support);

    public abstract Transferable createVarTransferForDrag();

    public abstract boolean canChangeDataNodeTypeOfVarNode(VarTreeNode node);

    public abstract boolean canRenameVarNode();

    public abstract void setDataNode(DefaultMutableTreeNode varNode, LinkedVarDataNode dataNode);

    public abstract void handleVarSelectionEvent(TreeSelectionEvent e);

    public abstract boolean isLinkRemovableFrom(PCTree<?> pc);

    public abstract boolean isLinkRemovable();

    public abstract boolean isLinkAddable();

    /**
     * Returns the tree nodes that currently take part in links, as the implementation tracks them.
     */
    public LinkedList<DefaultMutableTreeNode> getLinkedNodes();
}
