/*
 * Models one variable in the var tree: a name, an optional description, and a list of candidate
 * data representations with one selected. It also keeps links to intro tree nodes, the workflow
 * node it came from, and enabled, selectable and workflow flags. The type and icon shown for the
 * variable both come from the selected representation. Equality and hashing use only the name.
 */
package it.velrotix.integration.utils.parameterchooser.trees.node;

import it.velrotix.workflow.Node;

import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

@SuppressWarnings("PMD.GodClass")
public class VarTreeNode {
    /**
     * Kept by reference, so the caller's list and this node's list are the same object.
     */
    private LinkedList<LinkedVarDataNode> dataNodes;
    private String name, description;
    private boolean selectable = true;
    private boolean enabled;
    private LinkedVarDataNode selectedNode;

    private Node originalNode;
    private LinkedList<DefaultMutableTreeNode> linkedIntroNodes;
    private Element introXML;
    private boolean workflowVar;

    public VarTreeNode(LinkedList<LinkedVarDataNode> dataNodes, String name) {
        this(dataNodes, name, false);
    }

    public VarTreeNode(LinkedList<LinkedVarDataNode> dataNodes, String name, boolean workflowVar) {
        this.name = name;
        this.dataNodes = dataNodes;
        // The list must contain at least one element, otherwise get(0) throws; its first element
        // becomes the default selection.
        selectedNode = dataNodes.get(0);
        enabled = true;

        linkedIntroNodes = new LinkedList<DefaultMutableTreeNode>();
        this.workflowVar = workflowVar;
    }

    public boolean isWorkflowVar() {
        return workflowVar;
    }

    public void setWorkflowVar(boolean workflowVar) {
        this.workflowVar = workflowVar;
    }

    public void setIntroXML(Element introXML) {
        this.introXML = introXML;
    }
    public Element getIntroXML() {
        return introXML;
    }

    public LinkedVarDataNode getDataNode() {
        return selectedNode;
    }

    @Override
    public String toString() {
        return "name: " + name + ",  " + dataNodes;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Reads from the current selection, so it changes whenever setDataNode is called.
     */
    public Icon getDataNodeIcon() {
        return selectedNode.getIcon();
    }

    public String getName() {
        return name;
    }

    public LinkedList<LinkedVarDataNode> getDataNodes() {
        return dataNodes;
    }

    /**
     * The replacement decides what getDataType and getDataNodeIcon return; it is stored as given.
     */
    public void setDataNode(LinkedVarDataNode selectedNode) {
        this.selectedNode = selectedNode;
    }

    public void setOriginalDataNode(Node node) {
        originalNode = node;
    }

    public Node getOriginalNode() {
        return originalNode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Two nodes with the same name count as equal whatever their data nodes or links. Renaming a
     * node that sits in a hash-based collection leaves it under its old hash, so lookups then miss
     * it.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof check and yields false.
        if (!(obj instanceof VarTreeNode))
            return false;

        VarTreeNode varTreeNode = (VarTreeNode) obj;
        return name.equals(varTreeNode.getName());
    }

    public Class<?> getDataType() {
        return selectedNode.getDataType();
    }

    public void addLinkedIntroTreeNode(DefaultMutableTreeNode introNode) {
        linkedIntroNodes.add(introNode);
    }

    public void removeAllLinkedIntroNode() {
        linkedIntroNodes.clear();
    }

    /**
     * Removes only the first element identical to the argument, since tree nodes compare by
     * identity.
     */
    public void removeLinkedIntroNode(DefaultMutableTreeNode introNode) {
        linkedIntroNodes.remove(introNode);
    }

    public boolean isLinked() {
        return !linkedIntroNodes.isEmpty();
    }

    /**
     * The live list is returned, so changes made through it update isLinked directly.
     */
    public LinkedList<DefaultMutableTreeNode> getLinkedIntroNodeList() {
        return linkedIntroNodes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
