/*
 * Computes the mean of the squared point-wise differences. calculate stores it, and it is returned
 * only for the ERROR key.
 */
package it.velrotix.integration.curvefitting.methods.output.basic;

import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.methods.output.DefaultOutputMethod;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;

public class MeanSquareErrorMethod extends DefaultOutputMethod
{        
    private final static String ERROR_TYPE_NOT_DEFINED = CurveFittingNodeManager.getString("curvefitting.label.output.mse.error");

    private Double error;    

    @Override
    public void calculate(
            final double[] inputCurve, 
            final double[] targetCurve) throws Exception
    {        
        checkCurveDimension(inputCurve, targetCurve);
        
        int length = inputCurve.length;        
        double meanSquareSum = 0;

        for (int i = 0; i < length; i++) 
        {
            // Squaring weights large deviations more heavily: input {1,3} against {2,5} gives (1 +
            // 4) / 2 = 2.5.
            meanSquareSum += Math.pow(inputCurve[i] - targetCurve[i], 2);
        }
        // length is at least one after checkCurveDimension, so this never divides by zero.
        this.error = meanSquareSum / length;
    }

    @Override
    public Object getOutputMethodValue(final OutputMethodFactory.OutputMethodValueKey outputKey) throws Exception 
    {
        // Any other key throws, with the key appended. Before calculate has run, the ERROR key
        // yields null.
        switch(outputKey)
        {
            case ERROR:
                return this.error;
            default:
                throw new Exception(ERROR_TYPE_NOT_DEFINED + " " + outputKey);
        }
    }    
}
