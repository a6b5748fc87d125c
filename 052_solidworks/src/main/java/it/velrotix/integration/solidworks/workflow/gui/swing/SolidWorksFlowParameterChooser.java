/*
 * Supplies the parameter chooser decorator with SolidWorks texts and icons, both looked up through
 * SolidWorksNodeManager's resource bundle, and ties the chooser to the SolidWorksFlowPort port
 * type.
 */
package it.velrotix.integration.solidworks.workflow.gui.swing;

import it.velrotix.integration.solidworks.props.SolidWorksFlowPort;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

/**
 * 
 * Parameter Chooser for SolidWorks
 * 
 */
public class SolidWorksFlowParameterChooser extends DefaultDecorator {

    @Override
    public String getStringFromResource(final String key) {
	return SolidWorksNodeManager.getString(key);
    }

    @Override
    public Icon getIconFromResource(final String key) {
	return SolidWorksNodeManager.getIcon(key);
    }

    @Override
    public Class<? extends IntegrationPort> getIntegrationPortClass() {
	// Port type the chooser works with; SolidWorksParameterChooser differs from this class only
	// here, returning SolidWorksPort.
	return SolidWorksFlowPort.class;
    }
}
