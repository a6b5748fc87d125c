/*
 * Holds one node of the intro tree: its backing XML element, the data types it accepts, and
 * display label and icon. It also tracks finder flags, an enabled flag and the var tree nodes
 * linked to it. The link list pairs with VarTreeNode's own list of intro nodes, so adding or
 * removing a link means updating both sides.
 */
package it.velrotix.integration.utils.parameterchooser.trees.node;

import it.velrotix.util.XMLUtils;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

@SuppressWarnings("PMD.GodClass")
public class IntroTreeNode {
    private String label;
    private Icon icon;

    private Element xmlNode;
    private Class<?>[] dataTypes;

    /**
     * Set when the node lies on the path to the finder's current selection, as distinct from being
     * selected itself.
     */
    private boolean onFinderPath = false;
    /**
     * This flag is true if the node is selected on the finder. But this does NOT
     * mean that the node is "visited", but only that it is selected.
     */
    private boolean onFinder = false;
    /**
     * true if this is the current selected node
     */
    private boolean onFinderCurrent;
    private boolean enabled = true;

    /**
     * Each element's user object must be a VarTreeNode, because toString casts it without a check.
     */
    private ArrayList<DefaultMutableTreeNode> linkedVarNodeList;

    public IntroTreeNode(Element xmlNode, ArrayList<Class<?>> dataTypes, String label, Icon icon) {
        this.xmlNode = xmlNode;
        // The list is copied into an array here, so later changes to the caller's list do not
        // reach this node; a null list throws NullPointerException.
        this.dataTypes = dataTypes.toArray(new Class[0]);
        this.label = label;
        this.icon = icon;

        linkedVarNodeList = new ArrayList<DefaultMutableTreeNode>();
    }

    @Override
    public String toString() {
        // Uses the "ident" attribute and falls back to "name"; if both are absent, the
        // concatenation below gives the literal text "null".
        String ident = XMLUtils.getStringAttribute(xmlNode, "ident");
        if(ident == null)
            ident = XMLUtils.getStringAttribute(xmlNode, "name");
        ident += "\n";

        // Example: ident "A" with one linked var named "x" gives "A\n\tname: x,  [...]\n
        // (onFinder,onFinderPath)\n", and the flags print as true or false.
        for (DefaultMutableTreeNode varNode : linkedVarNodeList) {
            VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
            ident += "\t"+varTreeNode.toString()+"\n";
        }

        return ident + " (" + onFinder + "," + onFinderPath + ")"+"\n";
    }

    /**
     * Builds a new list on every call, so a caller may change the result without affecting this
     * node.
     */
    public ArrayList<Class<?>> getDataTypes() {
        ArrayList<Class<?>> result = new ArrayList<Class<?>>();
        if (dataTypes != null)
            for (Class<?> c : dataTypes)
                result.add(c);

        return result;
    }

    public Element getXMLElement() {
        return xmlNode;
    }

    public boolean isOnFinderPath() {
        return onFinderPath;
    }

    public void setOnFinderPath(boolean onFinderPath) {
        this.onFinderPath = onFinderPath;
    }


    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isOnFinder() {
        return onFinder;
    }

    public void setOnFinder(boolean onFinder) {
        this.onFinder = onFinder;
    }

    public void addLinkedVarTreeNode(DefaultMutableTreeNode varNode) {
        linkedVarNodeList.add(varNode);
    }

    public void removeLinkedVarTreeNode(DefaultMutableTreeNode varNode) {
        // Removes only the first matching element; DefaultMutableTreeNode keeps Object's equals,
        // so matching is by identity.
        linkedVarNodeList.remove(varNode);
    }

    public boolean isLinked() {
        return !linkedVarNodeList.isEmpty();
    }

    /**
     * Returns the live list, so changes the caller makes alter this node's links and isLinked.
     */
    public ArrayList<DefaultMutableTreeNode> getLinkedVarTreeNodeList() {
        return linkedVarNodeList;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public boolean isOnFinderCurrent() {
        return onFinderCurrent;
    }

    public void setOnFinderCurrent(boolean isCurrentSelection) {
        onFinderCurrent = isCurrentSelection;
    }
}
