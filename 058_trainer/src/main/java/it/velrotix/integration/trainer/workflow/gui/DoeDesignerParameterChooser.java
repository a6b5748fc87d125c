/*
 * Names a chooser variable for a DOE node. Nodes whose path lies under the plugins category, or
 * whose data type is file, keep the parent decorator's name; all others get the parent segment of
 * their node path as a prefix.
 */
package it.velrotix.integration.trainer.workflow.gui;

import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

public class DoeDesignerParameterChooser extends PluginsParameterChooserDecorator {

    private static final String PLUGINS_CATEGORY_NAME = "PLUGINS";
    private static final String NODE_PATH_ATTR = "node_path";
    private static final String DATA_TYPE_ATTR = "datatype";
    private static final String FILE_NAME = "file";

    @Override
    public String getVariableNameFromIntroNode(DefaultMutableTreeNode introNode) {

        final IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
        try {
            final Element element = introTreeNode.getXMLElement();
            final String nodePathAttr = element.getAttribute(NODE_PATH_ATTR);
            final String dataTypeAttr = element.getAttribute(DATA_TYPE_ATTR);
            // An absent attribute reads as an empty string, which fails both tests and falls
            // through to the prefix branch.
            if (nodePathAttr.startsWith(PLUGINS_CATEGORY_NAME)
                    || FILE_NAME.equals(dataTypeAttr)) {
                return super.getVariableNameFromIntroNode(introNode);
            } else {
                // prefix the name with the parent segment of the node path
                String parentAttr = nodePathAttr.substring(0, nodePathAttr.lastIndexOf("/"));
                parentAttr = parentAttr.substring(parentAttr.lastIndexOf("/") + 1);
                // For node_path "A/B/C" the two cuts give "A/B" and then "B", so this returns "B_"
                // plus the inherited name; a path with no "/" makes the first substring throw,
                // which is logged below and answered with the plain inherited name.
                return parentAttr + "_" + super.getVariableNameFromIntroNode(introNode);
            }
        } catch (final Exception e) {
            Logger.getLogger(DoeDesignerParameterChooser.class.getName()).log(Level.SEVERE, e.getMessage(), e);
        }
        return super.getVariableNameFromIntroNode(introNode);
    }
}
