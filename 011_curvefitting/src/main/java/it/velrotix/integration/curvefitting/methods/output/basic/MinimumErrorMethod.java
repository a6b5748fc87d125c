/*
 * Finds the point where the input curve comes closest to the target and stores it as an
 * ErrorPoint. getOutputMethodValue returns its difference, x or y by key. It mirrors the maximum
 * search with the comparison reversed, and calculate must run before any value is read.
 */
package it.velrotix.integration.curvefitting.methods.output.basic;

import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.methods.output.DefaultOutputMethod;
import it.velrotix.integration.curvefitting.methods.output.ErrorPoint;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;

public class MinimumErrorMethod extends DefaultOutputMethod
{
    private final static String ERROR_TYPE_NOT_DEFINED = CurveFittingNodeManager.getString("curvefitting.label.output.minimum.error");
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
                throw new Exception(ERROR_TYPE_NOT_DEFINED + " " + outputKey);
        }
    }

    @Override
    public void calculate(double[] inputCurve, double[] targetCurve) throws Exception
    {
        // Starting at the largest finite double lets the first point replace it. If every
        // difference is NaN or infinite, these NaN placeholders remain.
        ErrorPoint minimumPoint = new ErrorPoint (Double.NaN, Double.NaN, Double.MAX_VALUE);
        
        checkCurveDimension(inputCurve, targetCurve);
        
        int length = inputCurve.length;
                
        for(int i = 0; i < length; i++) {
            
           final double difference = Math.abs(inputCurve[i] - targetCurve[i]);
           
           // Strict less-than keeps the first index among equal minima, so differences 2, 0, 0
           // select index 1.
           if(difference < minimumPoint.getError()) {               
               minimumPoint = new ErrorPoint(i, inputCurve[i], difference);               
           }                                 
        }  
        
        this.errorPoint = minimumPoint;
    }    
}
