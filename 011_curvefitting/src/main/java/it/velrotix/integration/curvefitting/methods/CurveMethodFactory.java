/*
 * Turns a set of typed ports into a curve. Ports are first filtered down to those whose port-type
 * string matches the requested type. The curve-method string on the first matching port then
 * selects either a DirectCurveMethod or a BezierCurveMethod. That method either validates the
 * node's ports (checkCurve) or computes the curve values from the job's input map (getCurve). The
 * factory holds no state, and each getFactory call returns a new instance.
 */
package it.velrotix.integration.curvefitting.methods;

import it.velrotix.integration.curvefitting.methods.input.BezierCurveMethod;
import it.velrotix.integration.curvefitting.methods.input.CurveMethod;
import it.velrotix.integration.curvefitting.methods.input.DirectCurveMethod;
import it.velrotix.integration.curvefitting.props.CurveFittingPort;
import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.gui.swing.CurveFittingIntrospector;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.Port;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class CurveMethodFactory{
    private static final String MISSING_INPUT_VECTOR_VARIABLE_FOR = CurveFittingNodeManager.getString("curvefitting.label.curve.no_vector.error");
    private static final String UNKNOWN_CURVE_DEFINITION = CurveFittingNodeManager.getString("curvefitting.label.curve.no_type.error");

    public enum CurveMethodKey{
        DIRECT,
        BEZIER
    }

    public static CurveMethodFactory getFactory(){
        return new CurveMethodFactory();
    }

    private CurveMethod createCurveMethod(CurveMethodKey curveMethodKey) throws Exception{
        switch(curveMethodKey){
            case DIRECT:
               return new DirectCurveMethod();
            case BEZIER:
                return new BezierCurveMethod();
            default:
                // Reached only if a constant is added to CurveMethodKey without a matching case.
                throw new Exception(UNKNOWN_CURVE_DEFINITION + " " + curveMethodKey);
        }
    }

    public int checkCurve(CurveFittingNode node, CurveFittingIntrospector.CurveFittingPortType type, ArrayList<String> errorMessages){
        Collection<Port> ports =  node.getPorts(1);
        Collection<Port> portsForCurve = getPortsSubSetFromType(ports,type);

        // An empty subset records a message but does not return. The key lookup below then throws
        // on the empty set, the catch returns -1, and exactly one message is recorded for this
        // case.
        if (portsForCurve.isEmpty()){
            errorMessages.add(MISSING_INPUT_VECTOR_VARIABLE_FOR  + " " + type);
        }

        CurveMethodKey curveMethodKey;
        try{
            curveMethodKey = getCurveMethodKeyFromPorts(portsForCurve,type);
            CurveMethod curveMethod = createCurveMethod(curveMethodKey);
            return curveMethod.checkCurve(node,portsForCurve,type,errorMessages);
        } catch (Exception e){
              return -1;
        }
   }

    private Collection<Port> getPortsSubSetFromType(Collection<Port> ports, CurveFittingIntrospector.CurveFittingPortType portType){
        Collection<Port> resultPorts = new ArrayList<Port>();
    	Iterator<Port> iterator = ports.iterator();
    	while (iterator.hasNext()){
            Port port = iterator.next();
            CurveFittingPort cfPort = (CurveFittingPort)port;
            // If the type string names no CurveFittingPortType, valueOf throws
            // IllegalArgumentException; a port that is not a CurveFittingPort makes the cast
            // throw. From checkCurve, both propagate, because the call at the start of checkCurve
            // sits outside its try.
            if (portType == CurveFittingIntrospector.CurveFittingPortType.valueOf(cfPort.getPortTypeString())){
    		resultPorts.add(port);
            }
    	}
    	return resultPorts;
    }

    /**
     * Unlike checkCurve, this method lets every failure propagate to the caller, including an
     * empty port subset or an unknown method name.
     */
    public double[] getCurve(HashMap<DataPort, Object>  inputPorts, CurveFittingIntrospector.CurveFittingPortType type) throws Exception{
        HashMap<DataPort, Object> portsForCurve = getPortsSubSetFromType(inputPorts,type);
        CurveMethodKey curveMethodKey;

        curveMethodKey = getCurveMethodKeyFromPorts(portsForCurve.keySet(),type);
        CurveMethod curveMethod = createCurveMethod(curveMethodKey);

        // Only the entries of the requested type, with their values, are handed to the curve
        // method before its value is read.
        curveMethod.setInputPortsFromType(portsForCurve);

        return curveMethod.getCurveMethodValue();
    }

    private HashMap<DataPort, Object> getPortsSubSetFromType(HashMap<DataPort, Object> inputPorts, CurveFittingIntrospector.CurveFittingPortType portType){
        HashMap<DataPort, Object> resultPorts = new HashMap<DataPort, Object>();
    	Iterator<DataPort> iterator = inputPorts.keySet().iterator();
    	while (iterator.hasNext()){
                DataPort dataPort = iterator.next();
                Object obj = inputPorts.get(dataPort);
                CurveFittingPort cfPort = (CurveFittingPort)dataPort;
                if (portType == CurveFittingIntrospector.CurveFittingPortType.valueOf(cfPort.getPortTypeString())){
                    resultPorts.put(dataPort, obj);
                }
    	}
    	return resultPorts;
    }

    /**
     * Only the first port's curve-method string is read. For example, if the INPUT ports carry
     * DIRECT and BEZIER, whichever comes first in the collection's iteration order wins; for a
     * HashMap key set, that is not insertion order.
     */
    private CurveMethodKey getCurveMethodKeyFromPorts(Collection< ? extends Port> inputPorts, CurveFittingIntrospector.CurveFittingPortType type) throws Exception {
        if (inputPorts.iterator().hasNext()){
            Port justOne = inputPorts.iterator().next();
            CurveFittingPort cfPort = (CurveFittingPort)justOne;
            return CurveMethodKey.valueOf(cfPort.getCurveMethodString());
        } else {
            throw new Exception(MISSING_INPUT_VECTOR_VARIABLE_FOR + " " + type);
        }
    }

}
