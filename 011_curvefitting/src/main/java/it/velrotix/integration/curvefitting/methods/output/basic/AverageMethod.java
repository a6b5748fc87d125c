/*
 * Computes the mean absolute difference between the two curves. calculate stores it, and it is
 * read back only under the ERROR key.
 */
package it.velrotix.integration.curvefitting.methods.output.basic;

import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.methods.output.DefaultOutputMethod;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;

public class AverageMethod  extends DefaultOutputMethod
{        
    private final static String ERROR_OUTPUT_TYPE_NOT_DEFINED_FOR_AVERAGE_METHOD = CurveFittingNodeManager.getString("curvefitting.label.output.average.error");
    private Double error;

    @Override
    public void calculate(double[] inputCurve, double[] targetCurve) throws Exception
    {        
        checkCurveDimension(inputCurve, targetCurve);
                
        int length = inputCurve.length;
        
        double differences = 0;

        for(int i = 0; i < length; i++)
        {            
           differences += Math.abs(inputCurve[i] - targetCurve[i]);            
        }
        
        // checkCurveDimension guarantees that length is positive, so this never divides by zero.
        // Input {1,3} against target {2,5} gives (1+2)/2 = 1.5.
        this.error = differences / length;
    }


    @Override
    public Object getOutputMethodValue(final OutputMethodFactory.OutputMethodValueKey outputKey) throws Exception 
    {
        // Any other key throws, with the key appended to the message. Before calculate has run,
        // the ERROR key yields null.
        switch(outputKey)
        {
            case ERROR:
                return this.error;
            default:
                throw new Exception(ERROR_OUTPUT_TYPE_NOT_DEFINED_FOR_AVERAGE_METHOD + " " + outputKey);
        }
    }   
}
