/*
 * Keeps the links between nodes of an intro tree (IntroTreeNode user objects) and nodes of a var
 * tree (VarTreeNode user objects), and converts them to and from a map of VarTreeNode to lists of
 * workflow Port. The links themselves live in a NodesLinkList. Stored ports become VarTreeNodes in
 * initPorts, and addExistingLinks matches them back onto tree nodes. After the user edits the
 * links, updatePorts rebuilds the map from the current links. Two lists of data types, one for the
 * current intro selection and one for the var selection, decide which nodes in the other tree can
 * be selected. The input/output direction and the var tree both come from the TreeLinker, so
 * methods that reach it need it set, either by the four-argument constructor or by setTreeLinker.
 */
package it.velrotix.integration.utils.parameterchooser.treelinker.model;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.LinkedVarDataNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.NodeManager;
import it.velrotix.workflow.library.datanodes.interfaces.BufferInterface;
import it.velrotix.workflow.library.datanodes.interfaces.InputFileInterface;
import it.velrotix.workflow.library.datanodes.interfaces.OutputFileInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterInputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterOutputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ScalarInputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ScalarOutputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.TransferVarInterface;
import it.velrotix.workflow.library.datanodes.interfaces.VectorInputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.VectorOutputInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

public class TreeLinkerModel {

    /**
     * Holds the actual intro-to-var links. It is created in the one-argument constructor with the
     * decorator's multiple-input flag, so its linking rules follow that flag.
     */
    protected NodesLinkList nodeLinkList;

    /**
     * Keyed by VarTreeNode, with insertion order kept by LinkedHashMap. initPorts fills it from
     * workflow nodes and updatePorts clears and rebuilds it. getPorts and updatePorts hand out
     * this same map, not a copy.
     */
    private final LinkedHashMap<VarTreeNode, LinkedList<Port>> ports;
    /**
     * Supplies the multiple-input flag, whether file nodes are supported, and the IntegrationPort
     * subclass used to build ports.
     */
    private final ParameterChooserDecorator decorator;

    /** Enable/disable the connection with multiple destinations on input */
    private boolean isMultipleInputEnabled = false;
    /**
     * Source of isInput and of the var tree used for lookups and removals.
     */
    private TreeLinker<?> treeLinker;

    /**
     * Gives the node managers for each data-node interface when createLinkedDataNode builds
     * candidate data nodes. Only the four-argument constructor sets it.
     */
    protected NodeLibrary nodeLibrary;

    /** Data types common to the current Intro Node selection */
    protected LinkedList<Class<?>> currentIntroNodeClass;

    /** Data types of the current Var Node selection */
    protected LinkedList<Class<?>> currentVarNodeClass;

    /**
     * The only data types that setCurrentIntroNodeClass can put into the intro filter, and the
     * order in which they are added.
     */
    private final Class<?>[] CLASS_LIST = new Class[] { Double.class,
            double[].class, double[][].class, String.class, File.class, FrontierDesignDB.class };

    /**
     * Chains to the two-argument constructor, which builds the link list and reads the ports
     * before the tree linker is assigned. initPorts uses only the decorator, so that order works.
     * This constructor alone creates the two selection-filter lists.
     */
    public TreeLinkerModel(
            TreeLinker<?> treeLinker,
            ParameterChooserDecorator decorator, 
            NodeLibrary nodeLibrary, 
            Hashtable<Node, LinkedList<Port>> ports) {

        this(decorator, ports);
        isMultipleInputEnabled = decorator.isMultipleInputEnabled();
        this.treeLinker = treeLinker;
        this.nodeLibrary = nodeLibrary;
        this.currentIntroNodeClass = new LinkedList<>();
        this.currentVarNodeClass = new LinkedList<>();
    }

    /**
     * Set the treeLinker
     * 
     * @param treeLinker
     */
    public void setTreeLinker(TreeLinker<?> treeLinker) {
        this.treeLinker = treeLinker;
    }

    /**
     * Builds one candidate data node for a data type, copying the node class and the small toolbar
     * icon from the manager.
     */
    protected LinkedVarDataNode createLinkedVarDataNode(Class<?> dataClass,
            NodeManager nodeManager) {
        LinkedVarDataNode node = new LinkedVarDataNode(dataClass);
        node.setDataNodeClass(nodeManager.getNodeClass());
        node.setIcon(nodeManager.getToolBarSmallIcon());
        return node;
    }

