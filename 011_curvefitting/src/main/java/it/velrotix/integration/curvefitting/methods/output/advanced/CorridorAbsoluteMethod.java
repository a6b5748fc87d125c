/*
 * Sums the point-wise absolute differences that fall outside a fixed band around the target curve.
 * The band half-width comes from setEditableAttributes, which must run before calculate.
 * getOutputMethodValue returns the stored sum.
 */
package it.velrotix.integration.curvefitting.methods.output.advanced;

import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.methods.output.DefaultOutputMethod;
import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.editableparameters.EditableParameter;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;

import java.util.HashMap;

public class CorridorAbsoluteMethod extends DefaultOutputMethod
{
    private final static String CANNOT_FOUND_ABSOLUTE_VALUE_PARAMETER = CurveFittingNodeManager.getString("curvefitting.label.output.corridor.absolute.error");
    public enum CorridorAbsoluteAttribute
    {
        ABSOLUTE_VALUE;
    }
    /**
     * This stays null until setEditableAttributes succeeds. calculate unboxes it, so calling
     * calculate first throws NullPointerException.
     */
    private Double absoluteValue;
    private Double error;
    
    @Override
    public void calculate(double[] inputCurve, double[] targetCurve)
            throws Exception
    {
        checkCurveDimension(inputCurve, targetCurve);
        
        double sum = 0;
        int length = inputCurve.length;

        for(int i = 0; i < length; i++) 
        {
            double difference = Math.abs(inputCurve[i] - targetCurve[i]);
            
            // The whole difference is added, not just the part beyond the band: with a band of
            // 0.5, differences 0.2 and 1.0 give 1.0. A difference exactly equal to the band counts
            // as inside.
            if(difference > absoluteValue){
                sum += difference;
            }                                   
        }
        
        this.error = sum;
    }

    @Override
    public Object getOutputMethodValue(final OutputMethodFactory.OutputMethodValueKey  outputKey) throws Exception
    {
        // The key is ignored. This returns the sum from the last calculate, or null before any
        // call.
        return error; 
    }
    
    @Override
    public void setEditableAttributes(
            HashMap<String, EditableParameter> editableParameters)
            throws Exception
    {
        EditableParameter parameter = editableParameters.get(CorridorAbsoluteAttribute.ABSOLUTE_VALUE.toString());
        Object parameterValue = parameter.getDataValue();
        
        // A missing map entry leaves parameter null, which fails on getDataValue. A value that is
        // not a Double throws the localized error.
        if(parameterValue instanceof Double)
        {
            this.absoluteValue = (Double) parameterValue;
        }
        else
        {
            throw new Exception (CANNOT_FOUND_ABSOLUTE_VALUE_PARAMETER);   
        }
    }   
}
