/*
 * Finds the point where the input curve departs most from the target in absolute terms and keeps
 * it as an ErrorPoint. getOutputMethodValue reads the difference, x or y from it by key. calculate
 * must run first, or reading any key throws NullPointerException.
 */
package it.velrotix.integration.curvefitting.methods.output.basic;

import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.methods.output.DefaultOutputMethod;
import it.velrotix.integration.curvefitting.methods.output.ErrorPoint;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;

public class MaximumErrorMethod extends DefaultOutputMethod
{
    private final static String ERROR_OUTPUT_TYPE_NOT_DEFINED_FOR_MAX_METHOD = CurveFittingNodeManager.getString("curvefitting.label.output.maximum.error");    
    private ErrorPoint errorPoint;
    
    @Override
    public Object getOutputMethodValue(final OutputMethodFactory.OutputMethodValueKey outputKey) throws Exception 
    {
        switch(outputKey)
        {
            case ERROR:
                return errorPoint.getError();
            case POINT_X:
                return errorPoint.getX();
            case POINT_Y:
                return errorPoint.getY();
            default:
                throw new Exception(ERROR_OUTPUT_TYPE_NOT_DEFINED_FOR_MAX_METHOD + " " + outputKey);
        }
    }

    @Override
    public void calculate(double[] inputCurve, double[] targetCurve) throws Exception
    {
        // The starting error is the most negative finite double, so the first point replaces it
        // unless that point's difference is NaN.
        ErrorPoint maximumPoint = new ErrorPoint (Double.NaN, Double.NaN, -Double.MAX_VALUE);
        
        checkCurveDimension(inputCurve, targetCurve);
        
        int length = inputCurve.length;
                
        for(int i = 0; i < length; i++) {
            
           final double difference = Math.abs(inputCurve[i] - targetCurve[i]);
           
           // The strict comparison keeps the earliest index on ties: differences 1, 3, 3 select
           // index 1.
           if(difference > maximumPoint.getError()) {               
               // The point is built from the index, the input value at that index and the
               // difference.
               maximumPoint = new ErrorPoint(i, inputCurve[i], difference);               
           }                                 
        }  
        
        this.errorPoint = maximumPoint;
    } 
}