    /**
     * Add to nodeList a LinkedVarDataNode of the given datatype for each
     * node manager in nodeManagers
     * 
     * @param nodeList
     * @param dataClass
     * @param nodeManagers
     */
    protected void createAndAddLinkedDataNode(
            LinkedList<LinkedVarDataNode> nodeList, Class<?> dataClass,
            java.util.List<NodeManager> nodeManagers) {
        // A null manager list adds nothing. Otherwise each manager adds one node, in list order.
        if (nodeManagers != null) {
            for (NodeManager nodeManager : nodeManagers) {
                LinkedVarDataNode linkedNode = createLinkedVarDataNode(
                        dataClass, nodeManager);
                nodeList.add(linkedNode);
            }
        }
    }

    /**
     * For each data type, adds one candidate data node per manager of every interface allowed for
     * that type. Input-only interfaces are added only when isInput is true. Example: Double on the
     * output side gives the managers of ScalarOutput, ParameterOutput, Buffer and TransferVar, in
     * that order. Types not matched here add nothing.
     */
    public LinkedList<LinkedVarDataNode> createLinkedDataNode(
            ArrayList<Class<?>> dataClassList) {
        LinkedList<LinkedVarDataNode> nodeList = new LinkedList<LinkedVarDataNode>();

        for (Class<?> dataClass : dataClassList) {
            // Double is the only type that also offers TransferVarInterface managers.
            if (dataClass.equals(Double.class)) {
                if (isInput()) {
                    createAndAddLinkedDataNode(nodeList, dataClass,
                            nodeLibrary.getDataNodeManager(ScalarInputInterface.class));
                    createAndAddLinkedDataNode(nodeList, dataClass,
                            nodeLibrary.getDataNodeManager(ParameterInputInterface.class));
                }
                createAndAddLinkedDataNode(nodeList, dataClass,
                        nodeLibrary.getDataNodeManager(ScalarOutputInterface.class));
                createAndAddLinkedDataNode(nodeList, dataClass,
                        nodeLibrary.getDataNodeManager(ParameterOutputInterface.class));
                createAndAddLinkedDataNode(nodeList, dataClass,
                        nodeLibrary.getDataNodeManager(BufferInterface.class));
                createAndAddLinkedDataNode(nodeList, dataClass,
                        nodeLibrary.getDataNodeManager(TransferVarInterface.class));
            } else if (dataClass.equals(String.class)) {
                if (isInput()) {
                    createAndAddLinkedDataNode(nodeList, dataClass,
                            nodeLibrary.getDataNodeManager(ParameterInputInterface.class));
                }
                createAndAddLinkedDataNode(nodeList, dataClass,
                        nodeLibrary.getDataNodeManager(ParameterOutputInterface.class));
                createAndAddLinkedDataNode(nodeList, dataClass,
                        nodeLibrary.getDataNodeManager(BufferInterface.class));
            } else if (dataClass.equals(double[].class)) {
                createAndAddVectorLinkedDataNodes(nodeList, dataClass);
            } else if (dataClass.equals(double[][].class)) {
                if (isInput()) {
                    createAndAddLinkedDataNode(nodeList, dataClass,
                            nodeLibrary.getDataNodeManager(ParameterInputInterface.class));
                }
                createAndAddLinkedDataNode(nodeList, dataClass,
                        nodeLibrary.getDataNodeManager(ParameterOutputInterface.class));
                createAndAddLinkedDataNode(nodeList, dataClass,
                        nodeLibrary.getDataNodeManager(BufferInterface.class));
            } else if (dataClass.equals(FrontierDesignDB.class)) {
                if (isInput()) {
                    createAndAddLinkedDataNode(nodeList, dataClass,
                            nodeLibrary.getDataNodeManager(ParameterInputInterface.class));
                }
                createAndAddLinkedDataNode(nodeList, dataClass,
                        nodeLibrary.getDataNodeManager(ParameterOutputInterface.class));
                createAndAddLinkedDataNode(nodeList, dataClass,
                        nodeLibrary.getDataNodeManager(BufferInterface.class));
            } else if (dataClass.equals(File.class) && decorator.supportsFileNodes()) {
                createAndAddFileLinkedDataNodes(nodeList, dataClass);
            }
        }
        return nodeList;
    }

