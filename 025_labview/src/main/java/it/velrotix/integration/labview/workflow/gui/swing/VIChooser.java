/*
 * Shows a dialog in which the user picks a LabVIEW VI from an introspection tree. showSelectDialog
 * loads the introspection, fills the FindIntroTree with its VI_INTRO element, preselects the node
 * whose parentpath matches the stored selection, and then opens the dialog. Double-clicking a leaf
 * toggles that leaf's parentpath as the selected VI, both in the selectedVI field and in the
 * LabViewParameterChooserDecorator. The OK, Cancel and Refresh buttons share actionPerformed: OK
 * and Cancel record the result and dispose the dialog, while Refresh forces a new introspection
 * and refills the tree. The link, variable-tree and drag-and-drop callbacks answer false, null or
 * nothing, so the tree is used only for choosing.
 */
package it.velrotix.integration.labview.workflow.gui.swing;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.labview.LabViewIntrospector;
import it.velrotix.integration.labview.workflow.LabViewNode;
import it.velrotix.integration.utils.parameterchooser.FindParameterChooser;
import it.velrotix.integration.utils.parameterchooser.ParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.FindIntroTree;
import it.velrotix.integration.utils.parameterchooser.trees.PCTree;
import it.velrotix.integration.utils.parameterchooser.trees.listener.PCTreeListener;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.LinkedVarDataNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.library.IntrospectorInterface;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

public class VIChooser extends FindParameterChooser implements PCTreeListener, ActionListener {
    /**
     * Values returned by getResult; OK_RESULT is set only by the OK button or okAction.
     */
    public static final int OK_RESULT = 0;
    public static final int CANCEL_RESULT = 1;
    /**
     * The parentpath attribute of the chosen intro node, or null when none is chosen. It starts
     * from the constructor argument, is changed by double-clicks and is read by getSelectedVI.
     */
    private String selectedVI;
    /**
     * Handed to each LabViewIntrospector built by createIntrospector, which getIntrospection uses
     * on Refresh.
     */
    private int introMode;

    private JButton refreshButton;
    private JButton cancelButton;
    private AbstractButton okButton;
    FindIntroTree introTree;

    /**
     * Starts as CANCEL_RESULT, so closing the dialog without OK reports a cancel.
     */
    private int result = CANCEL_RESULT;

    private TreeLinker linker;

    public VIChooser(
            LabViewParameterChooserDecorator decorator,
            LabViewNode node,
            WorkflowEditor parent,
            String title,
            String selectedVI,
            int introMode
    ) {
        super(decorator, node , parent);

        this.selectedVI = selectedVI;
        this.introMode = introMode;

        // Only builds the Swing content; nothing is loaded or shown until showSelectDialog is
        // called.
        this.initComponents(title);
    }


    // #####################################################################################
    // VARIOUS
    // #####################################################################################


    protected void initComponents(String title) {
        getTabPanel();

        setLayout(new BorderLayout());

        introTree = new FindIntroTree(decorator, true);
        // Registering this chooser is what routes double-clicks to handleIntroDoubleClickEvent.
        introTree.addListener(this);

        // the linker always works on this chooser's intro tree
        linker = new TreeLinker(null, getDecorator(), true, getNodeLibrary(), null) {
            @Override
            protected FindIntroTree initIntroTree(ParameterChooserDecorator decorator, boolean isInput) {
                // introTree is assigned before the linker is built, so this returns the tree the
                // chooser displays instead of null.
                return VIChooser.this.introTree;
            }
        };

        // Added without a constraint, so the tree takes the BorderLayout centre and grows with the
        // dialog.
        add(introTree.getTreeRenderer());
        add(getBottomPanel(), BorderLayout.SOUTH);

        dialog.add(this);
        dialog.setTitle(title);
    }

    public void showSelectDialog() {
        Element introElement = loadIntrospection(false);

        if (introElement != null) {
            introElement = XMLUtils.getChildElementByTagName(introElement, "VI_INTRO");
        }

        // fillTree runs even when introElement is null, so the tree is reset before the decision
        // to show the dialog.
        introTree.fillTree(introElement);
        introTree.getTreeRenderer().repaint();


        // When no introspection was found, the method returns without opening the dialog.
        if (introElement != null) {
            // search Selected VI
            searchSelectedVI(selectedVI);

            dialog.pack();
            // Centres the packed dialog over its owner window.
            dialog.setLocationRelativeTo(dialog.getOwner());
            dialog.setVisible(true);
        }

    }

