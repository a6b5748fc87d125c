/*
 * Base for the curve comparison metrics. Subclasses call its shared precondition check at the
 * start of calculate. It also supplies empty setEditableAttributes and checkOutputSize, so a
 * metric without parameters or per-point output needs to override neither.
 */
package it.velrotix.integration.curvefitting.methods.output;

import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.editableparameters.EditableParameter;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class DefaultOutputMethod implements OutputMethod
{
    /**
     * Each message is looked up once, when the class loads, through the node manager's string
     * lookup.
     */
    private final static String ERROR_INPUT_AND_TARGET_DIFFERENT_SIZE = CurveFittingNodeManager.getString("curvefitting.label.output.different_size.error");
    private final static String ERROR_TARGET_HAVE_NO_ELEMENTS = CurveFittingNodeManager.getString("curvefitting.label.output.empty_target.error");
    private final static String ERROR_INPUT_HAVE_NO_ELEMENTS = CurveFittingNodeManager.getString("curvefitting.label.output.empty_inpui.error");
    
    protected void checkCurveDimension(
            final double[] inputCurve,
            final double[] targetCurve) throws Exception
    {                
        // The checks run in this order, so two empty arrays report the empty input rather than a
        // size mismatch. A null array fails with NullPointerException when its length is read.
        if(inputCurve.length == 0)
        {
            throw new Exception(ERROR_INPUT_HAVE_NO_ELEMENTS);
        }
        if(targetCurve.length == 0)
        {
            throw new Exception(ERROR_TARGET_HAVE_NO_ELEMENTS);
        }
        if (inputCurve.length != targetCurve.length)
        {
             throw new Exception(ERROR_INPUT_AND_TARGET_DIFFERENT_SIZE);
        }
    }

    @Override
    public void setEditableAttributes(HashMap<String, EditableParameter> editableParameters)
            throws Exception
    {
    }

    /**
     * This does nothing by default. Only the metrics whose output is one value per point override
     * it to report a size mismatch.
     */
    @Override
    public void checkOutputSize(
            int inputSize, 
            int nodeSize, 
            ArrayList<String> errorMessages,
            String nodeName) 
    {
    }       
}
