/*
 * Supplies the parameter chooser with RSM strings and icons. Three fixed keys map to the
 * platform's input, vector-input and output node icons, every other key is resolved through
 * RsmNodeManager, and ports are typed as plain IntegrationPort.
 */
package it.velrotix.integration.rsm.workflow.gui.swing;

import it.velrotix.integration.rsm.workflow.library.RsmNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.procint.vectorinput.workflow.VectorInputNode;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.procint.workflow.OutputNode;

import javax.swing.Icon;

public class RsmParameterChooserDecorator extends DefaultDecorator {

    @Override
    public String getStringFromResource( String key ) {
        return RsmNodeManager.getString( key );
    }

    @Override
    public Icon getIconFromResource( String key ) {
        if ("intro.tree.icon.input".equals( key )) {
            return InputNode.ICON_X_16;
        } else if ("intro.tree.icon.inputvector".equals( key )) {
            return VectorInputNode.ICON_X_16;
        } else if ("intro.tree.icon.output".equals( key )) {
            return OutputNode.ICON_16;
        } else {
            // Any other key is looked up in the RSM resource bundle as the path of an icon
            // resource.
            return RsmNodeManager.getIcon( key );
        }
    }

    @Override
    public Class< ? extends IntegrationPort > getIntegrationPortClass() {
        return IntegrationPort.class;
    }
}
