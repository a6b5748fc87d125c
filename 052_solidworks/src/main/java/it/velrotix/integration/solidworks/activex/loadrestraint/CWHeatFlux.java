/*
 * Wraps a heat-flux load so its settings can be shown as a DOM tree and changed one at a time
 * inside an editing session. createTree reads the flux value and, when each is enabled, the
 * thermostat cut-off bounds and the temperature and time curves, and builds ELEMENT and PARAMETER
 * nodes with localized labels. setInputParameters checks that the path names this load, picks the
 * parameter from the fourth path step (and the fifth for the thermostat), and brackets the change
 * between HeatFluxBeginEdit and HeatFluxEndEdit. After a zero exit code it reads the value back
 * and returns whether it equals the requested one; a non-zero code becomes an exception.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

/**
 * Represents a "Heatflux" simulation.
 * Supported input parameters for Heatflux are:
 * <ul>
 *  <li>heatflux</li>
 *  <ul>
 *  	<li>heatflux_thermostat</li>
 *      <ul>
 *       <li>heatflux_low_value</li>
 *       <li>heatflux_up_value</li>
 *      </ul> 
 *      <li>heatflux_temp_curve</li>
 *      <li>heatflux_time_curve</li>
 *  </ul>
 * </ul>
 */
public class CWHeatFlux extends CWLoadsAndRestraints {

	/**
	 * Heatflux parameter.
	 */
	public static final String HEATFLUX_KEY = "heatflux_k";
	
	/**
	 * Heatflux key to use as "parameter" for tree
	 */
	public static final String HEATFLUX_KEY_PARAM = "heatflux";	

//***************************** PARAMETERS ***************************************************************************//
	/**
	 * Thermostat min and max values
	 */
	private static final String THERMOSTAT_KEY = "heatflux_thermostat";
	/**
	 * Lower thermostat bound; getComponentIndexFromKey maps it to index 0 of the cut-off
	 * temperature array, the same slot createTree reads as bounds[0].
	 */
	private static final String THERMOSTAT_LOW_BOUND_KEY = "heatflux_low_value";
	/**
	 * Upper thermostat bound; it maps to index 1 of the cut-off temperature array.
	 */
	private static final String THERMOSTAT_UP_BOUND_KEY = "heatflux_up_value";

	/**
	 * Temperature curve
	 */
	
	private static final String TEMP_CURVE_KEY = "heatflux_temp_curve";
	
	
	/**
	 * Time curve
	 */
	
	private static final String TIME_CURVE_KEY = "heatflux_time_curve";

	/**
	 * Constructor with CWLoadsAndRestraints father
	 * @param father the load/restraint this heat flux wraps
	 */
	public CWHeatFlux(CWLoadsAndRestraints father) throws Exception {
		super(father);
	}
        
	/**
	 * The heat flux value.
	 * @return double the heat flux value.
	 * @throws Exception
	 */
	private double getHFValue() throws Exception{
	    // Reads the wrapped object's "HFValue" property; createTree uses it for the scalar node,
	    // and setInputParameters uses it for verbose output and for the read-back check.
	    return getDoubleProperty("HFValue");  
	}
	
	/**
	 * Sets the HF value
	 * @param newHFnorm the new heat flux value.
	 * @throws Exception
	 */
	private void putHFValue(double newHFnorm) throws Exception{
	    // Writes the "HFValue" property; setInputParameters calls it only between
	    // heatFluxBeginEdit and heatFluxEndEdit, so the change is committed by the end-edit call.
	    putDoubleProperty("HFValue", newHFnorm);	
	}
		
	/**
	 * Start editing the Heat Flux data.
	 * @throws Exception
	 */
	private void heatFluxBeginEdit() throws Exception{
		// Opens the edit session; in setInputParameters each successful call here is matched by
		// one heatFluxEndEdit, either in the catch block or after the try.
		Variant variant = callMethod("HeatFluxBeginEdit", new Object[0]);
		// The returned Variant carries nothing that is used, so it is released at once.
		variant.safeRelease();
		return;
	}
	
