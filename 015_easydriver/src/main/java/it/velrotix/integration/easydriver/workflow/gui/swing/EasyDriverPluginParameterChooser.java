/*
 * Parameter chooser decorator for EasyDriver plugin nodes: it limits the chooser to
 * EasyDriverPluginPort, reads its strings and icons from EasyDriverNodeManager, and turns
 * refreshing off.
 */
package it.velrotix.integration.easydriver.workflow.gui.swing;

import it.velrotix.integration.easydriver.prop.EasyDriverPluginPort;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class EasyDriverPluginParameterChooser extends DefaultDecorator {

    @Override
    public Class<? extends IntegrationPort> getIntegrationPortClass(){
        return EasyDriverPluginPort.class;
    }
	@Override
	public String getStringFromResource(String key) {
		return EasyDriverNodeManager.getString(key);
	}

	@Override
	public Icon getIconFromResource(String key) {
		return EasyDriverNodeManager.getIcon(key);
	}

    /**
     * Returning false disables refresh for choosers built with this decorator.
     */
    @Override
    public boolean isRefreshEnabled(){
        return false;
    }
}
