/*
 * Contract for a metric that compares two curves. setEditableAttributes supplies any user
 * parameters beforehand, calculate computes and stores a result, and getOutputMethodValue then
 * reads that result by key.
 */
package it.velrotix.integration.curvefitting.methods.output;

import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.editableparameters.EditableParameter;

import java.util.ArrayList;
import java.util.HashMap;

public interface OutputMethod
{
   public void calculate(
           final double[] basisCurve, 
           final double[] curveToCompare) throws Exception;
   
   public Object getOutputMethodValue(
           final OutputMethodFactory.OutputMethodValueKey outputKey) throws Exception;
   
   public void setEditableAttributes(
           final HashMap<String, EditableParameter> editableParameters) 
           throws Exception;
        
   /**
    * The implementations shown append to errorMessages instead of throwing, so several problems
    * can be collected.
    */
   public void checkOutputSize(
           final int inputSize, 
           final int nodeSize, 
           final ArrayList<String> errorMessages,
           String nodeName);
}