    /**
     * On the input side this adds VectorInput and ParameterInput managers first. Both directions
     * then get VectorOutput, ParameterOutput and Buffer managers.
     */
    protected void createAndAddVectorLinkedDataNodes(
            LinkedList<LinkedVarDataNode> nodeList, Class<?> dataClass) {
        if (isInput()) {
            createAndAddLinkedDataNode(nodeList, dataClass,
                    nodeLibrary.getDataNodeManager(VectorInputInterface.class));
            createAndAddLinkedDataNode(nodeList, dataClass,
                    nodeLibrary.getDataNodeManager(ParameterInputInterface.class));
        }
        createAndAddLinkedDataNode(nodeList, dataClass,
                nodeLibrary.getDataNodeManager(VectorOutputInterface.class));
        createAndAddLinkedDataNode(nodeList, dataClass,
                nodeLibrary.getDataNodeManager(ParameterOutputInterface.class));
        createAndAddLinkedDataNode(nodeList, dataClass, 
                nodeLibrary.getDataNodeManager(BufferInterface.class));

    }

    protected void createAndAddFileLinkedDataNodes(
            LinkedList<LinkedVarDataNode> nodeList, Class<?> dataClass) {

        // Files get exactly one interface, chosen by direction, with no parameter or buffer
        // alternatives.
        createAndAddLinkedDataNode(nodeList, dataClass, ((isInput()) ? nodeLibrary.getDataNodeManager(InputFileInterface.class)
                : nodeLibrary.getDataNodeManager(OutputFileInterface.class)));

    }



    /**
     * Create a list of links from the selected nodes in the IntroTree and the
     * corresponding VarTreeNode
     * 
     * @param introSelectedNodes
     * @param varSelectedNodes
     * 
     */
    public LinkedList<NodesLink> addSelectedLinks(
            LinkedList<DefaultMutableTreeNode> introSelectedNodes,
            LinkedList<DefaultMutableTreeNode> varSelectedNodes) {

        // Works in one of two modes, depending on whether any var nodes are selected. The returned
        // list holds only the links added by this call.
        LinkedList<NodesLink> links = new LinkedList<NodesLink>();

        if (varSelectedNodes.isEmpty()) {

            // The choice holders are single-element arrays so that createVarNode can write back an
            // "apply to all" answer and a stored action, which later iterations of the loop reuse.
            boolean[] applyToAll = { false };
            int[] storedAction = new int[1];

            for (DefaultMutableTreeNode introNode : introSelectedNodes) {
                DefaultMutableTreeNode varNode = treeLinker.createVarNode(introNode, applyToAll, storedAction);
                // A null result means no var node was created for this intro node, so no link is
                // made.
                if (varNode != null) {

                    // The caller's var selection list is changed here: each newly created node is
                    // appended to it.
                    varSelectedNodes.add(varNode);
                    nodeLinkList.addLink(introNode, varNode, isInput());
                    links.add(new NodesLink(introNode, varNode));

                    // set the XML Element on the varNode
                    ((VarTreeNode) varNode.getUserObject()).setIntroXML(((IntroTreeNode) introNode
                            .getUserObject()).getXMLElement());
                }

            }
        } else {
            // VARTREE NODE SELECTED
            for (DefaultMutableTreeNode varNode : varSelectedNodes) {

                // Tries every var × intro pair and links it only when the intro node supports the
                // var node's data type. Example: intro types [Double, String] with var type
                // double[] is skipped.
                for (DefaultMutableTreeNode introNode : introSelectedNodes) {
                    IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();

                    VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
                    if (!introTreeNode.getDataTypes().contains(varTreeNode.getDataType())) {
                        continue;
                    }

                    nodeLinkList.addLink(introNode, varNode, isInput());
                    links.add(new NodesLink(introNode, varNode));

                    // set the XML Element on the varNode
                    varTreeNode.setIntroXML(introTreeNode.getXMLElement());
                }
            }
        }
        return links;
    }

    /**
     * Remove all the VarTreeNode without an associated link in the VarTree
     * model
     * 
     */
    public void cleanDetachedVarNodes() {
        // Delegates to the var tree, which removes var nodes that no longer have a link.
        getTreeLinker().getVarTree().removeDetachedVarNodes();
    }

    public boolean isMultipleInputEnabled() {
        return isMultipleInputEnabled;
    }

