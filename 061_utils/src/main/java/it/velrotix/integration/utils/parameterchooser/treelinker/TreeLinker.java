/*
 * Links nodes of an introspection tree (left) to variable nodes (right) and keeps both trees, a
 * shared TreeLinkerModel and an optional detail component in step. The constructor builds the
 * model first, then the intro tree, then the var tree, and the renderer last, because the renderer
 * reads both trees and initVarTree hands the model to the detail component. Both trees call back
 * into this listener for selection, double-click, drag and drop, and link actions. Each callback
 * asks the model which links and nodes are allowed, recomputes the enabled and selectable flags,
 * repaints, and notifies the DefaultParameterChooser. That chooser is null until
 * setParameterChooser is called, and the fire methods skip notification while it is null.
 */
package it.velrotix.integration.utils.parameterchooser.treelinker;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.NodesLink;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerBean;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerModel;
import it.velrotix.integration.utils.parameterchooser.trees.FindIntroTree;
import it.velrotix.integration.utils.parameterchooser.trees.PCTree;
import it.velrotix.integration.utils.parameterchooser.trees.VarTree;
import it.velrotix.integration.utils.parameterchooser.trees.gui.IntroTreeTransfer;
import it.velrotix.integration.utils.parameterchooser.trees.gui.VarNodeEditor;
import it.velrotix.integration.utils.parameterchooser.trees.gui.VarTreeTransfer;
import it.velrotix.integration.utils.parameterchooser.trees.listener.PCTreeListener;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.LinkedVarDataNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;

/**
 * This class is responsible of the panel creation. A panel
 * consists of two trees, one of those containing available variables and the
 * second showing the selected ones. The panel provides also a toolbar to let
 * the user add or remove a variable.
 */
public class TreeLinker<VTD extends ParameterChooserDecorator.TreeDetails> implements PCTreeListener {

    /**
     * Decides which links can be added or removed and which nodes are selectable; every tree
     * callback below consults it, so both trees must stay consistent with it.
     */
    private final TreeLinkerModel model;
    /**
     * Created last in the constructor because it reads both trees through the getters.
     */
    private TreeLinker<VTD>.DefaultTreeLinkerRenderer renderer;
    private final FindIntroTree introTree;
    private final VarTree<?> varTree;
    private final boolean isInput;
    /**
     * Stays null until setParameterChooser is called; the fire methods do nothing while it is
     * null, but createVarNode and getSafeNodeName call it directly, so they need it set first.
     */
    private DefaultParameterChooser parameterChooser;
    /**
     * Assigned as a side effect of initVarTree and may be null when the decorator supplies no
     * detail component; every later use checks for null.
     */
    private VTD varTreeDetail;

    //translatable label
    private static final String LINK_EXISTING_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.link.existingvar");
    private static final String RENAME_TO_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.rename.to");
    /**
     * Used as a format string in createVarNode, with the clashing variable name as its only
     * argument.
     */
    private static final String EXISTING_VAR_MESSAGE = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.variable.exists");
    private static final String CHOOSE_ACTION_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.choose.action");
    private static final String APPLY_TO_ALL_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.label.apply.to.all.checkbox");

    /**
     * Creates the panel
     */
    public TreeLinker(Element introspectionXML, ParameterChooserDecorator decorator, boolean input,
                      NodeLibrary nodeLibrary, Hashtable<Node, LinkedList<Port>> ports) {
        // Order matters: initVarTree calls getTreeLinkerModel, so the model must exist first. The
        // renderer comes last because its constructor pulls both trees. These init methods are
        // overridable, and Java runs them before any subclass field initializers.
        isInput = input;
        model = initTreeLinkerModel(decorator, nodeLibrary, ports);
        introTree = initIntroTree(decorator, isInput);
        varTree = initVarTree(introspectionXML, decorator, isInput);
        renderer = initTreeLinkerRenderer();
    }

    public VTD getVarTreeDetail() {
        return varTreeDetail;
    }

    protected TreeLinkerModel initTreeLinkerModel(ParameterChooserDecorator decorator, NodeLibrary nodeLibrary,
                                                  Hashtable<Node, LinkedList<Port>> ports) {
        // Builds the model through the decorator and passes this linker to it, so the model can
        // refer back to this instance.
        return decorator.createTreeLinkerModel(this, nodeLibrary, ports);
    }

    protected VarTree<VTD> initVarTree(Element introspectionXML, ParameterChooserDecorator decorator,
                                       boolean isInput) {
        // Unchecked cast of whatever the decorator returns; a null detail is passed on to VarTree
        // unchanged and is skipped below.
        varTreeDetail = (VTD) decorator.getVarTreeDetailComponent(isInput, introspectionXML);
        VarTree<VTD> varTree = new VarTree<VTD>(isInput, varTreeDetail);
        // The cell editor receives this linker, and the tree is made editable so var node names
        // can be edited in place; canRenameVarNode allows this.
        varTree.setCellEditor(new VarNodeEditor(this));
        varTree.setEditable(true);
        // Registers this linker for the var tree's selection, double-click and drag callbacks.
        varTree.addListener(this);
        if (varTreeDetail != null) {
            varTreeDetail.setModel(getTreeLinkerModel());
        }
        return varTree;
    }