	/**
	 * Commits all heatflux data changes, returns an exit code.
	 * @return the exit code of the HF edit.
	 * @throws Exception
	 */
	private int heatFluxEndEdit() throws Exception{
		// The returned Variant holds the integer exit code; setInputParameters treats zero as
		// success and any other value as a failed commit.
		Variant variant = callMethod("HeatFluxEndEdit", new Object[0]);
		try {
			return variant.getInt();
		} finally {    
            // Releasing in finally frees the Variant even when getInt throws.
            if(variant!=null)    variant.safeRelease();       //cleaning         
        }
	}
	
	/**
	 * Given a string key identifying one of the thermostat bounds (heatflux_low_value, heatflux_up_value),
	 * returns the correspondent index.
	 * @param key the string key.
	 * @return the thermostat bound index.
	 * @throws Exception
	 */
	private int getComponentIndexFromKey(String key) throws Exception{
		// Matching ignores case; any other key throws.
		if(key.equalsIgnoreCase(THERMOSTAT_LOW_BOUND_KEY))
			return 0;
		else if(key.equalsIgnoreCase(THERMOSTAT_UP_BOUND_KEY))
			return 1;
		else
			throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH
		             +" "+getName()+": "+key);
	}
	
	/**
	 * Creates the DOM structure describing this heat flux and its parameters.
	 * 
	 * @return The DOM structure.
	 * @throws Exception
	 */
	@Override
	@SuppressWarnings("nls")
	public Element createTree() throws Exception{
	        
		// The root uses HEATFLUX_KEY ("heatflux_k"), while its scalar child uses
		// HEATFLUX_KEY_PARAM ("heatflux"), which is the key setInputParameters matches.
		Element heatFluxTree= getDocument().createElement("ELEMENT");
        heatFluxTree.setAttribute("name", this.getName());
        heatFluxTree.setAttribute("label", this.getName());
        heatFluxTree.setAttribute("key", HEATFLUX_KEY);
        heatFluxTree.setAttribute("icon", "heatflux");
        
        //heatflux value ("scalar" parameter)
        
    		//put parameter as child tree XML node
    			String labelKey 	= "solidworks.label.parameter."+HEATFLUX_KEY_PARAM.toLowerCase();
    			// The label comes from the bundle key "solidworks.label.parameter.heatflux".
    			String tmpname		= SolidWorksNodeManager.getString(labelKey.trim());
    			Element heatFluxComponent	= getDocument().createElement("PARAMETER");
    			heatFluxComponent.setAttribute("key", HEATFLUX_KEY_PARAM);
    			// The value is written with Java's default double formatting, so 1500 becomes
    			// "1500.0".
    			heatFluxComponent.setAttribute("value", this.getHFValue()+"");
    			heatFluxComponent.setAttribute("isscalar", "true");
		        	heatFluxComponent.setAttribute("name",tmpname);
		        	heatFluxComponent.setAttribute("label",tmpname);
		        	heatFluxComponent.setAttribute("icon", HEATFLUX_KEY_PARAM);
		        
		        heatFluxComponent.setAttribute("datatype","scalar");
		        
		        // importNode with deep set to true copies the built node, with its attributes,
		        // before it is appended to the root.
		        heatFluxTree.appendChild(getDocument().importNode(heatFluxComponent,true));
        
                //heatflux thermostat if present (a "parameter container" as "sub element")
        if(includeThermostat()){
            
                // The thermostat is an ELEMENT container rather than a PARAMETER; it holds two
                // scalar children and reuses the labelKey, tmpname and heatFluxComponent
                // variables.
                labelKey= "solidworks.label.parameter."+THERMOSTAT_KEY.toLowerCase();
                tmpname= SolidWorksNodeManager.getString(labelKey.trim());
                
                heatFluxComponent= getDocument().createElement("ELEMENT");
                heatFluxComponent.setAttribute("key",THERMOSTAT_KEY);
                heatFluxComponent.setAttribute("name",tmpname);
                heatFluxComponent.setAttribute("label",tmpname);
                heatFluxComponent.setAttribute("icon",THERMOSTAT_KEY);
        
        
                  // bounds[0] is the low cut-off and bounds[1] the high one, matching the indexes
                  // used when setting them.
                  double[] bounds= getCutOffTemperatures();
                labelKey = "solidworks.label.parameter."+THERMOSTAT_LOW_BOUND_KEY.toLowerCase();
                tmpname= SolidWorksNodeManager.getString(labelKey.trim());
                Element thermostatComponent= getDocument().createElement("PARAMETER");
                thermostatComponent.setAttribute("key",THERMOSTAT_LOW_BOUND_KEY);
                thermostatComponent.setAttribute("value",bounds[0]+"");
                thermostatComponent.setAttribute("isscalar", "true");
                thermostatComponent.setAttribute("datatype", "scalar");
                thermostatComponent.setAttribute("name",tmpname);
                thermostatComponent.setAttribute("label",tmpname);
                thermostatComponent.setAttribute("icon",THERMOSTAT_LOW_BOUND_KEY);
                heatFluxComponent.appendChild(getDocument().importNode(thermostatComponent,true));
        
                labelKey= "solidworks.label.parameter."+THERMOSTAT_UP_BOUND_KEY.toLowerCase();
                tmpname= SolidWorksNodeManager.getString(labelKey.trim());
                thermostatComponent= getDocument().createElement("PARAMETER");		        
                thermostatComponent.setAttribute("key",THERMOSTAT_UP_BOUND_KEY);
                thermostatComponent.setAttribute("value",bounds[1]+"");
                thermostatComponent.setAttribute("isscalar", "true");
                thermostatComponent.setAttribute("datatype", "scalar");
                thermostatComponent.setAttribute("name",tmpname);
                thermostatComponent.setAttribute("label",tmpname);
                thermostatComponent.setAttribute("icon",THERMOSTAT_UP_BOUND_KEY);
                heatFluxComponent.appendChild(getDocument().importNode(thermostatComponent,true));
        
                // The container is imported only after both bound children are attached, so the
                // deep copy carries them along.
                heatFluxTree.appendChild(getDocument().importNode(heatFluxComponent,true));
        
        }

        // Curve parameters are marked as matrices and, unlike the scalar ones, have no value
        // attribute.
        if(useTemperatureCurve()){
        	
        		//put parameter as child tree XML node
        		labelKey = "solidworks.label.parameter."+ TEMP_CURVE_KEY.toLowerCase();
        		tmpname=  SolidWorksNodeManager.getString(labelKey.trim());
        		
        		heatFluxComponent= getDocument().createElement("PARAMETER");
        			heatFluxComponent.setAttribute("key", TEMP_CURVE_KEY);
        			this.getTemperatureCurve();
        			heatFluxComponent.setAttribute("ismatrix", "true");
        			
        		heatFluxComponent.setAttribute("datatype","matrix");
        		
	        	heatFluxComponent.setAttribute("name",tmpname);
	        	heatFluxComponent.setAttribute("label",tmpname);
	        	heatFluxComponent.setAttribute("icon",TEMP_CURVE_KEY);
	        	 
	        	heatFluxTree.appendChild(getDocument().importNode(heatFluxComponent,true));
        	} //end if use temperature curve
        
        // The time-curve node is built the same way as the temperature-curve node and is added
        // only when useTimeCurve returns true.
        if(this.useTimeCurve()){
        	
	        	//put parameter as child tree XML node
        		labelKey = "solidworks.label.parameter." + TIME_CURVE_KEY.toLowerCase();
        		tmpname=  SolidWorksNodeManager.getString(labelKey.trim());
		        
        		heatFluxComponent= getDocument().createElement("PARAMETER");
        		heatFluxComponent.setAttribute("key", TIME_CURVE_KEY);
        		this.getTimeCurve();
        		heatFluxComponent.setAttribute("ismatrix", "true");
		        heatFluxComponent.setAttribute("datatype","matrix");
		        heatFluxComponent.setAttribute("name",tmpname);
		        heatFluxComponent.setAttribute("label",tmpname);
		        heatFluxComponent.setAttribute("icon",TIME_CURVE_KEY);
		        heatFluxTree.appendChild(getDocument().importNode(heatFluxComponent,true));
	        }//end if use time curve
    		
        // Children appear in a fixed order: flux value first, then the thermostat, the temperature
        // curve and the time curve, each only if enabled.
        return heatFluxTree;
	}
		
	/**
	 * Sets one of the input parameters of this heatflux.
	 * @param hfPathSteps path where the leaf contains the key of the simulation parameter to set.
	 * @param inputNewValue new value of the input parameter to set
	 * @return true if the parameter is correctly set, false otherwise.
	 */
	@Override
	public boolean setInputParameters(String[] hfPathSteps, Object inputNewValue) throws Exception {
		// Index 1 holds the study name, used only in verbose messages; index 2 must name this
		// load, and that is checked before any edit begins.
		String studyName = hfPathSteps[1];
	        String cwName = hfPathSteps[2];
        
        // The name test is case-sensitive, unlike the case-insensitive tests on parameter keys.
        if(!cwName.equals(this.getName()))
            throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME+" "+cwName+", "+ this.getName());
        
        //***************************************************************************************************************
		//BeginEdit
		//***************************************************************************************************************
		this.heatFluxBeginEdit();
		int errorCode;
		// Every step that may throw while setting runs inside this try, so the edit session is
		// closed on failure too.
		try {
		
		//***************************************************************************************************************
		//the set
		//***************************************************************************************************************
		if(hfPathSteps[3].equalsIgnoreCase(HEATFLUX_KEY_PARAM)) {
			if(verbose)
				System.err.println(studyName+", "+HEATFLUX_KEY_PARAM+", value before set up: "+this.getHFValue());
			// inputNewValue must be a Double; any other type throws ClassCastException, which the
			// catch below handles by ending the edit.
			this.putHFValue(((Double)inputNewValue).doubleValue());
		} else if (hfPathSteps[3].equalsIgnoreCase(THERMOSTAT_KEY)){
			// Thermostat paths need a fifth step naming the bound; a shorter path throws
			// ArrayIndexOutOfBoundsException, which is also caught below.
			if(hfPathSteps[4].equalsIgnoreCase(THERMOSTAT_LOW_BOUND_KEY)
			    || hfPathSteps[4].equalsIgnoreCase(THERMOSTAT_UP_BOUND_KEY) ){
				if(verbose){
					System.err.println("thermostat bounds before set up: ");
					double[] cutOffTemps = this.getCutOffTemperatures();
					System.err.print("[ ");
					for(int i = 0; i < cutOffTemps.length; i++){
						System.err.print(" "+cutOffTemps[i]);
					}
					System.err.println(" ]");
				}
				// For "heatflux_up_value" the index is 1, so setCutOffTemperatures receives the
				// new value and index 1.
				this.setCutOffTemperatures((Double) inputNewValue, this.getComponentIndexFromKey(hfPathSteps[4]));
			}
		} else if (hfPathSteps[3].equalsIgnoreCase(TEMP_CURVE_KEY)){
			if(verbose){
				double[] curve = this.getTemperatureCurve();
				printCurve(curve);
				System.err.println(studyName+", "+TEMP_CURVE_KEY+" value before set up");
			}
			// The input must be a double[][] of curve points; mergeMatrixPointToVector flattens it
			// into the single vector that setTemperatureCurve takes.
			double[] temperatureCurveValuesVector = mergeMatrixPointToVector((double[][])inputNewValue);
			boolean success = this.setTemperatureCurve(temperatureCurveValuesVector);
			// A failed curve set throws here; the catch below ends the edit before rethrowing.
			if(!success)
				throw new SolidWorksException(INPUTPARAMETER_ERROR_CANNOT_SET_CURVE+labelFromKey(TEMP_CURVE_KEY));
		} else if (hfPathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY)){
			if(verbose){
				double[] curve = this.getTimeCurve();
				printCurve(curve);
				System.err.println(studyName+", "+TIME_CURVE_KEY+" value before set up");
			}
			double[] timeCurveValuesVector = mergeMatrixPointToVector((double[][])inputNewValue);
			// Same flattening as for the temperature curve; a false result throws so that the
			// catch ends the edit.
			boolean success = this.setTimeCurve(timeCurveValuesVector);
			if(!success)
				throw new SolidWorksException(INPUTPARAMETER_ERROR_CANNOT_SET_CURVE+labelFromKey(TIME_CURVE_KEY));
		}
		else {
			// An unknown fourth step throws here, and the catch closes the edit before the
			// exception leaves the method.
			throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH
	             +" "+getName()+": "+hfPathSteps[3]);
		}
		} catch (Exception e) {
			// Ends the session so the load is not left in edit mode; its exit code is ignored and
			// the original exception is rethrown.
			this.heatFluxEndEdit();
			throw e;
		}
		
		//***************************************************************************************************************
		//Commit the "set" operation (EndEdit)
		//***************************************************************************************************************
		errorCode = this.heatFluxEndEdit();
		
		//***************************************************************************************************************
		//check
		//***************************************************************************************************************
		if(errorCode == 0){
			// Each branch reads the committed value back and compares it with exact double
			// equality, not a tolerance.
			if (hfPathSteps[3].equalsIgnoreCase(HEATFLUX_KEY_PARAM)){
				if(verbose)
					System.err.println(studyName+", "+HEATFLUX_KEY_PARAM+", value after set up: "+this.getHFValue());
				// For a requested 1500.0, true is returned only if HFValue reads back as exactly
				// 1500.0.
				return(this.getHFValue() == ((Double)inputNewValue).doubleValue());
				
			} else if (hfPathSteps[3].equalsIgnoreCase(THERMOSTAT_KEY)){
				if(verbose){
					System.err.println("thermostat bounds after set up: ");
					double[] cutOffTemps = this.getCutOffTemperatures();
					System.err.print("[ ");
					for(int i = 0; i < cutOffTemps.length; i++){
						System.err.print(" "+cutOffTemps[i]);
					}
					System.err.println(" ]");
				}
				// The fifth path step again picks the bound: low compares index 0, up compares
				// index 1.
				if(hfPathSteps[4].equalsIgnoreCase(THERMOSTAT_LOW_BOUND_KEY)){
					return(this.getCutOffTemperatures()[0] == ((Double)inputNewValue).doubleValue());
				}
				else if(hfPathSteps[4].equalsIgnoreCase(THERMOSTAT_UP_BOUND_KEY)){
					return(this.getCutOffTemperatures()[1] == ((Double)inputNewValue).doubleValue());
				}
				else {
					throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH
			             +" "+getName()+": "+hfPathSteps[4]);
				}
				
			} else if (hfPathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY)){
				if(verbose){
					System.err.println(studyName+", "+TIME_CURVE_KEY+", value after set up: ");
					double[] curve = this.getTimeCurve();
					printCurve(curve);
				}
				// areSameArrays compares the read-back curve with the same flattened vector that
				// was sent to setTimeCurve.
				return (areSameArrays(this.getTimeCurve(), mergeMatrixPointToVector((double[][])inputNewValue)));
			
			} else if (hfPathSteps[3].equalsIgnoreCase(TEMP_CURVE_KEY)){
				if(verbose){
					System.err.println(studyName+", "+TEMP_CURVE_KEY+", value after set up: ");
					double[] curve = this.getTemperatureCurve();
					printCurve(curve);
				}
				return (areSameArrays(this.getTemperatureCurve(), mergeMatrixPointToVector((double[][])inputNewValue)));
			}
			else {
				throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH
			             +" "+getName()+": "+hfPathSteps[3]);
			}
		}
		else {
			// With a non-zero exit code the message comes from
			// "solidworks.label.heatflux_exitcode." plus the code; code 3, for instance, looks up
			// "solidworks.label.heatflux_exitcode.3".
			String exitCode;
			try{
				exitCode = SolidWorksNodeManager.getString("solidworks.label.heatflux_exitcode."+String.valueOf(errorCode));
			} catch(Exception e){
				// If the lookup throws, the raw number is used, so code 3 shows as "3".
				exitCode = String.valueOf(errorCode);
			}
			// This branch always throws, so a failed commit is reported by an exception rather
			// than by a false return.
			throw new SolidWorksException(INPUTPARAMETER_ERROR+" "+getName()+" "+INPUTPARAMETER_EXIT_CODE+ exitCode);
		}
	}	
}
