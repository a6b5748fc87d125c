/*
 * Adapts the generic parameter-chooser decorator to CST: text and icons are looked up through
 * CSTNodeManager's resource bundle, and CSTPort is the port type offered.
 */
package it.velrotix.integration.cst.workflow.gui.swing;

import it.velrotix.integration.cst.props.CSTPort;
import it.velrotix.integration.cst.workflow.library.CSTNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class CSTParameterChooser extends DefaultDecorator {

	private static final Icon CST_ROOT_ICON = CSTNodeManager
			.getIcon("cst.tree.icon.root");

	/**
	 * Missing keys throw, except keys starting with "cst.attribute.", which yield null.
	 */
	public String getStringFromResource(String key) {
		return CSTNodeManager.getString(key);
	}

	public Icon getIconFromResource(String key) {
		return CSTNodeManager.getIcon(key);
	}

	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		return CSTPort.class;
	}
}
