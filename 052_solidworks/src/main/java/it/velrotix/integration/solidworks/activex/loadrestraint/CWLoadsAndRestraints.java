/*
 * Wraps a COM object for one simulation load or restraint: it reads the name, type and unit
 * through ActiveX properties and moves curve, non-uniform and cut-off temperature data to and from
 * it. Curves travel as a flat double array. Slot 0 holds the point count and the remaining slots
 * hold x,y pairs. mergeMatrixPointToVector builds that layout from a point matrix, and setCurve
 * and setTimeCurve pack it into a variant SafeArray. Setters that change one value of a group
 * first read the whole group, overwrite one slot and write the group back. createTree and
 * setInputParameters throw here, so the type-specific wrappers that the manager returns must
 * supply them.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance owns its own empty DOM Document, created in both constructors.
 */
public class CWLoadsAndRestraints extends ActiveXAdapter {

	/**
	 * The COM setters report this status on success, and setCurve and setTimeCurve seed their
	 * in/out status variant with it.
	 */
	public static final int EXITCODE_SUCCES = 0;
	/**
	 * Type codes that the manager compares against getType(); only some of them have a dedicated
	 * wrapper there.
	 */
	public static final int PRESSURE_TYPE = 1;
	public static final int RESTRAINT_TYPE = 2;
	public static final int FORCE_TYPE = 3;
	public static final int GRAVITY_TYPE = 4;
	public static final int CENTRIFUGAL_TYPE = 5;
	public static final int TEMPERATURE_TYPE = 6;
	public static final int CONVECTION_TYPE = 7;
	public static final int HEATPOWER_TYPE = 8;
	public static final int HEATFLUX_TYPE = 9;
	public static final int RADIATION_TYPE = 10;
	public static final int REMOTELOAD_TYPE = 11;
	public static final int CONNECTORS_TYPE = 12;
	public static final int BEARINGLOADS_TYPE = 13;
	public static final int VELOCITY_TYPE = 14;
	
	public static final int MESHCONTROL_TYPE = 21;
	
	public static final int REMOTEMASS_TYPE = 31;	
	public static final int ELASTIC_CONNECTOR_TYPE = 35;
	
	public static final int SCALAR_TYPE = 0;
	public static final int VECTOR_TYPE = 1;
	public static final int MATRIX_TYPE = 2;	

	/**
	 * These messages are looked up once, when the class is initialized; if a lookup throws, class
	 * initialization fails.
	 */
	protected static final String ERROR_PARSING_LOAD_RESTRAINT_PATH = 
		SolidWorksNodeManager.getString("solidworks.error.parsing.path.load_restraint");
	
	protected static final String INPUTPARAMETER_ERROR_CANNOT_SET_CURVE = 
		SolidWorksNodeManager.getString("solidworks.job.error.setcurve");
	protected static final String INPUTPARAMETER_ERROR = 
		SolidWorksNodeManager.getString("solidworks.job.error.generic");
	protected static final String INPUTPARAMETER_EXIT_CODE = 
		SolidWorksNodeManager.getString("solidworks.job.error.exitcode");	
	protected static final String INPUTPARAMETER_ERROR_WRONG_NAME = 
		SolidWorksNodeManager.getString("solidworks.job.error.wrongname");	
	protected static final String INPUTPARAMETER_ERROR_WRONG_MATRIX_DIMENSION = 
		SolidWorksNodeManager.getString("solidworks.job.error.matrixdimension");		

	/**
	 * Static, so a single switch covers every instance.
	 */
	public static boolean verbose = false;
	
	private Document document;	
	
	/**
	 * The variant is the dispatch returned by a COM call, such as the manager's
	 * GetLoadsAndRestraints.
	 */
	public CWLoadsAndRestraints(Variant variant) throws ParserConfigurationException {
		super(variant);
		
		initDocument();
	}

	/**
	 * Reuses the dispatch and variant of an existing wrapper, so a type-specific wrapper drives
	 * the same COM object; it still gets a fresh Document of its own.
	 */
	public CWLoadsAndRestraints(CWLoadsAndRestraints cwStudy) throws ParserConfigurationException {
		super(cwStudy.getDispatch());
		setVariant(cwStudy.getVariant());
		
		initDocument();
	}
	