    /**
     * Returns false if any selected intro node has no data types, or if, on the input side with
     * multiple input off, any selected intro node is already linked. The var selection is not
     * consulted, and an empty intro selection returns true.
     */
    public boolean isSelectedLinkAddable(
            java.util.List<DefaultMutableTreeNode> introSelectionNodes,
            java.util.List<DefaultMutableTreeNode> varSelectionNodes) {

        for (DefaultMutableTreeNode introNode : introSelectionNodes) {
            IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();

            if (introTreeNode.getDataTypes().isEmpty()) {
                return false;
            }

            if (introTreeNode.isLinked()) {
                // on the input side an already linked node needs multiple input enabled
                if (isInput() && !isMultipleInputEnabled()) {
                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * Remove all the links from the tree for the selected intro nodes and the
     * selected var nodes
     * 
     * @param introSelectedNodes
     * @param varSelectedNodes
     * @return a Collection of varNode to removed from the tree
     */
    public Collection<DefaultMutableTreeNode> removeSelectedLinks(
            java.util.List<DefaultMutableTreeNode> introSelectedNodes,
            java.util.List<DefaultMutableTreeNode> varSelectedNodes) {
        // A HashSet keeps each var node only once, even when it is both selected and linked to a
        // selected intro node. The result therefore has no defined order.
        HashSet<DefaultMutableTreeNode> varNodeToRemove = new HashSet<DefaultMutableTreeNode>();

        if(introSelectedNodes!=null) {
            for (DefaultMutableTreeNode introNode : introSelectedNodes) {
                // remove the links from the tree
                ArrayList<DefaultMutableTreeNode> varNodes = nodeLinkList.getLinkedVarNodesByIntroNode(introNode);
                varNodeToRemove.addAll(varNodes);
                nodeLinkList.removeAllLinksByIntroNode(introNode);
            }
        }
        
        if(varSelectedNodes!=null) {
            for (DefaultMutableTreeNode varNode : varSelectedNodes) {
                varNodeToRemove.add(varNode);
                nodeLinkList.removeAllLinksByVarNode(varNode);
            }
        }
        // Runs after all links are removed so that var nodes left without links are pruned from
        // the var tree.
        cleanDetachedVarNodes();
        return varNodeToRemove;
    }
    
    public LinkedList<DefaultMutableTreeNode> removeAllLinks() {
        // Collected before the link list is cleared, because getLinkedVarNodes reads them from the
        // links. The selection filters are reset as well.
        LinkedList<DefaultMutableTreeNode> varNodeToRemove = getLinkedVarNodes();
        currentVarNodeClass.clear();
        currentIntroNodeClass.clear();
        nodeLinkList.removeAllLinks();
        getTreeLinker().removeAllVarNodes(varNodeToRemove);
        return varNodeToRemove;
    }

    /**
     * A disabled node is never selectable. An empty intro filter accepts any enabled node;
     * otherwise the node's data type must be one the current intro selection has in common.
     */
    public boolean isVarNodeSelectable(VarTreeNode varNode) {

        // varNode must be enable
        if (!varNode.isEnabled()) {
            return false;
        }

        if (currentIntroNodeClass.isEmpty()
                || currentIntroNodeClass.contains(varNode.getDataType())) {
            return true;
        }
        return false;
    }

    /**
     * ANDs a check over every type in the var filter, so an empty var selection gives true.
     * Example: var types {Double, String} with intro types [Double] gives false.
     */
    public boolean isIntroNodeSelectable(IntroTreeNode node) {
        boolean result = true;

        ArrayList<Class<?>> introClass = node.getDataTypes();

        // the intro node must support every datatype of the current var selection
        for (Iterator<Class<?>> iter = currentVarNodeClass.iterator(); iter.hasNext();) {
            result &= introClass.contains(iter.next());
        }

        return result;
    }

    public TreeLinker<?> getTreeLinker() {
        return treeLinker;
    }

    /**
     * Stores each distinct data type once, in the order first seen.
     */
    public void setCurrentVarNodeClass(List<VarTreeNode> varTreeNodeList) {
        currentVarNodeClass.clear();
        for (VarTreeNode varTreeNode : varTreeNodeList) {

            if (!currentVarNodeClass.contains(varTreeNode.getDataType())) {
                currentVarNodeClass.add(varTreeNode.getDataType());
            }
        }
    }

    /**
     * Sets the filter to the types in CLASS_LIST that every given intro node supports, in
     * CLASS_LIST order. Example: nodes with [Double, String] and [String, File] give [String]. An
     * empty list returns on the first pass and leaves the filter empty, which isVarNodeSelectable
     * treats as accepting all.
     */
    public void setCurrentIntroNodeClass(List<IntroTreeNode> introTreeNodeList) {

        currentIntroNodeClass.clear();
        for (int i = 0; i < CLASS_LIST.length; ++i) {

            boolean isCommonDatatype = true;
            if (introTreeNodeList.isEmpty()) {
                return;
            }
            for (IntroTreeNode introTreeNode : introTreeNodeList) {
                isCommonDatatype &= introTreeNode.getDataTypes().contains(CLASS_LIST[i]);
            }

            if (isCommonDatatype) {
                currentIntroNodeClass.add(CLASS_LIST[i]);
            }
        }
    }

    /**
     * Builds the base state, then converts the given workflow ports into VarTreeNode keys.
     */
    public TreeLinkerModel(ParameterChooserDecorator decorator, Hashtable<Node, LinkedList<Port>> ports) {
        this(decorator);
        initPorts(ports);

    }

    /**
     * Sets only the decorator, the link list and an empty ports map. The tree linker, node library
     * and selection-filter lists are left unset here.
     */
    public TreeLinkerModel(ParameterChooserDecorator decorator) {
        this.decorator = decorator;
        this.nodeLinkList = new NodesLinkList(decorator.isMultipleInputEnabled());
        this.ports = new LinkedHashMap<VarTreeNode, LinkedList<Port>>();

    }

    public NodesLinkList getNodeLinkList() {
        return nodeLinkList;
    }

    public ParameterChooserDecorator getDecorator() {
        return decorator;
    }

    /**
     * Each DataNode key, and each FileNode key when file nodes are supported, becomes a new
     * VarTreeNode. It wraps a single LinkedVarDataNode that copies the node's type, class, icon,
     * name and description and keeps the original node. Other node kinds are ignored. The map
     * entry reuses the port list from the argument, and entries follow the Hashtable's iteration
     * order.
     */
    public void initPorts(Hashtable<Node, LinkedList<Port>> ports) {
        if (ports != null) {
            for (Node node : ports.keySet()) {
                if (node instanceof DataNode) {
                    DataNode dataNode = (DataNode) node;

                    LinkedVarDataNode linkedDataNode = new LinkedVarDataNode(
                            dataNode.getDataType());
                    linkedDataNode.setDataNodeClass(dataNode.getClass());
                    linkedDataNode.setIcon(dataNode.getSmallIcon());

                    LinkedList<LinkedVarDataNode> nodeList = new LinkedList<LinkedVarDataNode>();
                    nodeList.add(linkedDataNode);
                    VarTreeNode varTreeNode = new VarTreeNode(nodeList,
                            dataNode.getName(), true);

                    varTreeNode.setDescription(dataNode.getDescription());
                    varTreeNode.setOriginalDataNode(dataNode);

                    this.ports.put(varTreeNode, ports.get(node));
                } else if (node instanceof FileNode && getDecorator().supportsFileNodes()) {
                    FileNode dataNode = (FileNode) node;

                    LinkedVarDataNode linkedDataNode = new LinkedVarDataNode(
                            dataNode.getDataType());
                    linkedDataNode.setDataNodeClass(dataNode.getClass());
                    linkedDataNode.setIcon(dataNode.getSmallIcon());

                    LinkedList<LinkedVarDataNode> nodeList = new LinkedList<LinkedVarDataNode>();
                    nodeList.add(linkedDataNode);
                    VarTreeNode varTreeNode = new VarTreeNode(nodeList,
                            dataNode.getName(), true);

                    varTreeNode.setDescription(dataNode.getDescription());
                    varTreeNode.setOriginalDataNode(dataNode);

                    this.ports.put(varTreeNode, ports.get(node));
                }

            }
        }
    }

    /**
     * Initialize the links with the stored ports
     * 
     * @param startIntroNode
     * @param startVarNode
     */
    public LinkedList<NodesLink> addExistingLinks(
            DefaultMutableTreeNode startIntroNode, DefaultMutableTreeNode startVarNode) {

        LinkedList<NodesLink> links = new LinkedList<NodesLink>();

        // For each stored var node, finds the var tree node with the same name, asks each stored
        // port for its matching intro tree node, and links each pair found.
        for (VarTreeNode node : ports.keySet()) {

            LinkedList<IntegrationPort> integrationPortList = new LinkedList<IntegrationPort>();

            DefaultMutableTreeNode varNode = getVarNodeFromWorkflowNode(
                    startVarNode, node);

            List<DefaultMutableTreeNode> introNodes = new ArrayList<DefaultMutableTreeNode>();

            // Each stored Port is cast to IntegrationPort; null entries are skipped.
            for (Port port : ports.get(node)) {
                IntegrationPort integrationPort = (IntegrationPort) port;
                if (integrationPort != null) {

                    integrationPortList.add(integrationPort);
                    // If no var tree node matched by name, varNode is null and the call inside the
                    // try fails. The catch logs the port label, and no intro node is added for
                    // that port.
                    try {
                        DefaultMutableTreeNode treeNode = integrationPort.findMatchingIntroElement(startIntroNode,
                                (VarTreeNode) varNode.getUserObject());
                        if (treeNode != null) {
                            introNodes.add(treeNode);
                        }
                    } catch (Exception e) {
                        Logger.getLogger(getClass().getName()).info("Unable to restore existing port link for " + integrationPort.getLabel());

                    }
                }

            }

            // Links are restored only when the var node had at least one non-null port.
            if (!integrationPortList.isEmpty()) {

                for (DefaultMutableTreeNode introNode : introNodes) {

                    // Skips a pair that lacks a tree node, printing to standard error instead of
                    // stopping the restore.
                    if (introNode == null || varNode == null) {
                        System.err.println("Missing port for node " + varNode);
                        continue;
                    }

                    nodeLinkList.addLink(introNode, varNode, isInput());
                    links.add(new NodesLink(introNode, varNode));

                    // set the XML Element on the varNode
                    ((VarTreeNode) varNode.getUserObject()).setIntroXML(((IntroTreeNode) introNode
                            .getUserObject()).getXMLElement());

                }
            }
        }

        return links;
    }

    /**
     * Searches depth-first in pre-order, through the var tree's model, for a node whose
     * VarTreeNode name equals the workflow node's name. The first match wins, and null is returned
     * when nothing matches.
     */
    protected DefaultMutableTreeNode getVarNodeFromWorkflowNode(DefaultMutableTreeNode varNode,
            VarTreeNode workflowNode) {

        if (varNode.getUserObject() instanceof VarTreeNode) {
            VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
            if (varTreeNode.getName().equals(workflowNode.getName())) {
                return varNode;
            }
        }

        for (int i = 0; i < getTreeLinker().getVarTree().getTreeModel().getChildCount(varNode); ++i) {

            DefaultMutableTreeNode result = getVarNodeFromWorkflowNode(
                    (DefaultMutableTreeNode) getTreeLinker().getVarTree().getTreeModel().getChild(
                            varNode, i), workflowNode);

            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public LinkedHashMap<VarTreeNode, LinkedList<Port>> getPorts() {
        return ports;
    }

    /**
     * For each tree that the tree linker reports as having a selection, every selected node must
     * already be linked. Var nodes whose user object is not a VarTreeNode are ignored. The result
     * is true only when at least one linked node was found. Example: two selected var nodes with
     * one unlinked gives false.
     */
    public boolean isLinkRemovable(Collection<DefaultMutableTreeNode> introSelectionNodes,
            Collection<DefaultMutableTreeNode> varSelectionNodes) {
        LinkedList<DefaultMutableTreeNode> selectedIntroTreeNodes = new LinkedList<DefaultMutableTreeNode>();
        LinkedList<DefaultMutableTreeNode> selectedVarTreeNodes = new LinkedList<DefaultMutableTreeNode>();

        if (getTreeLinker().isIntroTreeNodeSelected()) {
            for (DefaultMutableTreeNode introNode : introSelectionNodes) {
                IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
                if (!introTreeNode.isLinked()) {
                    return false;
                }
                selectedIntroTreeNodes.add(introNode);
            }

        }

        if (getTreeLinker().isVarTreeNodeSelected()) {
            for (DefaultMutableTreeNode node : varSelectionNodes) {

                if (node.getUserObject() instanceof VarTreeNode) {
                    VarTreeNode varTreeNode = (VarTreeNode) node.getUserObject();

                    if (!varTreeNode.isLinked()) {
                        return false;
                    } else {
                        selectedVarTreeNodes.add(node);
                    }
                }

            }

        }

        return !selectedIntroTreeNodes.isEmpty() || !selectedVarTreeNodes.isEmpty();
    }

    public boolean existsLink() {
        return !nodeLinkList.isEmpty();
    }

    /**
     * Convert the links of the treeModel in a VarNode and Port
     * 
     */
    public LinkedHashMap<VarTreeNode, LinkedList<Port>> updatePorts() {
        ports.clear();

        // Add the linked intro Tree Node
        for (DefaultMutableTreeNode linkedIntroNode : nodeLinkList.getLinkedIntroNodes()) {
            IntroTreeNode introTreeNode = (IntroTreeNode) linkedIntroNode.getUserObject();

            // add the port associated with the introNode and the VarNode
            for (DefaultMutableTreeNode linkedVarNode : introTreeNode.getLinkedVarTreeNodeList()) {

                VarTreeNode varTreeNode = (VarTreeNode) linkedVarNode.getUserObject();
                IntegrationPort port = null;
                try {

                    Element nodeElement = introTreeNode.getXMLElement();

                    ClassLoader classLoader = decorator.getClass().getClassLoader();
                    Class<? extends IntegrationPort> portClass = decorator.getIntegrationPortClass();

                    Class<?> dataClass = varTreeNode.getDataType();
                    port = IntegrationPort.getPort(nodeElement, classLoader, portClass, dataClass);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                LinkedList<Port> portList;
                // A var node linked from several intro nodes collects one port per link in a
                // single list. Putting the list back only matters for a new list; for an existing
                // one it replaces the entry with the same list.
                if (ports.containsKey(varTreeNode)) {
                    portList = ports.get(varTreeNode);
                    portList.add(port);
                } else {
                    portList = new LinkedList<Port>();
                    portList.add(port);
                }
                ports.put(varTreeNode, portList);
            }
        }
        return ports;
    }

    public LinkedList<DefaultMutableTreeNode> getLinkedIntroNodes() {
        return nodeLinkList.getLinkedIntroNodes();
    }

    /**
     * Delegates to the tree linker, so it needs one set; the direction decides which interfaces
     * and links are allowed.
     */
    protected boolean isInput() {
        return getTreeLinker().isInput();
    }

    public Set<VarTreeNode> getAllVarTreeNodes() {
        return getTreeLinker().getAllVarNodes();
    }

    /**
     * Gathers the var nodes linked to each intro node, once each, in order of first appearance.
     */
    public LinkedList<DefaultMutableTreeNode> getLinkedVarNodes() {
        LinkedList<DefaultMutableTreeNode> linkedVarNodes = new LinkedList<DefaultMutableTreeNode>();

        for (DefaultMutableTreeNode introNode : nodeLinkList.getLinkedIntroNodes()) {
            IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();

            for (DefaultMutableTreeNode varNode : introTreeNode.getLinkedVarTreeNodeList()) {
                if (!linkedVarNodes.contains(varNode)) {
                    linkedVarNodes.add(varNode);
                }
            }
        }
        return linkedVarNodes;
    }

    /**
     * Returns the live key set of the ports map, so removing from it also removes map entries.
     */
    public Set<VarTreeNode> getVarNodesFromPorts() {
        return getPorts().keySet();
    }

    /**
     * Builds one NodesLink per pair, grouped by intro node in the link list's order.
     */
    public LinkedList<NodesLink> getNodesLinks() {
        LinkedList<NodesLink> nodesLinks = new LinkedList<NodesLink>();

        for (DefaultMutableTreeNode introNode : nodeLinkList.getLinkedIntroNodes()) {
            for (DefaultMutableTreeNode varNode : nodeLinkList.getLinkedVarNodesByIntroNode(introNode)) {
                NodesLink nodesLink = new NodesLink(introNode, varNode);
                nodesLinks.add(nodesLink);
            }
        }
        return nodesLinks;
    }

    /**
     * Looks the tree node up through the var tree, so a tree linker must be set.
     */
    public DefaultMutableTreeNode getDefaultMutableTreeNodeFor(VarTreeNode varTreeNode) {
        return getTreeLinker().getVarTree().getDefaultMutableTreeNodeFor(varTreeNode);
    }
}
