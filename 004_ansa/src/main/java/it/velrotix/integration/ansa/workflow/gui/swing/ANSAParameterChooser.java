/*
 * Adapts the parameter chooser to ANSA by looking up strings and icons by key through
 * ANSANodeManager and naming ANSAPort as the port class.
 */
package it.velrotix.integration.ansa.workflow.gui.swing;

import it.velrotix.integration.ansa.props.ANSAPort;
import it.velrotix.integration.ansa.workflow.library.ANSANodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class ANSAParameterChooser extends DefaultDecorator {
	private static final Icon COMMON_ROOT_ICON =
		ANSANodeManager.getIcon( "ansa.icon.16" );

	/**
	 * Result codes: 1 approve, 2 cancel, -1 error.
	 */
	public static final int APPROVE_OPTION = 1;
	public static final int CANCEL_OPTION = 2;
	public static final int ERROR_OPTION = -1;


	public String getStringFromResource( String key ) {
		return ANSANodeManager.getString( key );
	}

	public Icon getIconFromResource( String key ) {
		return ANSANodeManager.getIcon( key );
	}

	
	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		return ANSAPort.class;
	}
	
	

	
}