    protected FindIntroTree initIntroTree(ParameterChooserDecorator decorator, boolean isInput) {
        FindIntroTree introTree = new FindIntroTree(decorator, isInput);
        // Discontiguous selection lets several unrelated intro nodes be selected at once, which
        // addSelectedLinks and the drag checks work on as a group.
        introTree.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        introTree.addListener(this);
        return introTree;
    }

    /**
     * fill the IntroTree and the varTree
     *
     * @param treeLinkerBean
     */

    public void fillTrees(TreeLinkerBean treeLinkerBean) {
        // The intro tree is filled before the var tree; the bean supplies the introspection
        // element and the label for the var tree's root.
        fillIntroTree(treeLinkerBean.getElement());
        fillVarTree(treeLinkerBean.getVarTreeLabel());
    }

    @Override
    public void handleIntroDoubleClickEvent(TreePath selPath) {
        // The var selection is cleared first, so handleDoubleSelectionClick starts from the
        // clicked intro path alone.
        varTree.clearSelection();
        introTree.setSelectionPath(selPath);
        handleDoubleSelectionClick(selPath);
    }

    /**
     * Invoked when a var node name has to be changed
     *
     * @param varNode  node whose name has to be changed
     * @param newName  new name to be set
     */

    public String editVarNodeName(DefaultMutableTreeNode varNode, String newName) {
        // Without a parameter chooser no rename happens and null is returned. Otherwise the
        // chooser's returned name, which may differ from newName, is passed back, and the node is
        // refreshed in both trees.
        if (parameterChooser != null) {
            String name = parameterChooser.editVarNodeName(varNode, newName);
            handleVarNodeChanged(varNode);
            return name;
        }
        return null;
    }

    public TreeLinkerModel getTreeLinkerModel() {
        return model;
    }

    /**
     * Returns all var nodes of the var tree
     */
    public Set<VarTreeNode> getAllVarNodes() {
        // Delegates to the var tree, not to the model.
        return getVarTree().getAllVarNodes();
    }

