/*
 * Describes one data representation a variable can take: the Java data type fixed at construction,
 * plus a node class, icon and kind that are set later. VarTreeNode keeps a list of these and picks
 * one of them as its current selection.
 */
package it.velrotix.integration.utils.parameterchooser.trees.node;

import it.velrotix.procint.design.DesignInputVariable;

import javax.swing.Icon;

@SuppressWarnings("PMD.CommentRequired")
public class LinkedVarDataNode {
    private Icon icon;
    private Class<?> dataNodeClass;
    /**
     * Only the data type is final; the other fields stay null until their setters are called.
     */
    private final Class<?> dataType;
    private DesignInputVariable.Kind kind;

    public LinkedVarDataNode(Class<?> dataType) {
        this.dataType = dataType;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setDataNodeClass(Class<?> dataNodeClass) {
        this.dataNodeClass = dataNodeClass;
    }

    public Icon getIcon() {
        return icon;
    }

    public Class<?> getDataNodeClass() {
        return dataNodeClass;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public DesignInputVariable.Kind getKind() {
        return kind;
    }

    public void setKind(DesignInputVariable.Kind kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        // Throws NullPointerException unless setDataNodeClass has been called first.
        return "LinkedVarDataNode<" + dataNodeClass.getSimpleName() + ", " + dataType.getSimpleName() + ">";
    }
}
