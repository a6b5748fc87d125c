/*
 * Adapts the generic parameter-chooser decorator to Excel. It takes strings and icons from
 * ExcelNodeManager and declares ExcelPort as the integration port class. It also builds a
 * TreeLinkerModel whose link check first rejects any selection that includes an already-linked
 * variable and otherwise applies the default rule.
 */
package it.velrotix.integration.excel.workflow.gui.swing;

import it.velrotix.integration.excel.workflow.ExcelPort;
import it.velrotix.integration.excel.workflow.library.ExcelNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerModel;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A class delegated to provide the information about an integration.
 * To be implemented for a specific case.
 */
public class ExcelDecorator extends DefaultDecorator {

    public String getStringFromResource(final String key) {
        return ExcelNodeManager.getString(key);
    }

    public Class<? extends IntegrationPort> getIntegrationPortClass() {
        return ExcelPort.class;
    }

    public Icon getIconFromResource(final String name) {
        return ExcelNodeManager.getIcon(name);
    }

    public TreeLinkerModel createTreeLinkerModel(
            final TreeLinker<?> treeLinker,
            final NodeLibrary nodeLibrary,
            final Hashtable<Node, LinkedList<Port>> ports) {
        // The raw cast lets the wildcard-typed linker reach the model constructor, and passing
        // this decorator gives the model access to the Excel resources and port class.
        return new TreeLinkerModel((TreeLinker)treeLinker, this, nodeLibrary, ports) {
            @Override
            public boolean isSelectedLinkAddable(
                    final List<DefaultMutableTreeNode> introSelectionNodes,
                    final List<DefaultMutableTreeNode> varSelectionNodes) {

                // For example, with three selected variables where the second is linked, the loop
                // returns false at the second one without consulting the base rule. With no
                // variables selected, the base rule alone decides.
                for (final DefaultMutableTreeNode varNode : varSelectionNodes) {
                    // Every selected variable node must carry a VarTreeNode as its user object, or
                    // this cast throws.
                    final VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
                    if (varTreeNode.isLinked()) {
                        //link not addable
                        return false;
                    }
                }
                return super.isSelectedLinkAddable(introSelectionNodes, varSelectionNodes);
            }
        };
    }
}