	private void initDocument() throws ParserConfigurationException {
		// The Document is built with default factory settings, and the null check keeps a document
		// that is already set.
		if (document == null) {
			DocumentBuilder documentBuilder = DocumentBuilderFactory
					.newInstance().newDocumentBuilder();
			document = documentBuilder.newDocument();
		}
	}	
	
	public Document getDocument() {
		return document;
	}	
	
	public String getName() throws Exception {
		return getStringProperty("name");
	}
	
	public int getType() throws Exception {
		return getIntProperty("type");
	}	
	
	public int getUnit() throws Exception {
		return getIntProperty("Unit");
	}		
	
	/**
	 * A load whose type the manager does not map stays a base instance, so calling this on it
	 * fails with the object's name.
	 */
	public Element createTree() throws Exception {
		throw new Exception("createTree by superclass CWLoadAndRestraint"
				+ " name: " + getName());
	}	
	
	public boolean setInputParameters(String[] pathSteps, Object value) throws Exception {
		throw new Exception("setInputParameters by superclass CWLoadAndRestraint"
				+ " name: " + getName());
	}	
	

    /**
     * Accepts a 2xN or Nx2 matrix of points and emits the count followed by the x,y pairs; e.g.
     * the 3x2 matrix {{0,10},{1,20},{2,30}} becomes [3,0,10,1,20,2,30]. An empty outer array
     * throws when matrixValue[0] is read, and any other shape throws SolidWorksException.
     */
    protected double[] mergeMatrixPointToVector(double[][] matrixValue) throws Exception {

        int rows = matrixValue.length;
        int cols = matrixValue[0].length;
        double[] result = new double[(rows*cols)+1];
        
        // One dimension is always 2 on the accepted paths, so rows*cols is even and the halving is
        // exact.
        result[0] = (rows*cols)/2;
        
        // The rows test comes first, so a 2x2 matrix is read as row 0 = x values and row 1 = y
        // values; e.g. {{0,1},{10,20}} gives [2,0,10,1,20].
        if (rows == 2) {
            for (int i = 0; i < cols; i++) {
                result[1+(2*i)] = matrixValue[0][i];
                result[2+(2*i)] = matrixValue[1][i];
            }
        }
        else if (cols == 2) {
            for (int i = 0; i < rows; i++) {
                result[1+(2*i)] = matrixValue[i][0];
                result[2+(2*i)] = matrixValue[i][1];
            }
        }
        else {
        	throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_MATRIX_DIMENSION + 
        	    " ["+rows+", "+cols+"]");
        }      
        
