/*
 * Supplies JMag resources to the generic DefaultDecorator behind the parameter chooser. Strings
 * and icons are looked up through JMagNodeManager, and JMagPort is reported as the port class.
 * JMagGNodeEditor creates it on first use in getDecorator.
 */
package it.velrotix.integration.jmag.workflow.gui.swing;

import it.velrotix.integration.jmag.props.JMagPort;
import it.velrotix.integration.jmag.workflow.library.JMagNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class JMagParameterChooser extends
		DefaultDecorator {
	
	private static final Icon COMMON_ROOT_ICON = 
		JMagNodeManager
	 	.getIcon("jmag.icon.16");

	public String getStringFromResource(String key) {
		return JMagNodeManager.getString(key);
	}
	
	public Icon getIconFromResource(String key) {
		return JMagNodeManager.getIcon(key);
	}
	

	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		return JMagPort.class;
	}

}
