/*
 * Adapts DefaultDecorator to this integration: string and icon lookups go through
 * ProEngineerNodeManager, and ProEngineerPort is reported as the port class.
 */
package it.velrotix.integration.proengineer.workflow.gui.swing;

import it.velrotix.integration.proengineer.props.ProEngineerPort;
import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class ProEngineerParameterChooser extends DefaultDecorator {

    private static final Icon COMMON_ROOT_ICON = ProEngineerNodeManager.getIcon("proe.icon.16");

    /**
     * The key is passed through unchanged to ProEngineerNodeManager.
     */
    public String getStringFromResource(final String key) {
        return ProEngineerNodeManager.getString(key);
    }

    public Icon getIconFromResource(final String key) {
        return ProEngineerNodeManager.getIcon(key);
    }

    /**
     * Always returns ProEngineerPort, whatever the instance.
     */
    public Class<? extends IntegrationPort> getIntegrationPortClass() {
        return ProEngineerPort.class;
    }
}
