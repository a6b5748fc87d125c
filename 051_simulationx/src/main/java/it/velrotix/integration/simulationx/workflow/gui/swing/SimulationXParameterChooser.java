/*
 * Adapts the default parameter-chooser decorator to SimulationX. It resolves strings and icons
 * through SimulationXNodeManager resources and names SimulationXPort as the port class it works
 * with.
 */
package it.velrotix.integration.simulationx.workflow.gui.swing;

import it.velrotix.integration.simulationx.props.SimulationXPort;
import it.velrotix.integration.simulationx.workflow.library.SimulationXNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class SimulationXParameterChooser extends DefaultDecorator {

    /**
     * Loaded from the same resource key as the node's 16-pixel icon.
     */
    private static final Icon COMMON_ROOT_ICON = SimulationXNodeManager.getIcon("simulationx.icon.16");

    public SimulationXParameterChooser() {
        super();
    }

    public String getStringFromResource(String str) {
        return SimulationXNodeManager.getString(str);

    }

    public Icon getIconFromResource(String str) {
        return SimulationXNodeManager.getIcon(str);
    }

    public Class<? extends IntegrationPort> getIntegrationPortClass() {
        return SimulationXPort.class;
    }

}
