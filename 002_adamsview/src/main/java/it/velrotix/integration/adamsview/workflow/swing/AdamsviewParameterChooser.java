/*
 * Parameter chooser decorator for Adamsview that looks up strings and icons through
 * AdamsviewNodeManager and reports AdamsviewPort as its port type.
 */
package it.velrotix.integration.adamsview.workflow.swing;

import it.velrotix.integration.adamsview.props.AdamsviewPort;
import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

public class AdamsviewParameterChooser extends DefaultDecorator {

    /**
     * Icon loaded once, at class load, from the Adamsview resources.
     */
    private static final Icon COMMON_ROOT_ICON = AdamsviewNodeManager.getIcon(
            "adamsview.icon.16"); //$NON-NLS-1$

    /**
     * Public option codes: 1 approve, 2 cancel, -1 error.
     */
    public static final int APPROVE_OPTION = 1;

    public static final int CANCEL_OPTION = 2;

    public static final int ERROR_OPTION = -1;

    /**
     * @see it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator#getStringFromResource(java.lang.String)
     */
    public String getStringFromResource(String key) {
        // Looks the key up through AdamsviewNodeManager.
        return AdamsviewNodeManager.getString(key);
    }

    /**
     * @see it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator#getIconFromResource(java.lang.String)
     */
    public Icon getIconFromResource(String key) {
        return AdamsviewNodeManager.getIcon(key);
    }

    /**
     * @see it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator#getIntegrationPortClass()
     */
    public Class<? extends IntegrationPort> getIntegrationPortClass() {
        // The port class reported to the parameter chooser is AdamsviewPort.
        return AdamsviewPort.class;
    }
    
  

}
