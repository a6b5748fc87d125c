/*
 * Parameter chooser decorator for the SOMO BP node. It reads strings and icons through
 * SOMOBPUtils, so missing keys fall back to SomoUtils; it uses plain IntegrationPort as the port
 * class and reports that file nodes are supported.
 */
package it.velrotix.integration.somo.workflow.gui.swing;

import it.velrotix.integration.somo.workflow.SOMOBPUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class SomoBPDecorator
        extends DefaultDecorator
{
  public SomoBPDecorator()
  {
  }

  public String getStringFromResource(String string)
  {
    return SOMOBPUtils.getString(string);
  }

  public Class<? extends IntegrationPort> getIntegrationPortClass()
  {
    return IntegrationPort.class;
  }

  public Icon getIconFromResource(String string)
  {
    return SOMOBPUtils.getImageIcon(string);
  }

  public boolean supportsFileNodes()
  {
    return true;
  }
}
