/*
 * Base Swing tree view whose selected nodes can be linked and unlinked through a toolbar, a popup
 * menu and drag and drop. It builds a JTree whose root cannot be collapsed, a fixed toolbar with
 * add-link and remove-link buttons, and a shared popup menu. It wraps the tree in a display
 * component chosen by an overridable hook. Each of these actions is forwarded to a single
 * PCTreeListener, which also decides whether linking or unlinking is allowed at the moment. Mouse
 * presses and releases on a row become calls to the abstract double-click and right-click handlers
 * that subclasses implement.
 */
package it.velrotix.integration.utils.parameterchooser.trees;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.trees.listener.PCTreeListener;
import it.velrotix.util.props.Property;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class PCTree<ND extends ParameterChooserDecorator.TreeDetails> {

    /**
     * Instance field initializers run before the constructor body, so these labels and icons are
     * ready when initToolbarActions builds the buttons.
     */
    protected final String ADD_LINK_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.link.add");
    protected final Icon   ADD_LINK_ICON = IntegrationUtils.getIcon("integration.intro.image.link.add.16");

    protected final String REMOVE_LINK_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.link.remove");
    protected final Icon   REMOVE_LINK_ICON = IntegrationUtils.getIcon("integration.intro.image.link.delete.16");

    /**
     * A single popup is reused for every right click; the add-menu-item methods only append to it,
     * so a subclass has to clear it before refilling.
     */
    protected JPopupMenu popup;

    protected JTree tree;
    /**
     * Only one listener is held: addListener replaces any earlier one, and while it is null the
     * toolbar, menu and drag actions do nothing.
     */
    protected PCTreeListener listener;
    protected Component treeRenderer;
    protected JToolBar toolbar;
    private AbstractAction addLinkAction;
    private AbstractAction removeLinkAction;
    private ND treeDetails;

    public ND getTreeDetails() {
        return treeDetails;
    }

    /**
     * The order of steps matters: the tree and toolbar exist and the details object is attached
     * before createPChooserTreeRenderer runs, so an override of that hook can use both the tree
     * and getTreeDetails().
     */
    public PCTree(ND selectionDetails){
        popup = new JPopupMenu();

        // Linked Param Tree
        tree = new JTree(){
            @Override
            public boolean isPathEditable(TreePath path) {
                // Per-path editability is routed to isNodeEditable so a subclass can allow or
                // refuse editing node by node; the base version just follows the tree's editable
                // flag.
                return isNodeEditable((DefaultMutableTreeNode)path.getLastPathComponent());
            }
            @Override
            public void collapsePath(TreePath path) {
                // A path with a count of one is the root alone, so the root is never collapsed and
                // its children stay reachable.
                if (path.getPathCount() == 1)
                    return;
                super.collapsePath(path);
            }
        };

        tree.addMouseListener(new ParameterTreeMouseAdapter());
        tree.setDragEnabled(true);

        toolbar = new JToolBar();
        toolbar.setFloatable(false);

        treeDetails = selectionDetails;
        if(treeDetails != null)
            treeDetails.setPCTree(this);

        // This hook is called from the constructor, so a subclass override runs before the
        // subclass's own constructor body.
        treeRenderer = createPChooserTreeRenderer(tree);


        initToolbarActions();
    }

    protected void initToolbarActions() {
        // The toolbar actions get an icon but no name, so the buttons show only the icon and the
        // label appears as a tooltip.
        addLinkAction = new AbstractAction(null, ADD_LINK_ICON) {
            public void actionPerformed(ActionEvent e) {
                if (listener != null) listener.addSelectedLinks();
            }
        };
        addLinkAction.putValue(Action.SHORT_DESCRIPTION, ADD_LINK_LABEL);

        removeLinkAction = new AbstractAction(null, REMOVE_LINK_ICON) {
            public void actionPerformed(ActionEvent e) {
                // The tree passes itself so a listener that serves several trees knows which one
                // to remove links from.
                if (listener != null) listener.removeSelectedLinksFrom(PCTree.this);
            }
        };
        removeLinkAction.putValue(Action.SHORT_DESCRIPTION, REMOVE_LINK_LABEL);

        toolbar.add(addLinkAction);
        toolbar.add(removeLinkAction);
    }

    public Component getTreeToolbar(){
        return toolbar;
    }

    protected boolean isNodeEditable(DefaultMutableTreeNode lastPathComponent) {
        return tree.isEditable();
    }

    protected Component createPChooserTreeRenderer(JTree tree){
        return new JScrollPane(tree);
    }

    public Component getTreeRenderer(){
        return treeRenderer;
    }

    public void setTreeRenderer(Component treeRenderer){
        this.treeRenderer = treeRenderer;
    }

    public void addListener(PCTreeListener listener){
        this.listener = listener;
    }

    public void removeListener(PCTreeListener listener){
        this.listener = null;
    }

    public JPopupMenu getPopup() {
        return popup;
    }

    public JTree getTree() {
        return tree;
    }

    public TreePath[] getSelectionPaths() {
        return tree.getSelectionPaths();
    }

    public void refreshToolbarButtons() {
        // Button enabled states are recomputed from the listener's current answers each time this
        // is called; nothing updates them automatically.
        addLinkAction.setEnabled(listener.isLinkAddable());
        removeLinkAction.setEnabled(listener.isLinkRemovableFrom(this));
    }

    /**
     * The item is added only when a listener exists and reports that linking is possible, so the
     * popup may end up empty.
     */
    protected void addAddLinkMenuItem() {
        boolean canAddLink = false;
        if (listener != null) canAddLink = listener.isLinkAddable();
        if (canAddLink) popup.add(new AddLinkMenuItem());
    }

    protected void addRemoveLinkMenuItem() {
        boolean canRemoveLink = false;
        if (listener != null) canRemoveLink = listener.isLinkRemovableFrom(this);
        if (canRemoveLink) popup.add(new RemoveLinkMenuItem());
    }

    private class RemoveLinkMenuItem extends JMenuItem {
        public RemoveLinkMenuItem () {
            setAction(new AbstractAction(REMOVE_LINK_LABEL, REMOVE_LINK_ICON) {
                public void actionPerformed(ActionEvent e) {
                    if (listener != null) listener.removeSelectedLinksFrom(PCTree.this);
                }
            });
        }
    }

    public DefaultMutableTreeNode getRoot() {
        return (DefaultMutableTreeNode) tree.getModel().getRoot();
    }

    public TreeModel getTreeModel() {
        return tree.getModel();
    }

    public class AddLinkMenuItem extends JMenuItem {
        public AddLinkMenuItem () {
            setAction(new AbstractAction(ADD_LINK_LABEL, ADD_LINK_ICON) {
                public void actionPerformed(ActionEvent e) {
                    if (listener != null) listener.addSelectedLinks();
                }
            });
        }
    }

    /**
     * getSelectionPaths returns null when nothing is selected, so that case yields an empty list
     * rather than null.
     */
    public LinkedList<DefaultMutableTreeNode> getSelectionNodes() {
        LinkedList<DefaultMutableTreeNode> result = new LinkedList<>();
        if (tree.getSelectionPaths() != null)
            for (TreePath treePath : tree.getSelectionPaths())
                result.add((DefaultMutableTreeNode)treePath.getLastPathComponent());
        return result;
    }

    public abstract void setTreeSelection(DefaultMutableTreeNode node, boolean isSelected);

    public abstract void handleDoubleClickEvent(TreePath selPath);

    public abstract void handleRightClickEvent(MouseEvent e, TreePath selPath);

    private class ParameterTreeMouseAdapter extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            int selRow = tree.getRowForLocation(e.getX(), e.getY());
            TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
            // Presses outside any row are ignored, so no double-click or popup handling happens on
            // empty space.
            if (selPath == null) return;

            // A double click is handled on the press of the second click, which the click count of
            // 2 identifies.
            if ((selRow != -1) && (e.getClickCount() == 2))
                handleDoubleClickEvent(selPath);

            // The popup trigger is checked on both press and release because platforms differ on
            // which of the two events reports it.
            showPopup(e, selPath);
        }
        public void mouseReleased(MouseEvent e) {
            if (tree.getRowForLocation(e.getX(), e.getY()) == -1) return;
            TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
            if (selPath == null) return;
            showPopup(e, selPath);
        }
        private void showPopup(MouseEvent e, TreePath selPath) {
            if (e.isPopupTrigger()) {
                handleRightClickEvent(e, selPath);
            }
        }
    }


    public ArrayList<Property> getDetails(DefaultMutableTreeNode selectedNode) {
        return null;
    }

    public void setVisible(boolean visible) {
        tree.setVisible(visible);
    }

    public void removeSelectionPaths(TreePath[] selectionPaths) {
        tree.removeSelectionPaths(selectionPaths);
    }

    public TreePath getSelectionPath() {
        return tree.getSelectionPath();
    }

    public void setSelectionMode(int selectionMode) {
        tree.getSelectionModel().setSelectionMode(selectionMode);
    }

    public void clearSelection() {
        tree.clearSelection();
    }

    public void setSelectionPath(TreePath newPath) {
        tree.setSelectionPath(newPath);
    }

    public void removeSelectionPath(TreePath path) {
        tree.removeSelectionPath(path);
    }

    /**
     * Drops reuse the same listener call as the add-link button and menu item.
     */
    public void addSelectedLinksFromDrag() {
        if(listener!=null)
            listener.addSelectedLinks();
    }
}
