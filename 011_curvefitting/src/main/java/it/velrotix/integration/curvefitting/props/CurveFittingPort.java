/*
 * Extends IntegrationPort with a map of editable parameters, keyed by each parameter's own key.
 * When built from a nanoxml element, each EDITABLE child is read into the map, and toXMLElement
 * writes the entries back as children; the DOM constructor leaves the map empty. calculatePort
 * hands this port's map to the port the superclass builds. Equality compares five string
 * attributes plus the parameter maps, while hashCode uses only the five strings, so equal ports
 * always hash alike.
 */
package it.velrotix.integration.curvefitting.props;

import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.editableparameters.EditableParameter;
import it.velrotix.integration.utils.props.IntegrationPort;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class CurveFittingPort extends IntegrationPort {

	/**
	 * Starts empty. setEditableParameter replaces it by reference, not by copy.
	 */
	private HashMap<String,EditableParameter> editableParameters = new HashMap<String,EditableParameter>();

	public CurveFittingPort(XMLElement node) throws ClassNotFoundException, MalformedObjectNameException, OpenDataException {
		super(node);
		// Runs after super so the base attributes already exist. A parse failure is printed and
		// the entries read before it are kept.
		loadEditableParameters(node);
		
	}
	
	public CurveFittingPort(Element node) throws MalformedObjectNameException,
			OpenDataException, ClassNotFoundException {
	     // No EDITABLE children are read here, so the map stays empty.
	     super(node);

	}
	
    @Override
	protected IntegrationPort calculatePort(Element n)
		throws ClassNotFoundException, NoSuchMethodException,
		InstantiationException, IllegalAccessException,
		InvocationTargetException {
    	CurveFittingPort port= (CurveFittingPort)super.calculatePort(n);
    	// The new port gets this very map, so changes to parameters through either port are
    	// visible in both.
    	port.setEditableParameter(getEditableParameters());
    	return port;
    }
	
	public boolean equals(Object obj) {
		if (obj instanceof CurveFittingPort) {
			CurveFittingPort otherPort = (CurveFittingPort) obj;
			// Absent attributes read as empty strings, so two ports that both lack an attribute
			// still match on it.
			boolean validFirstString = getOutputMethodValueString().equals(otherPort.getOutputMethodValueString());
			boolean validSecondString = getOutputMethodString().equals(otherPort.getOutputMethodString());
			boolean validThirdString = getCurveMethodString().equals(otherPort.getCurveMethodString());
			boolean validFourthString = getPortTypeString().equals(otherPort.getPortTypeString());
			boolean validFifthString = getParameterString().equals(otherPort.getParameterString());
			boolean validateFunction = isSameEditableParameters(otherPort.getEditableParameters());
			return validSecondString && validFifthString && validFirstString
					&& validFourthString && validThirdString && validateFunction;
		}
		return false;
	}

    
    /**
     * Sizes are compared first; then every key here must exist in the other map with a parameter
     * equal by EditableParameter.equals.
     */
    private boolean isSameEditableParameters(
			HashMap<String, EditableParameter> toCompareEditableParameter) {
		
    	// Both maps must hold the same number of keys, and every key of this map must be present
    	// in the other with an equal parameter.
    	if (editableParameters.size()!=toCompareEditableParameter.size())
    		return false;
    	for (String key:editableParameters.keySet()){
    		if(!toCompareEditableParameter.containsKey(key))
    			return false;
    		EditableParameter toCompareParameter=toCompareEditableParameter.get(key);
    		EditableParameter originalParameter=editableParameters.get(key);
    		if (!toCompareParameter.equals(originalParameter))
    			return false;
    	}
		return true;
	}

	public int hashCode(){
    	// The parameter map is left out. This stays consistent with equals, because ports equal
    	// under equals share all five strings.
    	return (getOutputMethodValueString()+getOutputMethodString()+getParameterString()+getPortTypeString()+getCurveMethodString()).hashCode();
    }
    
    
    public String getOutputMethodValueString(){
    	// An absent key gives the empty string; a stored value that is not a String fails with
    	// ClassCastException on the cast.
    	Object att=attributes.get("output");
    	if (att==null)
    		return "";
    	return (String)att;
    }
    

    public String getPortTypeString(){
    	Object att=attributes.get("type");
    	if (att==null)
    		return "";
    	return (String)att;
    }
    
    
 
    public String getOutputMethodString(){
    	Object att=attributes.get("method");
    	if (att==null)
    		return "";
    	return (String)att;
    }
    
 
    public String getCurveMethodString(){
    	Object att=attributes.get("curve");
    	if (att==null)
    		return "";
    	return (String)att;
    }
    
    
    public String getParameterString(){
    	Object att=attributes.get("parameter");
    	if (att==null)
    		return "";
    	return (String)att;
    }
    
    
   
    public void setEditableParameter(HashMap<String,EditableParameter> editableParameters){
    	this.editableParameters=editableParameters;
    }
    
    public Double getEditableAttribute(String equation) 
		throws Exception{
		EditableParameter parameter=editableParameters.get(equation);
		// Only a parameter whose data type is exactly Double.class is returned; any other type
		// raises the checked exception below.
		if (parameter.getDataType().equals(Double.class)){
			return (Double)parameter.getDataValue();
		}
		
		throw new Exception(
			"ERROR: wrong datatype value for port parameter <"+equation+">");
	}

	private void loadEditableParameters(XMLElement previous){
    	try{
    		// Each EDITABLE child becomes one entry; a later child with the same key replaces an
    		// earlier one.
    		Iterator<XMLElement> it=previous.getAllChildrenByTagName("EDITABLE").iterator();
    		while (it.hasNext()){
    			XMLElement node=it.next();
    			EditableParameter editable=new EditableParameter(node);
    			editableParameters.put(editable.getKey(),editable);
    		}
    	}catch (Exception e) {
			e.printStackTrace();
		}
    }

	private void saveEditableParameters(XMLElement father){
    	try {
    		// Entries follow HashMap iteration order, so the order of the written children is not
    		// fixed.
    		Iterator<String> it=editableParameters.keySet().iterator();
    		while (it.hasNext()){
    			EditableParameter parameter=editableParameters.get(it.next());
    			XMLElement elem=parameter.toXMLElement();
    			father.addChild(elem);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	
	@Override
	public XMLElement toXMLElement(){
		XMLElement node=super.toXMLElement();
		// Parameters are appended after the superclass has built the element, in the form
		// loadEditableParameters reads back.
		saveEditableParameters(node);
		return node;
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, EditableParameter> getEditableParameters() {
		return editableParameters;
	}
}
