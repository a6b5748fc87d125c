/*
 * Computes the coefficient of determination of the input curve against the target. It is one minus
 * the ratio of the residual sum of squares to the target's total sum of squares around its mean.
 * The result is stored by calculate and returned only for the ERROR key.
 */
package it.velrotix.integration.curvefitting.methods.output.basic;

import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.methods.output.DefaultOutputMethod;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;

public class CoefficientOfDeterminationMethod extends DefaultOutputMethod
{
    private final static String ERROR_TYPE_NOT_DEFINED_FOR_COEF_DET_METHOD = CurveFittingNodeManager.getString("curvefitting.label.output.coefdet.error");

    private Double error;
    
    @Override
    public void calculate(
            final double[] inputCurve, 
            final double[] targetCurve) throws Exception
    {   
        checkCurveDimension(inputCurve, targetCurve);
        
        int length = targetCurve.length;
        double differences = 0;

        for(int i = 0; i < length; i++)
        {           
            differences += targetCurve[i];        
        }
        
        // This is the mean of the target only; the input curve plays no part in it.
        double mean = differences / Double.valueOf(length);
        
        double totalSumSquare = 0;
        double residualSumSquare = 0;

        for(int i = 0; i < length; i++)
        {           
           totalSumSquare += Math.pow(targetCurve[i] - mean, 2);
           residualSumSquare +=  Math.pow(inputCurve[i] - targetCurve[i], 2);
        }
                       
        // Target {1,3} has mean 2 and a total of 2, and input {1,2} leaves a residual of 1, giving
        // 1 - 0.5 = 0.5. A flat target makes the total zero, so the double division yields NaN or
        // negative infinity instead of throwing.
        this.error = 1 - (residualSumSquare / totalSumSquare);                
    }

    @Override
    public Object getOutputMethodValue(final OutputMethodFactory.OutputMethodValueKey outputKey) throws Exception 
    {
        switch(outputKey)
        {
            case ERROR:
                return this.error;
            default:
                throw new Exception(ERROR_TYPE_NOT_DEFINED_FOR_COEF_DET_METHOD + " " + outputKey);
        }
    }   
}
