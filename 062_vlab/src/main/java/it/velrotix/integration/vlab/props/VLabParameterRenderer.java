package it.velrotix.integration.vlab.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

/**
 * Renders the VLab parameter chosen for a connector row and keeps the data type of the row's data node, which the
 * parameter chooser offers parameters for.
 */
public class VLabParameterRenderer extends DefaultPropertyRenderer {
	private static final long serialVersionUID = 1L;

	private final Class<?> dataClass;

	public VLabParameterRenderer(Class<?> dataClass) {
		this.dataClass = dataClass;
	}

	/** @return the data type of the connected data node */
	public Class<?> getDataClass() {
		return dataClass;
	}
}
