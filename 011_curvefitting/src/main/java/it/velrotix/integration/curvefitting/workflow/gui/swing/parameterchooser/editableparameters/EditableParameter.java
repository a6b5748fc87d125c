/*
 * Holds one named, typed setting for a curve-fitting algorithm (a key, a value, its Java type and
 * a numeric minimum and maximum) that can be built from a DOM or nanoxml element and written back
 * as a nanoxml element. Both constructors read the key, then turn the datatype word into a class,
 * then parse the value text by that class, so the type must be resolved before the value. On
 * output, toXMLElement runs the two static helpers that turn the value and the class back into
 * text. Equality and hashing use only the key and the value.
 */
package it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.editableparameters;

import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.util.XMLUtils;

import java.io.Serializable;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * Represents an editable parameter used to host both an editable value of an algorithm
 * and a key to in order to identify the parameter ( Maximum iterations,
 * model name, error tolerance, etc... )
 */
public class EditableParameter implements Serializable {
    /**
     * These localized messages are looked up once, when the class loads, and become the start of
     * the exception text thrown when a datatype word, a value or a class cannot be mapped.
     */
    private static final String UNKNOWN_EDITABLE_PARAMETER_DATA_TYPE = CurveFittingNodeManager.getString( "curvefitting.label.editable_param.no_datatype" );//$NON-NLS-1$
    private static final String UNKNOWN_EDITABLE_PARAMETER_DATA_CLASS = CurveFittingNodeManager.getString( "curvefitting.label.editable_param.no_dataclass" );//$NON-NLS-1$
    private static final String UNKNOWN_EDITABLE_PARAMETER_VALUE = CurveFittingNodeManager.getString( "curvefitting.label.editable_param.no_value" );//$NON-NLS-1$
	
    public static final String EDITABLE_PARAMETER_TAG = "EDITABLE";//$NON-NLS-1$
    
    /**
     * The constructors read these attribute names and toXMLElement writes them, so an element
     * written by this class uses the same names it is later read with.
     */
    public static final String DATA_TYPE_ATTR = "datatype";//$NON-NLS-1$
    public static final String KEY_ATTR = "key";//$NON-NLS-1$
    public static final String VALUE_ATTR = "value";//$NON-NLS-1$
    public static final String MINIMUM_VALUE_ATTR = "minimum";//$NON-NLS-1$
    public static final String MAXIMUM_VALUE_ATTR = "maximum";//$NON-NLS-1$
    
    private String key;
    private Class<?> dataType;
    private Object dataValue;
    /**
     * The bounds are kept as boxed Doubles and passed unchanged to the numeric property editor.
     */
    private Double minimum;
    private Double maximum;
    
    public EditableParameter( Element editableValue ) throws Exception {
        key = XMLUtils.getStringAttribute( editableValue, KEY_ATTR );
        // The class has to be resolved before the value, because getValueFromString picks its
        // parser from dataType.
        dataType = getClassFromString( XMLUtils.getStringAttribute( editableValue,
                                                                   DATA_TYPE_ATTR ) );
        dataValue = getValueFromString( XMLUtils.getStringAttribute( editableValue,
                                                                    VALUE_ATTR ),
                                                                    dataType );
        // The defaults passed here give the widest finite double range when no bound is given, so
        // the editor then accepts any finite value.
        minimum = XMLUtils.getDoubleAttribute( editableValue, MINIMUM_VALUE_ATTR, -Double.MAX_VALUE );
        maximum = XMLUtils.getDoubleAttribute( editableValue, MAXIMUM_VALUE_ATTR, Double.MAX_VALUE );
    }
    
    public EditableParameter( XMLElement editableValue ) throws Exception {
        key = editableValue.getStringAttribute( KEY_ATTR );
        dataType = getClassFromString( editableValue.getStringAttribute( DATA_TYPE_ATTR ) );
        dataValue = getValueFromString( editableValue.getStringAttribute( VALUE_ATTR ),
                                                                    dataType );
        minimum = editableValue.getDoubleAttribute( MINIMUM_VALUE_ATTR, -Double.MAX_VALUE );
        maximum = editableValue.getDoubleAttribute( MAXIMUM_VALUE_ATTR, Double.MAX_VALUE );
        
    }

    /**
     * Only the Double type is parsed, and any other class reaches the throw. Empty text gives 0.0;
     * for example value="" with datatype="scalar" yields 0.0 and value="1e-6" yields 1.0E-6. Text
     * that is not a number makes Double.parseDouble throw NumberFormatException, and this method
     * lets it propagate.
     */
    private Object getValueFromString( String value, Class<?> dataType ) throws Exception {
        if( dataType.equals( Double.class ) ){
           return ( value.isEmpty() ? Double.valueOf( 0.0d ) : Double.parseDouble( value ) ); 
        }
        throw new Exception( UNKNOWN_EDITABLE_PARAMETER_VALUE );
    }

