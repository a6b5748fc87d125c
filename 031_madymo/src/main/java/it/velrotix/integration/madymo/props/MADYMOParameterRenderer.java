package it.velrotix.integration.madymo.props;

import it.velrotix.util.props.Property;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

/**
 * Draws a MADYMO parameter property: the name of the deck parameter or peak-file result that its
 * port stands for, empty for no port.
 */
public class MADYMOParameterRenderer extends DefaultPropertyRenderer {

	private static final long serialVersionUID = 1L;

	protected String getText(Property property) {
		MADYMOPort port = (MADYMOPort) property.getValueAsObject();
		return port == null ? "" : port.getParamName();
	}
}
