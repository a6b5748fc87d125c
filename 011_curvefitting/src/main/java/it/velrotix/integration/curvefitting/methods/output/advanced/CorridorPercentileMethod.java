/*
 * Sums the point-wise absolute differences that exceed a band set as a percentage of each target
 * value's magnitude, so the tolerance scales with the target. The percentage comes from
 * setEditableAttributes, which has to run before calculate. getOutputMethodValue returns the
 * stored sum.
 */
package it.velrotix.integration.curvefitting.methods.output.advanced;

import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.methods.output.DefaultOutputMethod;
import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.editableparameters.EditableParameter;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;

import java.util.HashMap;

public class CorridorPercentileMethod extends DefaultOutputMethod
{
    private final static String CANNOT_FOUND_PERCENTILE_VALUE_PARAMETER = CurveFittingNodeManager.getString("curvefitting.label.output.corridor.percentile.error");
    public enum CorridorPercentileAttribute
    {
        PERCENTILE_VALUE;
    }
    private Double percentileValue;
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
            
            // percentileValue is a Double, so the division is floating point. With 10 and a target
            // of -50 the band is 5, and a difference of 6 adds 6. Where the target is zero, any
            // nonzero difference counts.
            if(difference > Math.abs(targetCurve[i]) * ( percentileValue / 100 )){
                sum += difference;
            }                                   
        }
        
        this.error = sum;
    }

    @Override
    public Object getOutputMethodValue(final OutputMethodFactory.OutputMethodValueKey  outputKey) throws Exception
    {
        // This returns the last sum regardless of key, or null before calculate has run.
        return error; 
    }

    @Override
    public void setEditableAttributes(
            HashMap<String, EditableParameter> editableParameters)
            throws Exception
    {
        // A missing entry fails on getDataValue. A value that is not a Double throws the localized
        // error.
        EditableParameter parameter = editableParameters.get(CorridorPercentileAttribute.PERCENTILE_VALUE.toString());
        Object parameterValue = parameter.getDataValue();
        
        if(parameterValue instanceof Double)
        {
            this.percentileValue = (Double) parameterValue;
        }
        else
        {
           throw new Exception (CANNOT_FOUND_PERCENTILE_VALUE_PARAMETER);   
        }
        
    }
    
    
}
