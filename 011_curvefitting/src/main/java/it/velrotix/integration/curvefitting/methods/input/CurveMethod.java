/*
 * Common contract for producing a Y curve: checkCurve validates the ports, setInputPortsFromType
 * fills the curve from port values, and getCurveMethodValue then returns it.
 */
package it.velrotix.integration.curvefitting.methods.input;

import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.gui.swing.CurveFittingIntrospector;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.Port;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public interface CurveMethod {

	void setInputPortsFromType(HashMap<DataPort, Object> inputPorts) throws Exception;

	double[] getCurveMethodValue();

	/**
	 * Adds messages to errorMessages and returns the expected curve length; both implementations
	 * here return -1 when it is unknown.
	 */
	int checkCurve(CurveFittingNode node, Collection<Port> portsForCurve,
			CurveFittingIntrospector.CurveFittingPortType type, ArrayList<String> errorMessages);
}