    /**
     * Creates the var node for the given intro node, asking the user how to resolve a clash
     * with an existing workflow variable of the same name.
     */
    public DefaultMutableTreeNode createVarNode(
            final DefaultMutableTreeNode introNode,
            final boolean[] applyToAll,
            final int[] storedAction) {
        // Returns null when the user cancels or closes the dialog, when a workflow node cannot be
        // linked, or when an output variable is already linked. applyToAll and storedAction are
        // one-element in/out arrays shared across repeated calls: once the user ticks the
        // checkbox, later calls skip the dialog and reuse storedAction[0]. Example: name "x"
        // clashes, is connectible, and the user picks option 1, so the node is created under
        // nextName.
        IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();

        //anyway we pick always the same description
        //this avoid duplicating code just to move the description creation in the middle of the
        //following if
        String description = XMLUtils.safeToTreeString(introTreeNode.getXMLElement());


        //safe name
        //we have to verify if already exists a variable with this name in the workflow
        final LinkedList<LinkedVarDataNode> nodeList = getTreeLinkerModel().createLinkedDataNode(
                introTreeNode.getDataTypes());
        LinkedVarDataNode linkedDataNode = selectDefaultLinkedVarDataNode(nodeList, introTreeNode);

        String name = getSafeNodeName(introNode);

        //check if there's already name collision in workflow
        final boolean workflowNodeWithSameNameExists = !parameterChooser.getWorkflowBuilder().isNameAvailable(name);

        if (workflowNodeWithSameNameExists) {
            //check if connection is possible

            final boolean workflowNodeIsConnectible = parameterChooser.getWorkflowBuilder()
                    .isNodeConnectible(name, introTreeNode.getDataTypes(), isInput());

            //get next name
            String nextName = parameterChooser.getNextSafeName((Class) linkedDataNode.getDataNodeClass(), name);

            if (workflowNodeIsConnectible) {

                //if connection is possible, ask if variable must be renamed with new name, choose to connect to old one or cancel

                final String[] options = new String[]{LINK_EXISTING_LABEL, RENAME_TO_LABEL + " " +
                        nextName, SwingUtils.CANCEL_LABEL};

                JCheckBox checkbox = new JCheckBox(APPLY_TO_ALL_LABEL);
                Object[] params = {String.format(EXISTING_VAR_MESSAGE, name), checkbox};

                // The dialog appears only while "apply to all" has not been ticked.
                // showOptionDialog returns the chosen index, or JOptionPane.CLOSED_OPTION (-1)
                // when the dialog is closed, which falls to the default case.
                if (!applyToAll[0]) {
                    int result = JOptionPane.showOptionDialog(null, params, CHOOSE_ACTION_LABEL,
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null, options, options[1]);

                    //collect the action
                    storedAction[0] = result;
                    applyToAll[0] = checkbox.isSelected();
                }

                // storedAction[0] holds either the answer just given or the one remembered from an
                // earlier call.
                switch (storedAction[0]) {
                    case 0: {
                        //connect to the existing variable, looking for it in the varTree first

                        for (VarTreeNode varTreeNode : getTreeLinkerModel().getAllVarTreeNodes()) {
                            if (varTreeNode.getName().equals(name)) {
                                DefaultMutableTreeNode defaultMutableTreeNode = getTreeLinkerModel().
                                        getDefaultMutableTreeNodeFor(varTreeNode);
                                // For outputs, a variable that is already linked yields null, so
                                // one variable is never fed by two output parameters.
                                if (!isInput() && varTreeNode.isLinked()) {
                                    //don't allow connection from multiple output nodes parameters to one
                                    return
                                            null;
                                }
                                return defaultMutableTreeNode;
                            }
                        }
                        // The variable is not in the var tree yet, so the workflow builder is
                        // asked to connect the workflow node; a null result means it could not be
                        // connected.
                        DataNode dataNode = parameterChooser.getWorkflowBuilder().connectNode(name, isInput());
                        if (dataNode != null) {
                            linkedDataNode = new LinkedVarDataNode(dataNode.getDataType());
                            linkedDataNode.setDataNodeClass(dataNode.getClass());
                            linkedDataNode.setIcon(dataNode.getSmallIcon());
                            // nodeList is emptied and reused, so the new var node offers exactly
                            // one data node matching the workflow node's type, class and icon.
                            nodeList.clear();
                            nodeList.add(linkedDataNode);
                            VarTreeNode varTreeNode = new VarTreeNode(nodeList, name);
                            //store originalDataNode
                            varTreeNode.setOriginalDataNode(dataNode);
                            //Decide some behaviours based on variable attr
                            varTreeNode.setWorkflowVar(true);
                            varTreeNode.setDescription(description);
                            DefaultMutableTreeNode varNode = new DefaultMutableTreeNode(varTreeNode);
                            //also store it in associated varList
                            parameterChooser.addExistingNodeToVarTrees(varNode, isInput());
                            return varNode;
                        } else {
                            //the workflow node could not be connected
                            JOptionPane.showMessageDialog(null, "Error linking, skipping node", "Error",
                                    JOptionPane.ERROR_MESSAGE);
                            return null;
                        }

                    }
                    case 1: {
                        //try to rename
                        name = nextName;
                        break;
                    }
                    default: {
                        //cancelled or dialog closed
                        return null;
                    }
                }
            } else {
                //won't be connectible, just rename var and create node
                name = nextName;
            }
        }
        //not a workflow node
        VarTreeNode varTreeNode = new VarTreeNode(nodeList, name);
        // The chosen default candidate becomes the node's data node, while nodeList keeps all the
        // candidates.
        varTreeNode.setDataNode(linkedDataNode);

        DefaultMutableTreeNode varNode = new DefaultMutableTreeNode(varTreeNode);
        // The new node is added to this var tree before its description is set.
        varTree.addNode(varNode);
        varTreeNode.setDescription(description);
        return varNode;
    }

    /**
     * Selects a default data node to link for the stylesheet parameter
     *
     * @param nodeList      list of possible data nodes
     * @param introTreeNode node to leave a chance to call grabbing the default type from xml
     */
    protected LinkedVarDataNode selectDefaultLinkedVarDataNode(final LinkedList<LinkedVarDataNode> nodeList, IntroTreeNode introTreeNode) {
        // Override hook; the default takes the first candidate, so an empty list makes
        // LinkedList.get(0) throw IndexOutOfBoundsException.
        return nodeList.get(0);
    }

    /**
     * Returns a variable name for the intro node that is safe to use in the workflow
     */
    private String getSafeNodeName(DefaultMutableTreeNode introNode) {
        // The decorator proposes a name from the intro node, and the workflow builder turns it
        // into a safe one.
        String newName = parameterChooser.getDecorator().getVariableNameFromIntroNode(introNode);
        String name = newName;
        if (parameterChooser != null) {
            name = parameterChooser.getWorkflowBuilder().getSafeName(newName);
        }
        return name;
    }

    @Override
    public boolean canRenameVarNode() {
        return true;
    }

    //drag and drop capability

