package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

/**
 * Represents a "Gravity" simulation.
 * Supported input parameters for Gravity are:
 * <ul>
 *  <li>gravity</li>
 *  <ul>
 *       <li>gravity_x</li>
 *       <li>gravity_y</li>
 *       <li>gravity_z</li>
 *       <li>gravity_time_curve</li>
 *  </ul>
 * </ul>
 *
 */
public class CWGravity extends CWLoadsAndRestraints {

	/**
	 * Gravity parameter.
	 */
	public static final String GRAVITY_KEY = "gravity";
//***************************** PARAMETERS ***************************************************************************//
	/**
	 * Uniform acceleration components along x
	 */
	private static final String GRAVITY_X_KEY = "gravity_x";
	/**
	 * Uniform acceleration components along y
	 */
	private static final String GRAVITY_Y_KEY = "gravity_y";

	/**
	 * Uniform acceleration components along z
	 */
	private static final String GRAVITY_Z_KEY = "gravity_z";

	/**
	 * Time curve which describes how the components of the gravity
	 * vary with time.
	 */
	private static final String TIME_CURVE_KEY = "gravity_time_curve";

	/**
	 * Constructor with CWLoadsAndRestraints father
	 * @param father the load/restraint this gravity wraps
	 */
	public CWGravity(CWLoadsAndRestraints father) throws Exception {
		super(father);
	}

	/**
	 * The acceleration values in x, y and z directions for this Gravity.
	 * @return a vector with size equals to 3 (one value for each component).
	 * @throws Exception
	 */
	public double[] getGravitationalAcclerationValues() throws Exception {
		
		// The three Variants start at 0.0. The call writes the components back into them, and
		// getDoubleRef reads them out; index 0 is x, 1 is y, 2 is z.
		Variant[] args = new Variant[3];
		try{
			for(int i = 0; i < 3; i++){
				args[i] = newVariant(0.0, true);
			}
			// The returned Variant carries nothing needed and is released at once; the values come
			// back through args.
			callMethod("GetGravitationalAcclerationValues",args).safeRelease();
			
			double[] out = new double[3];
			for(int i = 0; i < 3; i++){
				out[i] = args[i].getDoubleRef();
			}
			return out;
		}finally{
		    // Releases every Variant created so far, even when newVariant or the call throws part
		    // way; slots never filled are still null and are skipped.
		    for(Variant ar : args)
		    {
		        if(ar!=null)    ar.safeRelease();       //cleaning
		    }
		}
	}
	
	/**
	 * Creates the DOM structure describing this gravity and its parameters.
	 * 
	 * @return The DOM structure.
	 * @throws Exception
	 */
	@Override
	@SuppressWarnings("nls")
	public Element createTree() throws Exception{
		
		Element gravityTree= getDocument().createElement("ELEMENT");
        gravityTree.setAttribute("name", this.getName());
        gravityTree.setAttribute("label", this.getName());
        gravityTree.setAttribute("key", GRAVITY_KEY);
        gravityTree.setAttribute("icon", "gravity");
        
        double[] gravityValues = this.getGravitationalAcclerationValues();
        String[] gravityKeys = {GRAVITY_X_KEY, GRAVITY_Y_KEY, GRAVITY_Z_KEY};
        
        for(int i=0; i < 3; i++ )
        {
        	//skip "zero" gravity components
        	if( gravityValues[i] != 0 )
        	{
        		//put parameter as child tree XML node
		        String labelKey = "solidworks.label.parameter." + gravityKeys[i].toLowerCase();
		        String tmpname=  SolidWorksNodeManager.getString(labelKey.trim());
		        Element gravityComponent= getDocument().createElement("PARAMETER");
		        gravityComponent.setAttribute("key", gravityKeys[i] );
		        // The value is Java's double text: -9.81 gives "-9.81" and 0.00001 gives "1.0E-5".
		        gravityComponent.setAttribute("value", gravityValues[i]+"");
		        gravityComponent.setAttribute("isscalar", "true");
		        gravityComponent.setAttribute("datatype","scalar");
		        gravityComponent.setAttribute("name",tmpname);
		        gravityComponent.setAttribute("label",tmpname);
		        gravityComponent.setAttribute("icon",gravityKeys[i]);
		        // importNode adds a deep copy, so later changes to gravityComponent do not reach
		        // the tree.
		        gravityTree.appendChild(getDocument().importNode(gravityComponent,true));
    		}
        }//end for
        
        //gravity curve (if any)
        if(this.useTimeCurve()){
	        	String labelKey = "solidworks.label.parameter." + TIME_CURVE_KEY.toLowerCase();
		        String tmpname=  SolidWorksNodeManager.getString(labelKey.trim());
		        Element gravityComponent= getDocument().createElement("PARAMETER");
		        this.getTimeCurve();
		        gravityComponent.setAttribute("key", TIME_CURVE_KEY);
		        gravityComponent.setAttribute("ismatrix", "true");
		        gravityComponent.setAttribute("datatype","matrix");
		        gravityComponent.setAttribute("name",tmpname);
		        gravityComponent.setAttribute("label",tmpname);
		        gravityComponent.setAttribute("icon",TIME_CURVE_KEY);
		        gravityTree.appendChild(getDocument().importNode(gravityComponent,true));
        }
        return gravityTree;
	}
	
