/*
 * Adapts the generic parameter-chooser decorator to this integration. String and icon lookups go
 * through GTSuiteNodeManager's static resource bundle, and ports are typed as GTSuitePort, so any
 * key used here must exist in that bundle.
 */
package it.velrotix.integration.gtsuite.workflow.swing;

import it.velrotix.integration.gtsuite.props.GTSuitePort;
import it.velrotix.integration.gtsuite.workflow.library.GTSuiteNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class GTSuiteDecorator extends DefaultDecorator {
    public String getStringFromResource(String key) {
        return GTSuiteNodeManager.getString(key);
    }

    public Icon getIconFromResource(String key) {
        return GTSuiteNodeManager.getIcon(key);
    }

    public Class<? extends IntegrationPort> getIntegrationPortClass() {
        return GTSuitePort.class;
    }
}
