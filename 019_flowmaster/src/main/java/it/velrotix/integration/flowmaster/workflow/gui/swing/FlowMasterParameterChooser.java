/*
 * Points the generic parameter-chooser decorator at Flowmaster ports and sends its string and icon
 * lookups to the Flowmaster resource bundle.
 */
package it.velrotix.integration.flowmaster.workflow.gui.swing;

import it.velrotix.integration.flowmaster.props.FlowMasterPort;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class FlowMasterParameterChooser extends DefaultDecorator {

  @Override
  public Class<? extends IntegrationPort> getIntegrationPortClass() {
    return FlowMasterPort.class;
  }
  
  @Override
  public String getStringFromResource(String key) {
    // Delegates to the bundle, so an unknown key throws instead of returning null.
    return FlowMasterNodeManager.getString(key);
  }

  @Override
  public Icon getIconFromResource(String key) {
    return FlowMasterNodeManager.getIcon(key);
  }

}