	/**
	 * Sets the acceleration value for this component along x, y or z 
	 * direction for this Gravity.
	 * @param value new value for acceleration.
	 * @param key gravity component key to set. Valid values are keys of the gravity_x, gravity_y and gravity_z.
	 * @throws Exception
	 */
	private void setGravitationalAcclerationValues (Double value, String key) throws Exception{
		// Read-modify-write: all three current components are fetched, only the one named by key
		// is replaced, and all three are written back so the other two keep their values. Example:
		// current (0, -9.81, 0) with key gravity_x and value 1 writes (1, -9.81, 0).
		Variant[] args = new Variant[3];
		try{
			args[0] = newVariant(0.0, true);
			args[1] = newVariant(0.0, true);
			args[2] = newVariant(0.0, true);
			callMethod("GetGravitationalAcclerationValues",args).safeRelease();
			// The key maps to an index ignoring case, matching the test in setInputParameters,
			// so "GRAVITY_X" maps like "gravity_x".
			int keyIndex = getGravityComponentIndexFromKey(key);
			args[keyIndex].putDoubleRef(value.doubleValue());
			callMethod("SetGravitationalAcclerationValues",args).safeRelease();
		}finally{
		    for(Variant ar : args)
		    {
		        if(ar!=null)    ar.safeRelease();       //cleaning
		    }
		}
	}
	