    /**
     * The match is exact and case-sensitive, so "Scalar" is not accepted and throws, with the word
     * it got added to the message.
     */
    private Class<?> getClassFromString( String stringAttribute ) throws Exception {
        if( stringAttribute.equals( "scalar" ) ){//$NON-NLS-1$
            return Double.class;
        }
        else if( stringAttribute.equals( "vector" ) ){//$NON-NLS-1$
            return double[].class;
        }
        else if( stringAttribute.equals( "matrix" ) ){//$NON-NLS-1$
            return double[][].class;
        }
        else if( stringAttribute.equals( "string" ) ){//$NON-NLS-1$
            return String.class;
        }
        throw new Exception( UNKNOWN_EDITABLE_PARAMETER_DATA_CLASS + " " + stringAttribute );//$NON-NLS-1$
    }

    /**
     * Return the Java class of the data value
     */
    public Class<?> getDataType() {
        return dataType;
    }
    
    public void setDataType( Class<?> dataType ){
        this.dataType = dataType;
    }
    
    /**
     * Returns the identifying key string (Used to identify "Maximum iteration" for 
     * exemple
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the key (Used to identify "Maximum iteration" for 
     * exemple
     */
    public void setKey( String key ){
        this.key = key;
    }
    
    
   /**
    * Returns the value of the data 
    */
    
    public Object getDataValue() {
        return dataValue;
    }
    
    public void setDataValue( Object dataValue ) {
        this.dataValue = dataValue;
    }
    
    @Override
    public String toString() {
        return "editable: " + key + ", class: " + dataType + " value: " + dataValue; //$NON-NLS-1$//$NON-NLS-2$ 
    }   
    
    public Double getMaximum(){
    	return maximum;
    }
    
    public Double getMinimum(){
    	return minimum;
    }
    
    
    /**
     * Any exception from the two helpers propagates, and then no element is returned.
     */
    public XMLElement toXMLElement() throws Exception {
        XMLElement element = new XMLElement( EDITABLE_PARAMETER_TAG );
        element.setStringAttribute( "hidden_intro", Boolean.toString( true ) );//$NON-NLS-1$
        element.setStringAttribute( KEY_ATTR, key );
        element.setStringAttribute( VALUE_ATTR, getDataValueStringFromObject( dataValue ) );
        element.setStringAttribute( DATA_TYPE_ATTR, getDataTypeStringFromClass( dataType ) );
        element.setDoubleAttribute( MINIMUM_VALUE_ATTR, minimum );
        element.setDoubleAttribute( MAXIMUM_VALUE_ATTR, maximum );
        return element;
    }
    
    /**
     * A vector becomes each element followed by ";"; for example {1.0, 2.5} gives "1.0;2.5;" with
     * a trailing separator, and an empty array gives "".
     */
    private static String getDataValueStringFromObject( Object dataValue ) throws Exception{
        if( dataValue instanceof Double ){
            Double dValue = (Double) dataValue;
            return dValue.toString();
        } else if( dataValue instanceof double[] ){
            double[] dValue = (double[]) dataValue;
            String result = "";//$NON-NLS-1$
            for( double value : dValue ){
                result += value + ";";//$NON-NLS-1$
            }
            return result;
        } else if( dataValue instanceof double[][] ){
            throw new Exception( "TODO" );//$NON-NLS-1$
        }
        throw new Exception( UNKNOWN_EDITABLE_PARAMETER_DATA_TYPE + " " + dataValue );//$NON-NLS-1$
    }
    
    /**
     * Reverses getClassFromString and maps each of the four classes back to its datatype word.
     */
    private static String getDataTypeStringFromClass( Class<?> dataType ) throws Exception{
        if( dataType.equals( Double.class ) ){
            return "scalar";//$NON-NLS-1$
        } else if( dataType.equals( double[].class ) ){
            return "vector";//$NON-NLS-1$
        } else if( dataType.equals( double[][].class ) ){
            return "matrix";//$NON-NLS-1$
        } else if( dataType.equals( String.class ) ){
            return "string";//$NON-NLS-1$
        }
        throw new Exception( UNKNOWN_EDITABLE_PARAMETER_DATA_TYPE + " " + dataType );//$NON-NLS-1$
    }
 
    /**
     * Only the value and the key are compared, so two parameters with the same key and value but a
     * different type or different bounds are equal. Both values and keys must be non-null, because
     * equals is called on them.
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof EditableParameter ){
            EditableParameter other = (EditableParameter) obj;
            return other.getDataValue().equals( getDataValue() ) &&
                        other.getKey().equals( getKey() );
        }
        return false;
    }
    
    @Override
    public int hashCode() {
    	// The hash is built from the same two fields that equals compares; for example the value
    	// 5.0 with the key "tol" hashes the string "5.0tol".
    	return (dataValue.toString() + key.toString()).hashCode();
    }
}
