/*
 * Maps port settings to output computations. Each output port carries one string naming an
 * OutputMethodKey and another naming an OutputMethodValueKey. The method key selects one of ten
 * OutputMethod classes, and the value key selects which of its results the job reads after
 * calculate. checkOutputSize is the validation path: for each port from getPorts(3), it builds the
 * port's method and lets it compare the input size with the size of the single data node connected
 * to that port.
 */
package it.velrotix.integration.curvefitting.methods;

import it.velrotix.integration.curvefitting.methods.output.OutputMethod;
import it.velrotix.integration.curvefitting.methods.output.advanced.CorridorAbsoluteMethod;
import it.velrotix.integration.curvefitting.methods.output.advanced.CorridorPercentileMethod;
import it.velrotix.integration.curvefitting.methods.output.basic.AverageMethod;
import it.velrotix.integration.curvefitting.methods.output.basic.CoefficientOfDeterminationMethod;
import it.velrotix.integration.curvefitting.methods.output.basic.MaximumErrorMethod;
import it.velrotix.integration.curvefitting.methods.output.basic.MeanSquareErrorMethod;
import it.velrotix.integration.curvefitting.methods.output.basic.MinimumErrorMethod;
import it.velrotix.integration.curvefitting.methods.output.basic.ResidualRelativeMethod;
import it.velrotix.integration.curvefitting.methods.output.basic.ResidualsAbsoluteMethod;
import it.velrotix.integration.curvefitting.methods.output.curves.CurveAsOutputMethod;
import it.velrotix.integration.curvefitting.props.CurveFittingPort;
import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;

import java.util.ArrayList;
import java.util.Collection;

public class OutputMethodFactory {
    private static final String UNKNOWN_CURVE_FITTING_METHOD = CurveFittingNodeManager.getString("curvefitting.label.curve.no_type.error");

    /**
     * Each constant maps to exactly one class in createOutputMethod.
     */
    public enum OutputMethodKey{
        AVG,
        MAX,
        MIN,
        MSE,
        COEFFICIENT_DETERMINATION,
        CORRIDOR_ABS,
        CORRIDOR_PERC,
        RESIDUAL_ABS,
        RESIDUAL_REL,
        CURVE_FORWARD
    }

    /**
     * Names which result of a calculated OutputMethod a port receives.
     */
    public enum OutputMethodValueKey{
        ERROR,
        POINT_X,
        POINT_Y,
        INPUT_CURVE,
        TARGET_CURVE
    }

    public static OutputMethodFactory getFactory(){
        return new OutputMethodFactory();
    }

    public OutputMethod createOutputMethod(OutputMethodKey outputMethodKey){
        switch(outputMethodKey){
            case AVG:
                return new AverageMethod();
            case MIN:
                return new MinimumErrorMethod();
            case MAX:
                return new MaximumErrorMethod();
            case COEFFICIENT_DETERMINATION:
                return new CoefficientOfDeterminationMethod();
            case MSE:
                return new MeanSquareErrorMethod();
            case CORRIDOR_ABS:
                return new CorridorAbsoluteMethod();
            case CORRIDOR_PERC:
                return new CorridorPercentileMethod();
            case RESIDUAL_ABS:
                return new ResidualsAbsoluteMethod();
            case RESIDUAL_REL:
                return new ResidualRelativeMethod();
            case CURVE_FORWARD:
                return new CurveAsOutputMethod();
            default:
                // Reached only if a constant lacks a case; the message reuses the curve factory's
                // "no_type" resource text.
                throw new IllegalArgumentException(UNKNOWN_CURVE_FITTING_METHOD + " " + outputMethodKey);
        }
    }

    public OutputMethodValueKey getOutputValueKey(CurveFittingPort curveFittingPort){
        String outputMethodValueKeyString = curveFittingPort.getOutputMethodValueString();
        // valueOf matches exact constant names only: an unknown name throws
        // IllegalArgumentException, and null throws NullPointerException.
        return OutputMethodValueKey.valueOf(outputMethodValueKeyString);
    }

    public OutputMethodKey getOutputMethodKey(CurveFittingPort curveFittingPort){
        String outputMethodKeyString = curveFittingPort.getOutputMethodString();
        return OutputMethodKey.valueOf(outputMethodKeyString);
    }

    /**
     * An exception on one port adds a message for that port, and the remaining ports are still
     * checked.
     */
    public void checkOutputSize(CurveFittingNode node,int inputSize, ArrayList<String> errorMessages){
        try{
            Collection<Port> ports = node.getPorts(3);
            for (Port port : ports){
                try{
                CurveFittingPort cfPort = (CurveFittingPort)port;

                OutputMethodKey outputMethodKey = getOutputMethodKey(cfPort);
                OutputMethod outputMethod = createOutputMethod(outputMethodKey);

                int nodeSize;
                // Ports connected to no node, to several nodes, or to a node that is not a
                // DataNode are skipped without any message.
                if (node.nodesFromPort(cfPort).size() == 1){
                    Node outputNode = node.nodesFromPort(cfPort).get(0);
                    if (outputNode instanceof DataNode){
                        DataNode outputDataNode = (DataNode)outputNode;
                        // A null size for dimension 0 is passed on as -1, which also avoids
                        // unboxing a null Integer. For example, an undefined dimension gives
                        // nodeSize -1.
                        nodeSize = (outputDataNode.getDimensionSize(0) == null)?-1:outputDataNode.getDimensionSize(0);
                        outputMethod.checkOutputSize(inputSize, nodeSize, errorMessages, outputDataNode.getName());
                    }
                }
                }catch (Exception e){
                    // The toString form keeps the exception class in the message, so an unknown
                    // method name appears as IllegalArgumentException text.
                    errorMessages.add(e.toString());
                }
            }
        }catch (Exception e){
            // Only failures outside the per-port body, such as getPorts itself, reach this catch,
            // and they end the whole check.
            errorMessages.add(e.toString());
        }
    }


}
