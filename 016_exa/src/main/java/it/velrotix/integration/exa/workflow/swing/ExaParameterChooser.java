/*
 * Supplies the parameter chooser decorator with Exa-specific resources: it looks up label strings
 * and icons by key through ExaNodeManager, and it reports ExaPort as the integration port class.
 */
package it.velrotix.integration.exa.workflow.swing;

import it.velrotix.integration.exa.props.ExaPort;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;

import javax.swing.Icon;

public class ExaParameterChooser extends DefaultDecorator {

    @Override
    public String getStringFromResource(String key) {
        return ExaNodeManager.getString(key);
    }

    @Override
    public Icon getIconFromResource(String key) {
        return ExaNodeManager.getIcon(key);
    }

    @Override
    public Class<ExaPort> getIntegrationPortClass() {
        return ExaPort.class;
    }

}
