/*
 * Gives the parameter chooser decorator its SolidWorks texts and icons through
 * SolidWorksNodeManager's resource bundle and binds the chooser to SolidWorksPort.
 */
package it.velrotix.integration.solidworks.workflow.gui.swing;

import it.velrotix.integration.solidworks.props.SolidWorksPort;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

/**
 * 
 * Parameter Chooser for SolidWorks
 * 
 */
public class SolidWorksParameterChooser extends DefaultDecorator {

    @Override
    public String getStringFromResource(final String key) {
	// A missing key fails inside SolidWorksNodeManager.getString, whose ResourceBundle lookup
	// throws rather than returning null.
	return SolidWorksNodeManager.getString(key);
    }

    @Override
    public Icon getIconFromResource(final String key) {
	return SolidWorksNodeManager.getIcon(key);
    }

    @Override
    public Class<? extends IntegrationPort> getIntegrationPortClass() {
	return SolidWorksPort.class;
    }
}
