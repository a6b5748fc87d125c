/*
 * Produces one absolute difference per point and returns the whole array from
 * getOutputMethodValue, whatever key is passed. Because the output is as long as the curves,
 * checkOutputSize records a message naming the node when the node size and the input size differ.
 */
package it.velrotix.integration.curvefitting.methods.output.basic;

import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.methods.output.DefaultOutputMethod;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;

import java.util.ArrayList;

public class ResidualsAbsoluteMethod extends DefaultOutputMethod
{
    private final static String ERROR_MISMATCH_SIZE_INPUT_CURVE_RESIDUALS_ABS = CurveFittingNodeManager.getString("curvefitting.label.output.abs_res.size.error");
    
    private double[] residuals;
    
    @Override
    public void calculate(
            double[] inputCurve, 
            double[] targetCurve)
            throws Exception
    {   
        checkCurveDimension(inputCurve, targetCurve);
        
        int length = inputCurve.length;
        
        // The array is reallocated on every calculate call; before the first call the field is
        // null.
        residuals = new double[length];
        
        for(int i = 0; i < length; i++) 
        {
           residuals[i] = Math.abs( inputCurve[i] - targetCurve[i]);                                  
        }  
    }

    @Override
    public Object getOutputMethodValue(final OutputMethodFactory.OutputMethodValueKey  outputKey) throws Exception
    {
        return residuals; 
    }
    
    
    @Override
    public void checkOutputSize(
            int inputSize, 
            int nodeSize, 
            ArrayList<String> errorMessages,
            String nodeName) 
    {
        // Either size being -1 skips the comparison. A mismatch appends to errorMessages instead
        // of throwing.
        if(inputSize != -1 && 
           nodeSize != -1 &&
           inputSize != nodeSize)
        {
            errorMessages.add(ERROR_MISMATCH_SIZE_INPUT_CURVE_RESIDUALS_ABS + ": " + nodeName); 
        }
    }
}
