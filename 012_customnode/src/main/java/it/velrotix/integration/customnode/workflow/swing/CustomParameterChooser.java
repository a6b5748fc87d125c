/*
 * Adapts the default parameter chooser decorator to custom nodes, pointing it at the custom node
 * port class and looking up labels and icons through the custom node manager.
 */
package it.velrotix.integration.customnode.workflow.swing;

import it.velrotix.integration.customnode.props.CustomNodePort;
import it.velrotix.integration.customnode.workflow.library.CustomNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class CustomParameterChooser extends DefaultDecorator {

  public Class<? extends IntegrationPort> getIntegrationPortClass() {
    return CustomNodePort.class;
  }

  public String getStringFromResource(String key) {
    return CustomNodeManager.getString(key);
  }

  public Icon getIconFromResource(String key) {
    return CustomNodeManager.getIcon(key);
  }

}
