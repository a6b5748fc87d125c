/*
 * Supplies the shared parameter chooser decorator with CATIA text and icons, which it reads
 * through the node manager's resource bundle. It also ties the chooser to CatiaPort as its port
 * type.
 */
package it.velrotix.integration.catia.workflow.gui.swing;

import it.velrotix.integration.catia.props.CatiaPort;
import it.velrotix.integration.catia.workflow.library.CatiaNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class CatiaParameterChooser extends DefaultDecorator {

    private static final Icon COMMON_ROOT_ICON = CatiaNodeManager.getIcon("intro.tree.icon.commonroot");

    public String getStringFromResource(String key) {
        return CatiaNodeManager.getString(key);
    }

    public Icon getIconFromResource(String key) {
        return CatiaNodeManager.getIcon(key);
    }

    public Class<? extends IntegrationPort> getIntegrationPortClass() {
        return CatiaPort.class;
    }

}