    protected IntrospectorInterface createIntrospector(GridApplicationNode applicationNode) throws Exception {
        // The introspector is built on the application node from the inherited chooser, using this
        // chooser's introMode.
        return new LabViewIntrospector((LabViewNode)applicationNode, introMode);
    }

    /**
     * Returns the VI_INTRO child of a fresh introspection, or throws "Introspection is empty" if
     * the root or that child is missing or has no child elements. A root holding only a
     * non-VI_INTRO element therefore fails the second check.
     */
    private Element getIntrospection(JDialog dialog, boolean forceRefresh) throws Exception {
        IntrospectorInterface introspector = createIntrospector(applicationNode);

        introspector.loadIntroFile();

        // The introspection thread runs when the introspector reports stale data or when the
        // caller forces it, as Refresh does.
        if (introspector.introspectionNeedsRefresh() || forceRefresh){
            introspector.startIntrospectionThread(dialog);
        }

        Element xmlIntroElement = introspector.getXMLIntrospection();

        if (xmlIntroElement != null &&  XMLUtils.countChildElements(xmlIntroElement) != 0) {
            xmlIntroElement = XMLUtils.getChildElementByTagName(xmlIntroElement, "VI_INTRO");

            if (xmlIntroElement != null && XMLUtils.countChildElements(xmlIntroElement) != 0) {
                return xmlIntroElement;
            }

            throw new Exception("Introspection is empty");
        }

        throw new Exception("Introspection is empty");
    }


    private void searchSelectedVI(String selectedVI) {
        ArrayList<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
        // Flattens every node below the root, so the search below can be a single loop.
        getNodes(nodes, (DefaultMutableTreeNode) introTree.getIntroTreeModel().getRoot());

        if (selectedVI != null) {
            for (DefaultMutableTreeNode node : nodes) {
                IntroTreeNode introTreeNode = (IntroTreeNode) node.getUserObject();
                Element xml = introTreeNode.getXMLElement();

                // The first node in pre-order whose parentpath equals the selection wins; it is
                // selected and expanded, and the loop stops.
                if (selectedVI != null && selectedVI.equals(xml.getAttribute("parentpath"))) {
                    TreePath pathToNode = new TreePath(introTree.getIntroTreeModel().getPathToRoot(node));
                    introTree.getTree().getSelectionModel().setSelectionPath(pathToNode);
                    introTree.getTree().expandPath(pathToNode);

                    break;
                }
            }
        }
    }


    /**
     * Adds descendants in depth-first pre-order and leaves out the starting node itself. For a
     * root with children A (child A1) and B, the list becomes A, A1, B.
     */
    private void getNodes(ArrayList<DefaultMutableTreeNode> nodes, DefaultMutableTreeNode node) {
        if (node.getChildCount() == 0) {
            return;
        }


        Enumeration children = node.children();


        while (children.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
            nodes.add(child);

            getNodes(nodes, child);
        }
    }

    public String getSelectedVI() {
        return selectedVI;
    }

    // #####################################################################################
    // INTERFACE_INTROTREELISTENER_IMPLEMENTATION
    // #####################################################################################
    public void removeSelectedLinksFrom(PCTree source) {
        // nothing really; we disable removal and addition of links
    }

    public void addSelectedLinks() {
        // nothing really; we disable removal and addition of links
    }

    /**
     * Only leaves react. A double-click on the leaf that is already selected clears the choice,
     * and a double-click on any other leaf replaces it. For example, clicking a leaf with
     * parentpath "x" twice sets selectedVI to "x" and then back to null.
     */
    public void handleIntroDoubleClickEvent(TreePath selPath) {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();

        // only leaves (as this is the intro tree we do not need to check for other properties)
        if (treeNode.isLeaf()) {
            IntroTreeNode introNode;

            try {
                introNode = (IntroTreeNode) treeNode.getUserObject();
                String selectedVI = introNode.getXMLElement().getAttribute("parentpath");

                // The local field and the decorator are changed together so that both keep the
                // same selection.
                if (selectedVI.equals(this.selectedVI)) {
                    this.selectedVI = null;
                    ((LabViewParameterChooserDecorator) getDecorator()).setSelectedVI(null);
                } else {
                    this.selectedVI = selectedVI;
                    ((LabViewParameterChooserDecorator) getDecorator()).setSelectedVI(selectedVI);
                }
            } catch (Exception e) {
                // Any failure, such as a user object that is not an IntroTreeNode, is only
                // printed.
                e.printStackTrace();
            }
        }
    }

