/*
 * Supplies the AVL pieces to the default parameter-chooser decorator: strings and icons are looked
 * up by key through AVLNodeManager, and AVLPort is the port class. AVLGNodeEditor.getDecorator
 * creates and reuses one instance.
 */
package it.velrotix.integration.avl.workflow.gui.swing;

import it.velrotix.integration.avl.props.AVLPort;
import it.velrotix.integration.avl.workflow.library.AVLNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

/**
 * Custom decorator for AVL to change the Port and the other
 * display properties
 */
public class AVLParameterChooser extends DefaultDecorator {

	public String getStringFromResource(final String key) {
		return AVLNodeManager.getString(key);
	}

	public Icon getIconFromResource(final String key) {
		return AVLNodeManager.getIcon(key);
	}

	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		return AVLPort.class;
	}	

}
