package it.velrotix.integration.easydriver.prop;

import it.velrotix.util.props.Property;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;
import it.velrotix.workflow.NamePort;

/**
 * Renders an {@link EasyDriverProperty}: the label of the port it holds, an empty cell where it holds none.
 */
public class EasyDriverRenderer extends DefaultPropertyRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getText(Property property) {
		Object port = property.getValueAsObject();
		return port instanceof NamePort ? ((NamePort) port).getLabel() : "";
	}
}