    public void handleIntroTreeExpansionEvent() {
    }

    public void handleIntroSelectionEvent(TreeSelectionEvent e) {
    }

    public void handleDoubleSelectionClick(TreePath path) {

    }

    // #####################################################################################
    // INTERFACE_VARTREELISTENER_IMPLEMENTATION
    // #####################################################################################
    public void handleVarDoubleClickEvent(TreePath selPath) {
        // yes we have to implement this but we just do not do anything here
    }

    public boolean canChangeDataNodeTypeOfVarNode(VarTreeNode varTreeNode) {
        // we don't want to change data types
        return false;
    }

    public boolean canRenameVarNode() {
        return false;
    }

    public void setDataNode(DefaultMutableTreeNode varNode, LinkedVarDataNode linkedDataNode) {
        // actually, we do nothing here
    }

    public void handleVarSelectionEvent(TreeSelectionEvent e) {
        // yes we have to implement this but we just do not do anything here
    }

    public boolean isLinkRemovable() {
        // we don't allow links of any kind
        return false;
    }


    public boolean isLinkRemovableFrom(PCTree source) {
        // Delegates to isLinkRemovable, so links can never be removed from any source tree.
        return isLinkRemovable();
    }

    public boolean isLinkAddable() {
        return false;
    }

    public LinkedList<DefaultMutableTreeNode> getLinkedNodes() {
        return null;
    }


    // #####################################################################################
    // INTERFACE_DNDLISTENER_IMPLEMENTATION
    // #####################################################################################
    public boolean canImportIntroNodeFromDrag(JTree.DropLocation dropLocation) {
        // Drag-and-drop is refused both ways: no drop is accepted and no transfer is created.
        return false;
    }

    public Transferable createIntroTransferForDrag() {
        return null;
    }

    public boolean canImportVarNodeFromDrag(TransferHandler.TransferSupport support) {
        return false;
    }

    public Transferable createVarTransferForDrag() {
        return null;
    }

    protected JPanel getBottomPanel() {
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.setBorder(BorderFactory.createEmptyBorder());

        // One row with as many columns as there are buttons, and 10-pixel gaps between them.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 10));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        okButton = new JButton(SwingUtils.OK_LABEL,ParameterChooser.OK_16_ICON);
        okButton.addActionListener(this);

        cancelButton = new JButton(SwingUtils.CANCEL_LABEL,ParameterChooser.CANCEL_16_ICON);
        cancelButton.addActionListener(this);

        refreshButton = new JButton(SwingUtils.REFRESH_LABEL,ParameterChooser.REFRESH_16_ICON);
        refreshButton.addActionListener(this);

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(refreshButton);

        // The inherited finder panel fills the centre, with the three buttons below it.
        bottomPanel.add(getFinderPanel());
        bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

        return bottomPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The source is compared against each button, so one listener serves OK, Cancel and
        // Refresh. Cancel only sets the result; a VI chosen by double-click stays in selectedVI
        // and in the decorator.
        if (e.getSource().equals(okButton)) {
            result = OK_RESULT;
            dialog.dispose();
        }
        else if (e.getSource().equals(cancelButton)) {
            result = CANCEL_RESULT;
            dialog.dispose();
        }
        else if (e.getSource().equals(refreshButton)) {
        	Element introXML;

        	try {
        		// true forces the introspection thread to run, whatever the introspector reports
        		// about freshness.
        		introXML = getIntrospection(dialog, true);
        		introTree.fillTree(introXML);
        	} catch (Exception ex) {
				// If introspection fails or is empty, the tree keeps its previous contents.
				ex.printStackTrace();
			}
        }
    }

	@Override
	public TreeLinker getActiveTreeLinker() {
		// Hands back the linker whose intro tree is this chooser's own tree.
		return linker;
	}

	@Override
	protected void initTreeLinkerList(Element elementList) {
		// Fills the displayed intro tree directly with the supplied element and repaints it.
		introTree.fillTree(elementList);
        introTree.getTreeRenderer().repaint();
	}

	@Override
	protected void okAction() {
        // Does the same as the OK button: records OK_RESULT and closes the dialog.
        result = OK_RESULT;
        dialog.dispose();
	}

	public int getResult() {
		return result;
	}
}
