/*
 * Adapts the generic parameter chooser to Abaqus. Text and icons resolve through
 * ABAQUSNodeManager's resource bundle, ports are identified as ABAQUSPort, and only output
 * variable trees receive a details panel.
 */
package it.velrotix.integration.abaqus.workflow.gui.swing;

import it.velrotix.integration.abaqus.props.ABAQUSPort;
import it.velrotix.integration.abaqus.workflow.gui.swing.editableparameters.ABAQUSEditableParametersDetails;
import it.velrotix.integration.abaqus.workflow.library.ABAQUSNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;

import javax.swing.Icon;

import org.w3c.dom.Element;

/**
 * <p>Abaqus specific parameter chooser decorator</p>
 * 
 */
public class ABAQUSParameterChooser extends DefaultDecorator {

	public static final int APPROVE_OPTION = 1;
	public static final int CANCEL_OPTION = 2;
	public static final int ERROR_OPTION = -1;

	private static final Icon COMMON_ICON = ABAQUSNodeManager.getIcon("abaqus.icon.common.tree");

	public ABAQUSParameterChooser() {
		super();
	}

	@Override
	public String getStringFromResource(String key) {
		// Delegates to the shared bundle; a key absent from it makes ResourceBundle throw
		// MissingResourceException rather than return null.
		return ABAQUSNodeManager.getString(key);
	}

	@Override
	public Icon getIconFromResource(String key) {
		return ABAQUSNodeManager.getIcon(key);
	}

	@Override
	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		return ABAQUSPort.class;
	}

	@Override
	public ParameterChooserDecorator.TreeDetails getVarTreeDetailComponent(boolean isInput, Element introXML) {
		// Output trees get an editable-parameters panel built from the introspection XML; for
		// input trees null is returned, so no detail component is offered.
		if (!isInput) {
			return new ABAQUSEditableParametersDetails(introXML);
		} else {
			return null;
		}
	}

}