    @Override
    public boolean canImportVarNodeFromDrag(TransferHandler.TransferSupport support) {
        // Two cases. A drop onto a var node links the intro selection to that node, and a drop
        // elsewhere copies the intro selection as new variables. A drop location with a null path
        // falls through to the copy case.
        if (support.getDropLocation() instanceof JTree.DropLocation) {
            JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
            if (dropLocation.getPath() != null) {
                DefaultMutableTreeNode varNode = (DefaultMutableTreeNode) dropLocation.
                        getPath().getLastPathComponent();
                if (varNode.getUserObject() instanceof VarTreeNode) {

                    try {
                        // Bit test on the source's actions: for example, if the source allows only
                        // COPY or MOVE, the AND with ACTION_LINK is 0 and the drop action is left
                        // unchanged. Exceptions from setDropAction are logged so the import check
                        // still runs.
                        int action = support.getSourceDropActions();
                        boolean linkSupported = ((DnDConstants.ACTION_LINK & action) ==
                                DnDConstants.ACTION_LINK);
                        if (linkSupported) {
                            support.setDropAction(DnDConstants.ACTION_LINK);
                        }
                    } catch (Exception e) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage(), e);
                    }
                    VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
                    ArrayList<DefaultMutableTreeNode> nodeSelection =
                            new ArrayList<DefaultMutableTreeNode>(
                                    introTree.getSelectionNodes());
                    ArrayList<DefaultMutableTreeNode> varNodeSelection =
                            new ArrayList<DefaultMutableTreeNode>();
                    varNodeSelection.add(varNode);
                    // The target var node must be enabled and selectable, and the model must
                    // accept linking the whole intro selection to this single var node.
                    return varTreeNode.isEnabled() && varTreeNode.isSelectable() &&
                            getTreeLinkerModel().isSelectedLinkAddable(nodeSelection, varNodeSelection);
                }
                // Dropping onto a node that carries no VarTreeNode, such as a group node, is
                // refused.
                return false;
            }

        }

        ArrayList<DefaultMutableTreeNode> nodeSelection =
                new ArrayList<DefaultMutableTreeNode>(
                        introTree.getSelectionNodes());
        ArrayList<DefaultMutableTreeNode> varNodeSelection =
                new ArrayList<DefaultMutableTreeNode>();

        try {
            int action = support.getSourceDropActions();
            boolean copySupported = ((DnDConstants.ACTION_COPY & action) ==
                    DnDConstants.ACTION_COPY);
            if (copySupported) {
                support.setDropAction(DnDConstants.ACTION_COPY);
            }
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error during dran'n'drop", e);
        }
        // An empty var selection asks the model whether the intro selection may be added with no
        // existing var node as target.
        return getTreeLinkerModel().isSelectedLinkAddable(nodeSelection, varNodeSelection);
    }

    @Override
    public boolean canImportIntroNodeFromDrag(JTree.DropLocation dropLocation) {
        // The reverse drag: the current var selection dropped onto one intro node. A null location
        // or path refuses the drop.
        if (dropLocation != null && dropLocation.getPath() != null) {
            DefaultMutableTreeNode introNode = (DefaultMutableTreeNode) dropLocation.getPath().
                    getLastPathComponent();
            IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
            ArrayList<DefaultMutableTreeNode> nodeSelection =
                    new ArrayList<DefaultMutableTreeNode>();
            ArrayList<DefaultMutableTreeNode> varNodeSelection =
                    new ArrayList<DefaultMutableTreeNode>(varTree.getSelectionNodes());

            nodeSelection.add(introNode);
            // Intro nodes without data types cannot hold a variable, so they are never drop
            // targets.
            return !introTreeNode.getDataTypes().isEmpty() && introTreeNode.isEnabled() && getTreeLinkerModel().
                    isSelectedLinkAddable(nodeSelection, varNodeSelection);
        }
        return false;
    }

    public boolean isVarNodeTransferable(VarTreeNode varTreeNode) {
        // Used by createVarTransferForDrag: disabled var nodes cannot be dragged.
        return varTreeNode.isEnabled();
    }

    public boolean isIntroNodeTransferable(IntroTreeNode introTreeNode) {
        // Used by createIntroTransferForDrag: an intro node can be dragged only if it has at least
        // one data type.
        return !introTreeNode.getDataTypes().isEmpty();
    }

    @Override
    public boolean canChangeDataNodeTypeOfVarNode(VarTreeNode varTreeNode) {
        // The data node type can change only for linked variables that did not come from the
        // workflow.
        return varTreeNode.isLinked() && !varTreeNode.isWorkflowVar();
    }

    public boolean isInput() {
        return isInput;
    }

    public TreeLinker<VTD>.DefaultTreeLinkerRenderer getTreeLinkerRenderer() {
        return renderer;
    }

    public VarTree<?> getVarTree() {
        return varTree;
    }

    public FindIntroTree getIntroTree() {
        return introTree;
    }

    /**
     * Only direct children of the root are examined, and they are matched by equals against the
     * given nodes. Afterwards the selection is cleared and the selectable flags of the whole tree
     * are recomputed, because enabling changes what can be selected.
     */
    public void enableVarTreeNodes(Collection<DefaultMutableTreeNode> linkedList, boolean enabled) {
        DefaultMutableTreeNode root = getVarTree().getRoot();
        for (int i = 0; i < getVarTree().getTreeModel().getChildCount(root); i++) {
            DefaultMutableTreeNode varNode = (DefaultMutableTreeNode) getVarTree().getTreeModel().
                    getChild(root, i);
            if (varNode.getUserObject() instanceof VarTreeNode) {
                VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
                for (DefaultMutableTreeNode otherVarNode : linkedList) {
                    if (otherVarNode.getUserObject() instanceof VarTreeNode) {
                        VarTreeNode otherVarTreeNode = (VarTreeNode) otherVarNode.getUserObject();
                        if (otherVarTreeNode.equals(varTreeNode)) {
                            varTreeNode.setEnabled(enabled);
                        }
                    }
                }
            }

        }
        varTree.clearSelection();
        updateVarTreeEnableModel(varTree.getRoot());
    }

    /**
     * Depth-first over the whole subtree. Nodes without a VarTreeNode, such as the root, get no
     * flag, but their children are still visited.
     */
    private void updateVarTreeEnableModel(DefaultMutableTreeNode treeNode) {
        if (treeNode.getUserObject() instanceof VarTreeNode) {
            VarTreeNode varTreeNode = (VarTreeNode) treeNode.getUserObject();
            varTreeNode.setSelectable(getTreeLinkerModel().isVarNodeSelectable(varTreeNode));
        }


        for (int i = 0; i < getVarTree().getTreeModel().getChildCount(treeNode); i++) {
            updateVarTreeEnableModel((DefaultMutableTreeNode) getVarTree().getTreeModel().
                    getChild(treeNode, i));
        }
    }


    @Override
    public void handleIntroSelectionEvent(TreeSelectionEvent e) {
        // The selection before this change is rebuilt as the current selection minus the paths
        // this event added. The model judges each new path against that prior selection, and any
        // addition it refuses is deselected. Example: A is selected and the user adds B; the old
        // selection is [A], and if B is not selectable next to A, it is removed and the final
        // selection stays [A].
        ArrayList<IntroTreeNode> oldSelection = new ArrayList<IntroTreeNode>();
        IntroTreeNode introTreeNode;
        if (isIntroTreeNodeSelected()) {
            for (DefaultMutableTreeNode introNode : getIntroTree().getSelectionNodes()) {
                introTreeNode = (IntroTreeNode) introNode.getUserObject();
                oldSelection.add(introTreeNode);
            }
        }

        TreePath[] eventPaths = e.getPaths();
        for (TreePath eventPath : eventPaths) {
            DefaultMutableTreeNode introNode = (DefaultMutableTreeNode) eventPath.getLastPathComponent
                    ();
            introTreeNode = (IntroTreeNode) introNode.getUserObject();
            if (e.isAddedPath(eventPath) && oldSelection.contains(introTreeNode)) {
                oldSelection.remove(introTreeNode);
            }
        }

        // The model gets the prior selection first so that isIntroNodeSelectable below checks the
        // new paths against it.
        getTreeLinkerModel().setCurrentIntroNodeClass(oldSelection);
        for (TreePath eventPath : eventPaths) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) eventPath.getLastPathComponent();
            introTreeNode = (IntroTreeNode) node.getUserObject();
            if (e.isAddedPath(eventPath) && !getTreeLinkerModel().isIntroNodeSelectable(introTreeNode)) {
                getIntroTree().removeSelectionPath(eventPath);
            }
        }

        ArrayList<IntroTreeNode> newSelection = new ArrayList<IntroTreeNode>();
        if (isIntroTreeNodeSelected()) {
            for (DefaultMutableTreeNode introNode : getIntroTree().getSelectionNodes()) {
                introTreeNode = (IntroTreeNode) introNode.getUserObject();
                newSelection.add(introTreeNode);
            }
        }
        // Only after the refused paths are dropped does the model get the final selection, which
        // then drives the enabled flags of both trees.
        getTreeLinkerModel().setCurrentIntroNodeClass(newSelection);
        updatedTreeNodeEnabledModel();

        fireTreeLinkerChanged();
    }

    @Override
    public void handleVarSelectionEvent(TreeSelectionEvent e) {
        ArrayList<VarTreeNode> oldSelection = new ArrayList<VarTreeNode>();
        if (isVarTreeNodeSelected()) {
            for (DefaultMutableTreeNode varNode : getVarTree().getSelectionNodes()) {
                if (varNode.getUserObject() instanceof VarTreeNode) {
                    VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
                    oldSelection.add(varTreeNode);
                }
            }
        }

        TreePath[] eventPaths = e.getPaths();
        for (TreePath eventPath : eventPaths) {
            DefaultMutableTreeNode varNode = (DefaultMutableTreeNode) eventPath.getLastPathComponent
                    ();
            if (varNode.getUserObject() instanceof VarTreeNode) {
                VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
                if (e.isAddedPath(eventPath) && oldSelection.contains(varTreeNode)) {
                    oldSelection.remove(varTreeNode);
                }
            }
        }

        getTreeLinkerModel().setCurrentVarNodeClass(oldSelection);

        for (TreePath eventPath : eventPaths) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) eventPath.getLastPathComponent();
            if (node.getUserObject() instanceof VarTreeNode) {
                VarTreeNode varTreeNode = (VarTreeNode) node.getUserObject();
                if (e.isAddedPath(eventPath) && !getTreeLinkerModel().isVarNodeSelectable(varTreeNode)) {
                    getVarTree().removeSelectionPath(eventPath);
                }
            } else {
                getVarTree().removeSelectionPath(eventPath);
            }
        }

        ArrayList<VarTreeNode> newSelection = new ArrayList<VarTreeNode>();
        // getSelectionPaths returns null when nothing is selected, so the loop is skipped and the
        // model gets an empty selection.
        if (getVarTree().getSelectionPaths() != null) {
            for (TreePath selection : getVarTree().getSelectionPaths()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) selection.
                        getLastPathComponent();
                if (node.getUserObject() instanceof VarTreeNode) {
                    VarTreeNode varTreeNode = (VarTreeNode) node.getUserObject();
                    newSelection.add(varTreeNode);
                }
            }
        }

        getTreeLinkerModel().setCurrentVarNodeClass(newSelection);
        updatedTreeNodeEnabledModel();

        fireTreeLinkerChanged();
    }


    /**
     * Recomputes the flags of both trees from the model's current selection state, then repaints
     * once.
     */
    private void updatedTreeNodeEnabledModel() {
        updateIntroTreeEnableModel(introTree.getRoot());
        updateVarTreeEnableModel(varTree.getRoot());
        renderer.repaint();
    }

    /**
     * Post-order walk: a node is enabled if the model allows selecting it or any child ended up
     * enabled. For example, a non-selectable folder with one selectable leaf stays enabled, so the
     * path to that leaf stays reachable.
     */
    protected void updateIntroTreeEnableModel(DefaultMutableTreeNode introNode) {
        IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
        boolean isEnabled = getTreeLinkerModel().isIntroNodeSelectable(introTreeNode);


        for (int i = 0; i < introTree.getIntroTreeModel().getChildCount(introNode); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) introTree.getIntroTreeModel().
                    getChild(introNode, i);
            updateIntroTreeEnableModel(child);
            IntroTreeNode childIntroNode = (IntroTreeNode) child.getUserObject();
            isEnabled |= childIntroNode.isEnabled();
        }
        introTreeNode.setEnabled(isEnabled);

    }

    @Override
    public void handleVarDoubleClickEvent(TreePath selPath) {
        DefaultMutableTreeNode varNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();
        // Only leaf var nodes react. Both selections are cleared, then the linked intro nodes and
        // the var node itself are selected, which shows the node's links.
        if (varNode.getUserObject() instanceof VarTreeNode && varNode.isLeaf()) {
            VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
            getVarTree().removeSelectionPaths(getVarTree().getSelectionPaths());
            getIntroTree().removeSelectionPaths(getIntroTree().getSelectionPaths());
            if (varTreeNode.isLinked()) {
                for (DefaultMutableTreeNode introNode : varTreeNode.getLinkedIntroNodeList()) {
                    getIntroTree().setTreeSelection(introNode, true);
                }
            }
            getVarTree().setTreeSelection(varNode, true);
        }

    }

    @Override
    public void handleDoubleSelectionClick(TreePath selPath) {
        // Intro-side counterpart for leaves. Linked var nodes are added to the selection one by
        // one, so several linked variables stay selected together.
        DefaultMutableTreeNode introNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();
        if (introNode.isLeaf()) {
            IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
            getVarTree().removeSelectionPaths(getVarTree().getSelectionPaths());
            getIntroTree().removeSelectionPaths(getIntroTree().getSelectionPaths());
            if (introTreeNode.isLinked()) {
                for (DefaultMutableTreeNode varNode : introTreeNode.getLinkedVarTreeNodeList()) {
                    getVarTree().addTreeSelection(varNode);
                }

            }
            getIntroTree().setTreeSelection(introNode, true);

        }
    }

    public void removeAllLinks() {
        // The model returns the var nodes that lost their link, and they are passed to the
        // parameter chooser after both selections are cleared.
        Collection<DefaultMutableTreeNode> removedVarNodeList = getTreeLinkerModel().removeAllLinks();
        getVarTree().clearSelection();
        getIntroTree().clearSelection();
        fireLinkRemoved(removedVarNodeList);
        fireTreeLinkerChanged();
        getTreeLinkerRenderer().repaint();
    }

    public void fillVarTree(String treeLabel) {
        Set<VarTreeNode> dataNodes = getTreeLinkerModel().getVarNodesFromPorts();
        // Orders the variables by name. Because the TreeSet compares only names, two nodes with
        // equal names count as duplicates and only the first one added is kept.
        TreeSet<VarTreeNode> sortedDataNodes = new TreeSet<VarTreeNode>(new Comparator<VarTreeNode>() {
            @Override
            public int compare(VarTreeNode o1, VarTreeNode o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        sortedDataNodes.addAll(dataNodes);
        getVarTree().fillTree(treeLabel, sortedDataNodes);
        getVarTree().setVisible(true);
        getTreeLinkerRenderer().repaint();

        if (getVarTreeDetail() != null) {
            // The detail component listens to the var tree model so it sees later node changes.
            getVarTree().getTree().getModel().addTreeModelListener(getVarTreeDetail());
        }

    }

    public void fillIntroTree(Element introElement) {
        getIntroTree().fillTree(introElement);
        getIntroTree().setVisible(true);
        getTreeLinkerRenderer().repaint();
    }

    public void removeVarNodes() {
        getVarTree().removeNodes();
    }

    public boolean isIntroTreeNodeSelected() {
        // JTree returns null rather than an empty array when nothing is selected, so a non-null
        // result means at least one selection.
        return getIntroTree().getSelectionPaths() != null;
    }

    public boolean isVarTreeNodeSelected() {
        return getVarTree().getSelectionPaths() != null;
    }

    public void removeAllVarNodes(Collection<DefaultMutableTreeNode> varNodes) {
        getVarTree().removeSelectedNodes(varNodes);
    }

    public void removeVarNode(DefaultMutableTreeNode varNode) {
        getVarTree().removeVarNode(varNode);
    }

    public void addExistingLinks() {
        // The model rebuilds the stored links from the two roots. Each linked pair is selected and
        // refreshed, link listeners are told only when at least one link was found, and the detail
        // loads its state from the ports last.
        LinkedList<NodesLink> links = getTreeLinkerModel().
                addExistingLinks(getIntroTree().getRoot(), getVarTree().getRoot());

        for (NodesLink link : links) {
            getIntroTree().setTreeSelection(link.getIntroNode(), false);
            getVarTree().setTreeSelection(link.getVarNode(), false);
            handleVarNodeChanged(link.getVarNode());
        }

        if (!links.isEmpty()) {
            fireLinkChanged();
        }
        fireTreeLinkerChanged();
        getTreeLinkerRenderer().repaint();

        //load the detail from the ports
        if (getVarTreeDetail() != null) {
            getVarTreeDetail().loadFromPorts(isInput());
        }
    }

    @Override
    public void addSelectedLinks() {
        // Links the current selections, selects and refreshes each new pair, then lets the model
        // drop detached var nodes. Link listeners are notified even when no link was made.
        LinkedList<NodesLink> links = getTreeLinkerModel().
                addSelectedLinks(getIntroTree().getSelectionNodes(), getVarTree().getSelectionNodes());
        for (NodesLink link : links) {
            getIntroTree().setTreeSelection(link.getIntroNode(), true);
            getVarTree().setTreeSelection(link.getVarNode(), true);
            handleVarNodeChanged(link.getVarNode());
        }
        getTreeLinkerModel().cleanDetachedVarNodes();

        fireLinkChanged();
        fireTreeLinkerChanged();
        getTreeLinkerRenderer().repaint();

    }


    @Override
    public void removeSelectedLinksFrom(PCTree<?> source) {
        // The source narrows the action: from the intro tree only intro links are considered, from
        // the var tree only var links, and any other source uses both selections.
        List<DefaultMutableTreeNode> varNodes = getVarTree().getSelectionNodes();
        List<DefaultMutableTreeNode> introNodes = getIntroTree().getSelectionNodes();

        if (source == getIntroTree()) {
            varNodes = new ArrayList<DefaultMutableTreeNode>();
        } else if (source == getVarTree()) {
            introNodes = new ArrayList<DefaultMutableTreeNode>();
        }

        Collection<DefaultMutableTreeNode> removedVarNodeList =
                getTreeLinkerModel().removeSelectedLinks(introNodes, varNodes);

        // The var nodes still selected after removal are refreshed so their link state redraws.
        for (DefaultMutableTreeNode varNode : getVarTree().getSelectionNodes()) {
            handleVarNodeChanged(varNode);
        }

        fireLinkRemoved(removedVarNodeList);
        fireTreeLinkerChanged();
        getTreeLinkerRenderer().repaint();
    }

    /**
     * Tells the parameter chooser that the linker state changed; does nothing until a chooser is
     * set.
     */
    protected void fireTreeLinkerChanged() {
        if (parameterChooser != null) {
            parameterChooser.handleTreeLinkerChanged();
        }
    }

    protected void fireLinkChanged() {
        if (parameterChooser != null) {
            // Passes the model's full list of linked var nodes, not only the links just added.
            parameterChooser.varNodeLinkAdded(this, getTreeLinkerModel().getLinkedVarNodes());
        }
    }

    protected void fireLinkRemoved(Collection<DefaultMutableTreeNode> removedVarNodeList) {
        if (parameterChooser != null) {
            parameterChooser.varNodeLinkRemoved(this, removedVarNodeList);
        }
    }

    @Override
    public void setDataNode(DefaultMutableTreeNode varNode, LinkedVarDataNode linkedDataNode) {
        // Replaces the data node chosen for a var node and refreshes it together with its linked
        // intro nodes.
        VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
        varTreeNode.setDataNode(linkedDataNode);
        handleVarNodeChanged(varNode);
        getTreeLinkerRenderer().repaint();
    }

    @Override
    public boolean isLinkAddable() {
        return getTreeLinkerModel().
                isSelectedLinkAddable(getIntroTree().getSelectionNodes(), getVarTree().getSelectionNodes());
    }

    @Override
    public boolean isLinkRemovable() {
        return getTreeLinkerModel().
                isLinkRemovable(getIntroTree().getSelectionNodes(), getVarTree().getSelectionNodes());
    }

    @Override
    public boolean isLinkRemovableFrom(PCTree<?> source) {
        // Applies the same narrowing as removeSelectedLinksFrom, so this answer matches what that
        // action would remove.
        List<DefaultMutableTreeNode> varNodes = getVarTree().getSelectionNodes();
        List<DefaultMutableTreeNode> introNodes = getIntroTree().getSelectionNodes();

        if (source == getIntroTree()) {
            varNodes = new ArrayList<DefaultMutableTreeNode>();
        } else if (source == getVarTree()) {
            introNodes = new ArrayList<DefaultMutableTreeNode>();
        }

        return getTreeLinkerModel().
                isLinkRemovable(introNodes, varNodes);
    }

    @Override
    public void handleIntroTreeExpansionEvent() {
        getTreeLinkerRenderer().repaint();
        fireTreeLinkerChanged();
    }

    /**
     * This method should be called whenever you change the selection state of varNode to check for underlying changes
     */
    public void handleVarNodeChanged(DefaultMutableTreeNode varNode) {
        // Refreshes the var node and then each linked intro node. A failing intro refresh is
        // logged at INFO level and skipped, so the remaining nodes are still updated.
        getVarTree().nodeChanged(varNode);
        if (varNode.getUserObject() instanceof VarTreeNode) {
            VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
            for (DefaultMutableTreeNode introNode : varTreeNode.getLinkedIntroNodeList()) {
                try {
                    getIntroTree().getIntroTreeModel().nodeChanged(introNode);
                } catch (Exception e) {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, "Problem updating tree model", e);
                }
            }
        }
    }

    @Override
    public VarTreeTransfer createVarTransferForDrag() {
        // The intro selection is cleared so only var nodes take part in the drag. Only the lead
        // selection path is dragged, and a null return means the drag does not start.
        getIntroTree().clearSelection();
        if (getVarTree().getSelectionPath() == null) {
            return null;
        }
        DefaultMutableTreeNode varNode = (DefaultMutableTreeNode) getVarTree().getSelectionPath().
                getLastPathComponent();
        VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();

        if (!isVarNodeTransferable(varTreeNode)) {
            return null;
        }
        return new VarTreeTransfer(varTreeNode);

    }

    @Override
    public Transferable createIntroTransferForDrag() {
        // Intro-side counterpart: the var selection is cleared, and only the lead intro path is
        // dragged if it is transferable.
        getVarTree().clearSelection();
        if (getIntroTree().getSelectionPath() == null) {
            return null;
        }
        DefaultMutableTreeNode introNode = (DefaultMutableTreeNode) getIntroTree().getSelectionPath().
                getLastPathComponent();
        IntroTreeNode introTreeNode =
                (IntroTreeNode) introNode.getUserObject();

        if (!isIntroNodeTransferable(introTreeNode)) {
            return null;
        }
        return new IntroTreeTransfer(introTreeNode);

    }


    public void clearTrees() {
        // Only hides both trees; nodes and links stay in place until the trees are filled again.
        getIntroTree().setVisible(false);
        getVarTree().setVisible(false);
    }


    /**
     * Inner class, so it shows the trees of the enclosing linker: the intro tree on the left and
     * the var tree on the right of a split pane.
     */
    public class DefaultTreeLinkerRenderer extends JPanel {

        public DefaultTreeLinkerRenderer() {
            super(new GridBagLayout());
            JSplitPane inputPanelSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            inputPanelSplit.setLeftComponent(createTreeComponent(getIntroTree()));
            inputPanelSplit.setRightComponent(createTreeComponent(getVarTree()));
            // A resize weight of 0.7 gives 70% of any extra width to the intro side.
            inputPanelSplit.setResizeWeight(.7d);

            setBorder(BorderFactory.createEmptyBorder());


            add(inputPanelSplit, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));

        }

        /**
         * Wraps one tree with its toolbar above it.
         */
        public Component createTreeComponent(PCTree<?> pcTree) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(pcTree.getTreeToolbar(), BorderLayout.NORTH);
            panel.add(pcTree.getTreeRenderer(), BorderLayout.CENTER);
            return panel;
        }
    }

    @Override
    public LinkedList<DefaultMutableTreeNode> getLinkedNodes() {
        // Returns the intro nodes the model holds as linked.
        return getTreeLinkerModel().getLinkedIntroNodes();
    }


    public LinkedHashMap<VarTreeNode, LinkedList<Port>> updatePorts() {
        // The model computes the ports for each var node, and the detail component gets the same
        // map to update itself.
        LinkedHashMap<VarTreeNode, LinkedList<Port>> portsMap = getTreeLinkerModel().updatePorts();

        if (getVarTreeDetail() != null) {
            getVarTreeDetail().updatePorts(isInput(), portsMap);
        }
        return portsMap;
    }

    /**
     * This method is here to enable override.
     * It enables custom render use
     */
    protected DefaultTreeLinkerRenderer initTreeLinkerRenderer() {
        // Called last from the constructor, so an override can rely on both trees and the model
        // being built.
        return new DefaultTreeLinkerRenderer();
    }

    /**
     * Sets the parameter chooser notified of the tree linker changes
     */
    public void setParameterChooser(DefaultParameterChooser parameterChooser) {
        // Until this is called, the fire methods skip notification, and createVarNode and
        // getSafeNodeName cannot run.
        this.parameterChooser = parameterChooser;
    }

}
