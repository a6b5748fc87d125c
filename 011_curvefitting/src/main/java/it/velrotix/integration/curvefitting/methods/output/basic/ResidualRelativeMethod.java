/*
 * Produces one residual per point: the absolute difference divided by the target curve's range, so
 * values from curves of different scale can be compared. calculate first scans for the target's
 * extremes, rejects a flat target, then fills the array that getOutputMethodValue returns for any
 * key. checkOutputSize flags a node whose size differs from the input size, because this output
 * has one entry per point.
 */
package it.velrotix.integration.curvefitting.methods.output.basic;

import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.methods.output.DefaultOutputMethod;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;

import java.util.ArrayList;

public class ResidualRelativeMethod extends DefaultOutputMethod
{
    private final static String ERROR_MISMATCH_SIZE_INPUT_CURVE_RESIDUALS_REL = CurveFittingNodeManager.getString("curvefitting.label.output.rel_res.size.error");
    private final static String ERROR_FLAT_TARGET_CURVE = CurveFittingNodeManager.getString("curvefitting.label.output.rel_res.target.flat");

    private double[] residuals;
    
    @Override
    public void calculate(
            double[] inputCurve, 
            double[] targetCurve)
            throws Exception
    {   
        checkCurveDimension(inputCurve, targetCurve);
        
        int length = inputCurve.length;        
        // A new array is allocated on each call, so an array returned earlier is not overwritten.
        residuals = new double[length];
        
        double maxTarget = -Double.MAX_VALUE;
        double minTarget = Double.MAX_VALUE;
        
        for(int i = 0; i < length; i++)
        {
            if(targetCurve[i] > maxTarget)
            {
                maxTarget = targetCurve[i];
            }
            
            if(targetCurve[i] < minTarget)
            {
                minTarget = targetCurve[i];
            }
        }
        
        // Equal extremes mean a zero range, which would divide every residual by zero, so an
        // exception is thrown instead.
        if (maxTarget == minTarget)
        {
            throw new Exception (ERROR_FLAT_TARGET_CURVE);
        }
        
        for(int i = 0; i < length; i++) 
        {
            // Target {2,6,4} has a range of 4, so an input of 3 at the first point gives |1/4| =
            // 0.25.
            residuals[i] = Math.abs( (inputCurve[i] - targetCurve[i]) / (maxTarget - minTarget));                           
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
        // A size of -1 on either side skips the check.
        if(inputSize != -1 && 
           nodeSize != -1 &&
           inputSize != nodeSize)
        {
            errorMessages.add(ERROR_MISMATCH_SIZE_INPUT_CURVE_RESIDUALS_REL + ": " + nodeName); 
        }
    }
}