        return result;
    }	

    protected boolean useTemperatureCurve() throws Exception {
        return getBooleanProperty("UseTemperatureCurve");
    }
    
    /**
     * If the UseTimeCurve property cannot be read, a successful GetTimeCurve call counts as true
     * and a failing one as false.
     */
    protected boolean useTimeCurve() throws Exception {
    	try {
    		return getBooleanProperty("UseTimeCurve");
    	}
    	catch(Exception e) {
    		try {
    			getTimeCurve();
    			return true;
    		}
    		catch(Exception e1) {}
    	}
    	return false;
    }    
    
    /**
     * The variant and SafeArray are released in finally, so they are freed even when the
     * conversion throws.
     */
    protected double[] getTemperatureCurve() throws Exception {
        Variant variant = null;
        SafeArray safeArray = null;
        
        try {
            variant = callMethod("GetTemperatureCurve", new Object[] {});
            safeArray = variant.toSafeArray();
            return safeArray.toDoubleArray();
        } finally {
            if (variant != null) variant.safeRelease();
            if (safeArray != null) safeArray.safeRelease();
        }        
    }    

    protected double[] getTimeCurve() throws Exception {
        Variant variant = null;
        SafeArray safeArray = null;
        
        try {
            variant = callMethod("GetTimeCurve", new Object[] {});
            safeArray = variant.toSafeArray();
            return safeArray.toDoubleArray();
        } finally {
            if (variant != null) variant.safeRelease();
            if (safeArray != null) safeArray.safeRelease();
        }        
    }    
    
    protected boolean setTemperatureCurve(double[] vectorValue) throws Exception {
        return setCurve("SetTemperatureCurve",vectorValue);
    }

    /**
     * Sends a curve in the mergeMatrixPointToVector layout to the named COM method and throws on a
     * non-zero status. vectorValue needs at least one element, because slot 0 is read and
     * truncated to int as the point count.
     */
    protected boolean setCurve(String methodName, double[] vectorValue) throws Exception {
        SafeArray vector = null;
        Variant statusVariant = null;
        int exitCode = -1;
        
        try {
            // 12 = VT_VARIANT
            vector = newSafeArray((short) 12, vectorValue.length);
            
            // the first element holds the number of points
            vector.setVariant(0, newVariant(new Integer((int)vectorValue[0]), false));
            
            // The remaining slots go over as doubles, in the same order as the x,y pairs.
            for (int i = 1; i < vectorValue.length; i++) {
                vector.setVariant(i,
                        newVariant(new Double(vectorValue[i]), false));
            }
            // The status is passed by reference so the COM method can write its exit code back
            // into it.
            statusVariant = newVariant(new Integer(EXITCODE_SUCCES), true);            
            callMethod(methodName, new Object[] { vector, statusVariant }).safeRelease();
            // The status is read before finally releases the variant.
            exitCode = statusVariant.getIntRef();
        } finally {
            if (statusVariant != null) statusVariant.safeRelease();
            if (vector != null) vector.safeRelease();
        }
        
        if (exitCode != EXITCODE_SUCCES) {
        	String exitCodeLabel;
        	
        	// The exit code is appended to the key, e.g. code 3 looks up "...tempcurve.3". The
        	// tempcurve keys are used whatever methodName is, and a failed lookup falls back to
        	// the raw number.
        	try {
        		exitCodeLabel = SolidWorksNodeManager
        	        .getString("solidworks.label.loadrestraint_exit_code_tempcurve."+String.valueOf(exitCode));  
        	}
        	catch(Exception e) {
        		exitCodeLabel = String.valueOf(exitCode);
        	}
    		
    		throw new SolidWorksException(INPUTPARAMETER_ERROR 
    		        + " " + getName() + " " + INPUTPARAMETER_EXIT_CODE + exitCodeLabel);
        }
        else
        	return true;
    }

    /**
     * Same packing and status handling as setCurve with "SetTimeCurve", except that exit-code
     * labels come from the timecurve keys.
     */
    protected boolean setTimeCurve(double[] vectorValue) throws Exception {
        SafeArray vector = null;
        Variant statusVariant = null;
        int exitCode = -1;
        
        try {
            // 12 = VT_VARIANT
            vector = newSafeArray((short) 12, vectorValue.length);
            
            // the first element holds the number of points
            vector.setVariant(0, newVariant(new Integer((int)vectorValue[0]), false));
            
            for (int i = 1; i < vectorValue.length; i++) {
                vector.setVariant(i,
                        newVariant(new Double(vectorValue[i]), false));
            }
            statusVariant = newVariant(new Integer(EXITCODE_SUCCES), true);            
            callMethod("SetTimeCurve", new Object[] { vector, statusVariant }).safeRelease();
            exitCode = statusVariant.getIntRef();
        } finally {
            if (statusVariant != null) statusVariant.safeRelease();
            if (vector != null) vector.safeRelease();
        }
        
        if (exitCode != EXITCODE_SUCCES) {
        	String exitCodeLabel;
        	
        	try {
        		exitCodeLabel = SolidWorksNodeManager
        	        .getString("solidworks.label.loadrestraint_exit_code_timecurve."+String.valueOf(exitCode));  
        	}
        	catch(Exception e) {
        		exitCodeLabel = String.valueOf(exitCode);
        	}
    		
    		throw new SolidWorksException(INPUTPARAMETER_ERROR 
    		        + " " + getName() + " " + INPUTPARAMETER_EXIT_CODE + exitCodeLabel);
        }
        else
        	return true;
    }    
    
    /**
     * Six by-reference doubles are seeded with 0 and filled by GetNonUniformData, then copied out
     * in parameter order. finally releases only the variants that were created, even if creation
     * failed part way.
     */
    protected double[] getNonUniformData() throws Exception {
        Variant[] params = new Variant[6];
        
        try {
            for (int i = 0; i < 6; i++) {
                params[i] = newVariant(new Double(0), true);
            }

            callMethod("GetNonUniformData", params).safeRelease();

            double[] result = new double[6];
            for (int i = 0; i < 6; i++) {
                result[i] = params[i].getDoubleRef();
            }
            
            return result;
        } finally {
            for (Variant variant : params) {
                if (variant != null) variant.safeRelease();
            }
        }
    }    
    
    /**
     * Reads all six values, replaces the one at index and writes all six back, so the other five
     * keep their current values. index must be 0..5, and a null value throws on doubleValue().
     */
    protected void setNonUniformData(Double value, int index) throws Exception {
        Variant[] params = new Variant[6];
        
        try {
            params[0] = newVariant(new Double(0), true);
            params[1] = newVariant(new Double(0), true);
            params[2] = newVariant(new Double(0), true);
            params[3] = newVariant(new Double(0), true);
            params[4] = newVariant(new Double(0), true);
            params[5] = newVariant(new Double(0), true);
            
            callMethod("GetNonUniformData", params).safeRelease();
            
            params[index].putDoubleRef(value.doubleValue());
            
            callMethod("SetNonUniformData", params).safeRelease();
        } finally {
            for (Variant variant : params) {
                if (variant != null) variant.safeRelease();
            }
        }
    }    
    
    protected boolean includeThermostat() throws Exception {
        // The returned variant is released after its boolean is read.
        Variant variant = callMethod("IncludeThermostat", new Object[] {});
        
        try {
            return variant.getBoolean();
        } finally {
            if (variant != null) variant.safeRelease();
        }        
    }
    
    /**
     * Returns the two cut-off temperatures in the order of the COM call's parameters.
     */
    protected double[] getCutOffTemperatures() throws Exception {
        double[] result = new double[2];
        Variant[] param = new Variant[2];
        
        try {
            param[0] = newVariant(new Double(0), true);
            param[1] = newVariant(new Double(0), true);
 
            callMethod("GetCutOffTemperatures", param).safeRelease();
    
            result[0] = param[0].getDoubleRef();
            result[1] = param[1].getDoubleRef();
                        
            return result;            
        } finally {
            if (param[0] != null) param[0].safeRelease();
            if (param[1] != null) param[1].safeRelease();
        }
    }    
    
    /**
     * Uses the same read-modify-write as setNonUniformData, for two values, so index must be 0 or
     * 1.
     */
    protected void setCutOffTemperatures(Double value, int index) throws Exception {
        Variant[] params = new Variant[2];
        
        try {
            params[0] = newVariant(new Double(0), true);
            params[1] = newVariant(new Double(0), true);
            
            callMethod("GetCutOffTemperatures", params).safeRelease();
            
            params[index].putDoubleRef(value.doubleValue());
            
            callMethod("SetCutOffTemperatures", params).safeRelease();
        } finally {
            if (params[0] != null) params[0].safeRelease();
            if (params[1] != null) params[1].safeRelease();
        }
    }    
    
    /**
     * Prints to stderr and assumes the array length is at least 1 + 2*count; e.g. [2,0,10,1,20]
     * prints (0.0, 10.0) and (1.0, 20.0).
     */
    protected void printCurve(double[] array) {
        System.err.println("number of point: " + (int)array[0]);
        for (int i = 0; i < (int)array[0]; i++) {
        	System.err.println("("+array[2*i + 1]+", "+array[2*i + 2]+"), ");
        }
    }    
    
    /**
     * Compares exactly, element by element, with !=; arrays holding NaN therefore never compare
     * equal.
     */
    protected boolean areSameArrays(double[] loadRestraintCurve, double[] parameterCurve) {
    	if (loadRestraintCurve.length != parameterCurve.length) {
    		return false;
    	}
 
        for (int i = 0; i < loadRestraintCurve.length; i++) {
            if (loadRestraintCurve[i] != parameterCurve[i]) {
            	return false;
            }        		
        }
        
        return true;
    }

    /**
     * The key is lowercased into the label key, e.g. "Pressure" becomes
     * "solidworks.label.parameter.pressure"; if the lookup throws, the key is returned unchanged.
     */
    protected String labelFromKey(String key) {
    	String labelKey = "solidworks.label.parameter."+key.toLowerCase();
    	
    	try {
    		return SolidWorksNodeManager.getString(labelKey);
    	}
    	catch(Exception e) {
    		return key;
    	}
    }    
}