	/**
	 * Given a string key identifying one of the gravity components (gravity_x, gravity_y, gravity_z),
	 * returns the correspondent index.
	 * @param gravityKey the string key.
	 * @return the gravity component index.
	 * @throws Exception
	 */
	private int getGravityComponentIndexFromKey(String gravityKey) throws Exception{
		// Matching ignores case; any other key throws.
		if(gravityKey.equalsIgnoreCase(GRAVITY_X_KEY))
			return 0;
		else if(gravityKey.equalsIgnoreCase(GRAVITY_Y_KEY))
			return 1;
		else if(gravityKey.equalsIgnoreCase(GRAVITY_Z_KEY))
			return 2;
		else
			throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH
		             +" "+getName()+": "+gravityKey);
	}
	
	/**
	 * Start editing the "gravity" data.
	 * @throws Exception
	 */
	private void gravityBeginEdit() throws Exception{
		// The result is released immediately; nothing it returns is used.
		Variant variant = callMethod("GravityBeginEdit", new Object[0]);
		variant.safeRelease();
		return;
	}
	
	/**
	 * Commits the gravity data changes, returns an exit code.
	 * @return the exit code of the gravity edit.
	 * @throws Exception
	 */
	private int gravityEndEdit() throws Exception{
		// The code is read before the Variant is released; the finally block releases it even if
		// getInt throws.
		Variant variant = callMethod("GravityEndEdit", new Object[0]);
		try {
			return variant.getInt();	
		} finally {    
            if(variant!=null)    variant.safeRelease();       //cleaning         
        }
	}
	
	/**
	 * Sets one of the input parameters of this gravity.
	 * @param gravityPathSteps path where the leaf contains the key of the simulation parameter to set.
	 * @param inputNewValue new value of the input parameter to set
	 * @return true if the parameter is correctly set, false otherwise.
	 */
	@Override
	public boolean setInputParameters(String[] gravityPathSteps, Object inputNewValue) throws Exception {
		// Path layout: index 1 is the study name, 2 must equal this load's name, and 3 is the
		// parameter key. A path with fewer than four steps throws ArrayIndexOutOfBoundsException.
		String studyName = gravityPathSteps[1];
        String cwName = gravityPathSteps[2];
        
        if(!cwName.equals(this.getName()))
            throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME+" "+cwName+", "+ this.getName());
        
        //***************************************************************************************************************
		//BeginEdit
		//***************************************************************************************************************
		this.gravityBeginEdit();
		// Only GravityEndEdit sets this code; changes made after GravityBeginEdit are committed
		// only there.
		int errorCode;
		try {
		
		//***************************************************************************************************************
		//the set
		//***************************************************************************************************************
		if(gravityPathSteps[3].equalsIgnoreCase(GRAVITY_X_KEY) ||
			gravityPathSteps[3].equalsIgnoreCase(GRAVITY_Y_KEY) ||
			gravityPathSteps[3].equalsIgnoreCase(GRAVITY_Z_KEY) ){
			if(verbose){
				System.err.println("Gravity components before set up: ");
				double[] gravityCurrentComponentsValue = this.getGravitationalAcclerationValues();
				System.err.print("[ ");
				for(int i = 0; i < gravityCurrentComponentsValue.length; i++){
					System.err.print(" "+gravityCurrentComponentsValue[i]);
				}
				System.err.println(" ]");
			}
			// The new value must be a Double; any other type, Integer included, throws
			// ClassCastException.
			this.setGravitationalAcclerationValues((Double) inputNewValue, gravityPathSteps[3]);
		} else if (gravityPathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY) ){
			if(verbose){
				double[] curve = this.getTimeCurve();
				System.err.println(studyName+", "+TIME_CURVE_KEY+" value before set up");
				printCurve(curve);
			}
			// The curve input must be a double[][]; it is flattened to one vector before being
			// passed on.
			double[] temperatureCurveValuesVector = mergeMatrixPointToVector((double[][])inputNewValue);
			boolean success = this.setTimeCurve(temperatureCurveValuesVector);
			if(!success){
				this.gravityEndEdit();
				return false;
			}
			
		} else{
			throw new SolidWorksException(INPUTPARAMETER_ERROR+" "+gravityPathSteps[3]);
		}
		} catch (Exception e) {
			this.gravityEndEdit();
			throw e;
		}
		
		//***************************************************************************************************************
		//Commit the "set" operation (EndEdit)
		//***************************************************************************************************************
		errorCode = this.gravityEndEdit();
		
		//***************************************************************************************************************
		//check
		//***************************************************************************************************************
		if(errorCode == 0){
			if (gravityPathSteps[3].equalsIgnoreCase(GRAVITY_X_KEY)){

				return (this.getGravitationalAcclerationValues()[0] == ((Double)inputNewValue).doubleValue());

			} else if (gravityPathSteps[3].equalsIgnoreCase(GRAVITY_Y_KEY)){

				return (this.getGravitationalAcclerationValues()[1] == ((Double)inputNewValue).doubleValue());

			} else if (gravityPathSteps[3].equalsIgnoreCase(GRAVITY_Z_KEY)){
				
				return (this.getGravitationalAcclerationValues()[2] == ((Double)inputNewValue).doubleValue());

			} else if (gravityPathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY)){
				if(verbose){
					System.err.println(studyName+", "+TIME_CURVE_KEY+", value after set up: ");	
					printCurve(this.getTimeCurve());
				}
				return (areSameArrays(this.getTimeCurve(), mergeMatrixPointToVector((double[][])inputNewValue)));
			}
			else {
				throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH
			             +" "+getName()+": "+gravityPathSteps[3]);
			}
		}
		else {
			String exitCode;
			try{
				// The message key is built from the code: code 3 looks up
				// "solidworks.label.gravity_exitcode.3". If the lookup throws, the bare number is
				// used.
				exitCode = SolidWorksNodeManager.getString("solidworks.label.gravity_exitcode."+String.valueOf(errorCode));
			} catch(Exception e){
				exitCode = String.valueOf(errorCode);
			}
			throw new SolidWorksException(INPUTPARAMETER_ERROR+" "+getName()+" "+INPUTPARAMETER_EXIT_CODE+ exitCode);
		}
	}	
}
