/*
 * Supplies the UGSNX parameter chooser with resource strings and icons looked up by key through
 * UGSNXNodeManager, and names UGSNXPort as the port type it handles. The node editor creates one
 * instance lazily.
 */
package it.velrotix.integration.ugsnx.workflow.gui.swing;

import it.velrotix.integration.ugsnx.props.UGSNXPort;
import it.velrotix.integration.ugsnx.workflow.library.UGSNXNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class UGSNXParameterChooser extends DefaultDecorator {
    
    private static final Icon COMMON_ROOT_ICON = UGSNXNodeManager.getIcon("ugsnx.icon.16");
    
    
    public UGSNXParameterChooser() {
    }

    public String getStringFromResource(String key) {
        return UGSNXNodeManager.getString(key);
    }

    public Icon getIconFromResource(String key) {
        return UGSNXNodeManager.getIcon(key);
    }

    /**
     * Tells the shared decorator logic which port subclass applies to UGSNX nodes.
     */
    public Class<? extends IntegrationPort> getIntegrationPortClass() {
        return UGSNXPort.class;
    }
}
