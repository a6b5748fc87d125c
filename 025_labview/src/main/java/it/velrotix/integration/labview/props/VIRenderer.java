package it.velrotix.integration.labview.props;

import it.velrotix.util.props.Property;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

/**
 * Shows a VI property's value, the path of a VI inside its project, as text, with the whole path as tool tip.
 */
public class VIRenderer extends DefaultPropertyRenderer {
	private static final long serialVersionUID = 1L;

	protected void setValue(Object value) {
		super.setValue(value);
		setToolTipText(((Property) value).getValueAsText());
	}
}
