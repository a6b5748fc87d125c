/*
 * Adapts the default parameter chooser decorator to WB nodes. It resolves strings and icons
 * through WBNodeManager and reports WBPort as the port class.
 */
package it.velrotix.integration.wb.workflow.gui.swing;

import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.integration.wb.props.WBPort;
import it.velrotix.integration.wb.workflow.library.WBNodeManager;

import javax.swing.Icon;

public class WBParameterChooser extends DefaultDecorator {

    private static final Icon COMMON_ROOT_ICON = WBNodeManager.getIcon("wb.icon.16");
    
    @Override
    public String getStringFromResource(String key) {
        return WBNodeManager.getString(key);
    }

    @Override
    public Icon getIconFromResource(String key) {
        return WBNodeManager.getIcon(key);
    }

    /**
     * Tells the chooser which IntegrationPort subclass to use for WB ports.
     */
    @Override
    public Class<? extends IntegrationPort> getIntegrationPortClass() {
        return WBPort.class;
    }
}
