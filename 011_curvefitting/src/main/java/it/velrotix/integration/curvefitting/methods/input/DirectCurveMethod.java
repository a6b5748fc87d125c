/*
 * Supplies a Y curve given directly as one double vector on a port whose curve method is DIRECT
 * and whose parameter is Y. setInputPortsFromType rejects any other method or parameter and stores
 * that same array, which getCurveMethodValue then returns. checkCurve checks that exactly one Y
 * port is present and reports the first-dimension size of the data node connected to it.
 */
package it.velrotix.integration.curvefitting.methods.input;

import it.velrotix.integration.curvefitting.methods.CurveMethodFactory;
import it.velrotix.integration.curvefitting.props.CurveFittingPort;
import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.gui.swing.CurveFittingIntrospector;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DirectCurveMethod implements CurveMethod {

	private static final String MISSING_INPUT_VECTOR_VARIABLE_FOR_DIRECT_CURVE_COMPONENT = CurveFittingNodeManager
			.getString("curvefitting.label.curve.direct.missing_vector"); //$NON-NLS-1$
	private static final String TOO_MANY_INPUT_VECTOR_VARIABLES_FOR_DIRECT_CURVE_DEFINITION_OF = CurveFittingNodeManager
			.getString("curvefitting.label.curve.direct.toomany_vectors"); //$NON-NLS-1$
	private static final String MISSING_INPUT_VECTOR_FOR_DIRECT_CURVE_DEFINITION_OF = CurveFittingNodeManager
			.getString("curvefitting.label.curve.direct.missing_curve"); //$NON-NLS-1$
	private static final String DIRECT_CURVE_TYPE_EXPECTED_FOUND_A_DIFFERENT_TYPE = CurveFittingNodeManager
			.getString("curvefitting.label.curve.direct.wrong_component"); //$NON-NLS-1$
	private static final String WRONG_DIRECT_CURVE_DATA_TYPE_VECTOR_EXPECTED_FOUND = CurveFittingNodeManager
			.getString("curvefitting.label.curve.direct.wrong_datatype"); //$NON-NLS-1$
	public static final String Y_LABEL = CurveFittingNodeManager
			.getString("curvefitting.label.curve.direct.y_values"); //$NON-NLS-1$
	private static final String OF_LABEL = CurveFittingNodeManager
			.getString("curvefitting.label.curve.direct.of"); //$NON-NLS-1$

	/**
	 * Port parameter strings must match the name Y; toString gives the localized label used in
	 * messages.
	 */
	public enum DirectCurveMethodKey {
		Y(Y_LABEL);

		private final String label;

		private DirectCurveMethodKey(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Refers to the array taken from the input map; null until a Y vector is accepted.
	 */
	private double[] curve;

	/**
	 * Each port must name the DIRECT curve method and the Y parameter, and valueOf throws
	 * IllegalArgumentException for a string that names no constant. With several Y ports, the last
	 * one iterated wins.
	 */
	@Override
	public void setInputPortsFromType(HashMap<DataPort, Object> inputPorts) throws Exception {
		for (DataPort port : inputPorts.keySet()) {
			CurveFittingPort cfPort = (CurveFittingPort) port;

			CurveMethodFactory.CurveMethodKey inputMethodKey = CurveMethodFactory.CurveMethodKey
					.valueOf(cfPort.getCurveMethodString());
			if (inputMethodKey == CurveMethodFactory.CurveMethodKey.DIRECT) {
				DirectCurveMethodKey parameterKey = DirectCurveMethodKey.valueOf(cfPort.getParameterString());
				if (parameterKey == DirectCurveMethodKey.Y) {
					Object value = inputPorts.get(port);
					if (value instanceof double[]) {
						curve = (double[]) value;
					} else {
						throw new Exception(
								WRONG_DIRECT_CURVE_DATA_TYPE_VECTOR_EXPECTED_FOUND + " " + value.getClass().getName());
					}
				} else {
					throw new Exception(MISSING_INPUT_VECTOR_VARIABLE_FOR_DIRECT_CURVE_COMPONENT);
				}
			} else {
				throw new Exception(DIRECT_CURVE_TYPE_EXPECTED_FOUND_A_DIFFERENT_TYPE + " "
						+ cfPort.getCurveMethodString());
			}
		}

		// Fails when no Y vector was stored, e.g. when a new instance gets an empty map.
		if (curve == null) {
			throw new Exception(MISSING_INPUT_VECTOR_VARIABLE_FOR_DIRECT_CURVE_COMPONENT);
		}
	}

	@Override
	public double[] getCurveMethodValue() {
		return curve;
	}

	/**
	 * Exactly one port is expected. An empty collection and more than one port each add a message,
	 * and each port whose parameter is not Y adds another, so one call can add several messages.
	 */
	@Override
	public int checkCurve(CurveFittingNode node, Collection<Port> portsForPredictY,
			CurveFittingIntrospector.CurveFittingPortType type, ArrayList<String> errorMessages) {
		if (portsForPredictY.isEmpty()) {
			errorMessages.add(MISSING_INPUT_VECTOR_FOR_DIRECT_CURVE_DEFINITION_OF + " " + type); //$NON-NLS-1$
		}

		if (portsForPredictY.size() > 1) {
			errorMessages.add(TOO_MANY_INPUT_VECTOR_VARIABLES_FOR_DIRECT_CURVE_DEFINITION_OF + " " + type); //$NON-NLS-1$
		}

		for (Port port : portsForPredictY) {
			CurveFittingPort cfPort = (CurveFittingPort) port;
			if (!DirectCurveMethodKey.Y.name().equals(cfPort.getParameterString())) {
				errorMessages
						.add(MISSING_INPUT_VECTOR_VARIABLE_FOR_DIRECT_CURVE_COMPONENT + " " + DirectCurveMethodKey.Y //$NON-NLS-1$
								+ " " + OF_LABEL + " " + type); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		// The first-dimension size of the data node feeding Y, or -1 when it is unknown.
		return getInputNodeSize(node, portsForPredictY, DirectCurveMethodKey.Y);
	}

	/**
	 * The first port whose parameter equals the key's name decides the result. It returns -1 when
	 * that port does not have exactly one connected node, when that node is not a DataNode, when
	 * its first dimension size is null, or when no port matches.
	 */
	private int getInputNodeSize(CurveFittingNode node, Collection<Port> portsForCurve, DirectCurveMethodKey type) {
		for (Port port : portsForCurve) {
			CurveFittingPort cfPort = (CurveFittingPort) port;
			if (type.name().equals(cfPort.getParameterString())) {
				if (node.nodesFromPort(cfPort).size() == 1) {
					Node inputNode = node.nodesFromPort(cfPort).get(0);
					if (inputNode instanceof DataNode) {
						DataNode inputDataNode = (DataNode) inputNode;
						return (inputDataNode.getDimensionSize(0) == null) ? -1 : inputDataNode.getDimensionSize(0);
					}
				}
				return -1;
			}
		}
		return -1;
	}

}
