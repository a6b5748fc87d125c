/*
 * Builds chooser variable names from the XML element behind an intro tree node. It prefixes the
 * default decorator's name according to the element's parameter_name, data_source and node_name
 * attributes. It also hands the chooser the trainer's string and icon resources and the extended
 * integration port class.
 */
package it.velrotix.integration.trainer.workflow.gui;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.trainer.workflow.library.TrainerNodeManager;
import it.velrotix.integration.utils.ExtendedIntegrationPort;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

public class PluginsParameterChooserDecorator<T extends GridApplicationNode>
        extends DefaultDecorator {

    public boolean supportsFileNodes() {
        return true;
    }

    public String getStringFromResource(String string) {
        return TrainerNodeManager.getString(string);
    }

    public Icon getIconFromResource(String string) {
        return TrainerNodeManager.getImageIcon(string);
    }

    public Class <? extends IntegrationPort> getIntegrationPortClass() {
        return ExtendedIntegrationPort.class;
    }

    /**
     * The cast to IntroTreeNode happens before the try, so a tree node carrying another kind of
     * user object throws instead of falling back; errors while reading the element are logged and
     * answered with the unprefixed name.
     */
    @Override
    public String getVariableNameFromIntroNode(DefaultMutableTreeNode introNode) {
        final IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
        try {
            final Element element = introTreeNode.getXMLElement();
            final String paramAttr = element.getAttribute("parameter_name");
            final String dbAttr = element.getAttribute("data_source");
            final String nodeNameAttr = element.getAttribute("node_name");

            // A missing DOM attribute reads as an empty string, so the branch depends on the
            // parameter_name value; for a value kind such as "max" with data_source "db1" and
            // node_name "n", the name becomes "DB1_n_" plus the base name.
            if ( paramAttr != null && dbAttr != null && nodeNameAttr != null && isAttributeAValue(paramAttr)) {
                // When parameter_name is "all" and data_source equals node_name, the base name is
                // returned without any prefix.
                if (paramAttr.equals("all") && dbAttr.equals(nodeNameAttr)) {
                    return super.getVariableNameFromIntroNode(introNode);
                }
                return dbAttr.toUpperCase() + "_" + nodeNameAttr + "_" + super.getVariableNameFromIntroNode(introNode);
            } else if (paramAttr != null && nodeNameAttr != null  && isAttributeAProperty(paramAttr)) {
                return nodeNameAttr + "_" + super.getVariableNameFromIntroNode(introNode);
            } else if (paramAttr != null && dbAttr != null && ("last_id".equals(paramAttr) || "all_ids".equals(paramAttr))) {
                return dbAttr.toUpperCase() + "_" + super.getVariableNameFromIntroNode(introNode);
            }

        } catch (final Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error Getting Variable Name From Node", e);
        }

        return super.getVariableNameFromIntroNode(introNode);
    }

    /**
     * Parameter kinds that read a value out of a data source; "all" among them may skip the
     * prefix, as checked above.
     */
    private boolean isAttributeAValue(String parameterAttribute) {
        return ("last".equals(parameterAttribute) ||
               "all".equals(parameterAttribute) ||
               "max".equals(parameterAttribute) ||
               "min".equals(parameterAttribute) ||
               "max_id".equals(parameterAttribute) ||
               "min_id".equals(parameterAttribute));
    }

    private boolean isAttributeAProperty(String parameterAttribute) {
        return ("value".equals(parameterAttribute) ||
               "lb".equals(parameterAttribute) ||
               "ub".equals(parameterAttribute) ||
                "lbs".equals(parameterAttribute) ||
                "ubs".equals(parameterAttribute) ||
               "base".equals(parameterAttribute) ||
               "limit".equals(parameterAttribute) ||
               "tolerance".equals(parameterAttribute));
    }
}
