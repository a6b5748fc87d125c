/*
 * Adapts the default parameter-chooser decorator to Calc. Strings and icons come from
 * CalcNodeManager's resources, and CalcPort is reported as the port class the chooser works with.
 */
package it.velrotix.integration.openoffice.workflow.gui.swing;

import it.velrotix.integration.openoffice.workflow.CalcPort;
import it.velrotix.integration.openoffice.workflow.library.CalcNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class CalcDecorator extends DefaultDecorator {
	public String getStringFromResource(String key) {
		return CalcNodeManager.getString(key);
	}

	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		return CalcPort.class;
	}

	public Icon getIconFromResource(String name) {
		return CalcNodeManager.getIcon(name);
	}
}
