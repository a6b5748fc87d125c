package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

/**
 * Implement the wrapper of the COSMOS radiation boundary condition on solid
 * models.
 */
public class CWRadiation extends CWLoadsAndRestraints{
	
	/**
	 * This key is written to the tree's "key" attribute to identify radiation entries.
	 */
	public static final String RADIATION_KEY = "radiation";
	
	private static final String EMISSIVITY_KEY = "radiation_emissivity";
	private static final String AMBIENT_KEY = "radiation_ambient_temp";
	private static final String VIEWFACTOR_KEY = "radiation_view_factor";
	private static final String TEMP_CURVE_KEY = "radiation_temp_curve";
	private static final String TIME_CURVE_KEY = "radiation_time_curve";
	
	/**
	 * build the CWRadiation object based on a CWLoadAndRestraints object.
	 * 
	 * @param obj CWLoadAndRestraints
	 * @throws Exception
	 */
	public CWRadiation(CWLoadsAndRestraints obj) throws Exception{
		super(obj);
	}
	
	/**
	 * Ambient temperature value as a SI unit.
	 * 
	 * @return double
	 * @throws Exception
	 */
	private double getAmbientTemperature() throws Exception{
		return getDoubleProperty("AmbientTemperature");
	}
	
	/**
	 * Emissivity value (real constant). Emissivity is the ratio of the rate of 
	 * radiation emitted by a body to its maximum theoretical rate of emission
	 * at the same temperature
	 *  
	 * @return double
	 * @throws Exception
	 */
	private double getEmisivity() throws Exception{
		// The property name is passed to the host exactly as spelled; changing the string changes
		// which property is read.
		return getDoubleProperty("Emmisivity");
	}
	
	/**
	 * Percentage of the energy leaving the current face that arrives at 
	 * the second face. View factor is a function of the distance between 
	 * the two faces that exchange heat and their relative orientation.
	 * 
	 * @return double
	 * @throws Exception
	 */
	private double getViewFactor() throws Exception{
		return getDoubleProperty("ViewFactor");
	}
	
	/**
	 * Ambient temperature value as a SI unit.
	 * 
	 * @param value double
	 * @throws Exception
	 */
	private void putAmbientTemperature(double value) throws Exception{
		putDoubleProperty("AmbientTemperature",value );
	}
	
	
	/**
	 * Emissivity value (real constant). Emissivity is the ratio of the rate of 
	 * radiation emitted by a body to its maximum theoretical rate of emission
	 * at the same temperature.
	 *  
	 * @param value double
	 * @throws Exception
	 */
	private void putEmissivity(double value) throws Exception{
		// This must use the same property-name spelling as getEmisivity, or the read-back check
		// fails.
		putDoubleProperty("Emmisivity", value);
	}
	
	
	/**
	 * Percentage of the energy leaving the current face that arrives at 
	 * the second face. View factor is a function of the distance between 
	 * the two faces that exchange heat and their relative orientation.
	 * 
	 * @param value double
	 * @throws Exception
	 */
	private void putViewFactor(double value) throws Exception{
		putDoubleProperty("ViewFactor",value);
	}
			
	/**
	 * Prepares radiation for edit.
	 * 
	 * @throws Exception
	 */
	private void radiationBeginEdit() throws Exception{
		// No result is needed, so the returned Variant is released at once.
		callMethod("RadiationBeginEdit", new Object[0]).safeRelease();
	}
	
	/**
	 * Call this method after completing edits to load/restraint properties.
	 * 
	 * @return int 0 -successful operation, any other value refers to error 
	 * @throws Exception
	 */
	private int radiationEndEdit() throws Exception{
		// The Variant is released in finally even if reading the code throws.
		Variant var = callMethod("RadiationEndEdit", new Object[0]);
		try {
			return var.getInt();
		} finally {
			if (var != null){
				var.safeRelease();
			}
		}
	}
	
	/**
	 * Build an XML structure with the inputs defined for the
	 * COSMOS Works radiation.
	 * 
	 * @return {@link Element}
	 * @throws Exception
	 */
	@Override
	public Element createTree() throws Exception {
		
		String labelKey,tmpname;
		Element radiationComponent,radiationTree;
		
		// conventional keys to group together loads & restraints in UDP NP
		radiationTree = getDocument().createElement("ELEMENT");
		radiationTree.setAttribute("name",getName());
		radiationTree.setAttribute("label",getName());
		radiationTree.setAttribute("icon","radiation" );
		radiationTree.setAttribute("key",RADIATION_KEY);
		
		// Ambient temperature, emissivity and view factor are always exported; the two curves are
		// exported only when the host reports them in use.
		labelKey = "solidworks.label.parameter." + AMBIENT_KEY.toLowerCase();
		tmpname = SolidWorksNodeManager.getString(labelKey.trim());
		radiationComponent = getDocument().createElement("PARAMETER");
		radiationComponent.setAttribute("key",AMBIENT_KEY);
		radiationComponent.setAttribute("value",  getAmbientTemperature() + "");
		radiationComponent.setAttribute("isscalar", "true");
		radiationComponent.setAttribute("datatype", "scalar");
		radiationComponent.setAttribute("name", tmpname);
		radiationComponent.setAttribute("label", tmpname);
		radiationComponent.setAttribute("icon",AMBIENT_KEY);
			
		radiationTree.appendChild(getDocument().importNode(radiationComponent, true));
		
		labelKey = "solidworks.label.parameter." + EMISSIVITY_KEY.toLowerCase();
		tmpname = SolidWorksNodeManager.getString(labelKey.trim());
		radiationComponent = getDocument().createElement("PARAMETER");		
		radiationComponent.setAttribute("key",EMISSIVITY_KEY);
		radiationComponent.setAttribute("value", getEmisivity() + "");
		radiationComponent.setAttribute("isscalar", "true");
		radiationComponent.setAttribute("datatype", "scalar");
		radiationComponent.setAttribute("name", tmpname);
		radiationComponent.setAttribute("label", tmpname);
		radiationComponent.setAttribute("icon",EMISSIVITY_KEY);
			
		radiationTree.appendChild(getDocument().importNode(radiationComponent, true));
		
		labelKey = "solidworks.label.parameter." + VIEWFACTOR_KEY.toLowerCase();
		tmpname = SolidWorksNodeManager.getString(labelKey.trim());
		radiationComponent = getDocument().createElement("PARAMETER");	
		radiationComponent.setAttribute("key",VIEWFACTOR_KEY);
		radiationComponent.setAttribute("value", getViewFactor() + "");
		radiationComponent.setAttribute("isscalar", "true");
		radiationComponent.setAttribute("datatype", "scalar");
		radiationComponent.setAttribute("name", tmpname);
		radiationComponent.setAttribute("label", tmpname);
		radiationComponent.setAttribute("icon",VIEWFACTOR_KEY);
		
		radiationTree.appendChild(getDocument().importNode(radiationComponent, true));
				
		// The temperature curve parameter carries no value attribute; it only declares a matrix
		// input.
		if ((useTemperatureCurve())) {
			labelKey = "solidworks.label.parameter." + (TEMP_CURVE_KEY).toLowerCase();
			tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			radiationComponent = getDocument().createElement("PARAMETER");
			radiationComponent.setAttribute("key",TEMP_CURVE_KEY);
			getTemperatureCurve();
			radiationComponent.setAttribute("ismatrix", "true");
			radiationComponent.setAttribute("datatype", "matrix");
			radiationComponent.setAttribute("name", tmpname);
			radiationComponent.setAttribute("label", tmpname);
			radiationComponent.setAttribute("icon",TEMP_CURVE_KEY);
			radiationTree.appendChild(getDocument().importNode(radiationComponent, true));
			
		}
			
		
		// Independent of the temperature curve, so both curves, one of them, or neither may
		// appear.
		if (useTimeCurve()) {
			labelKey = "solidworks.label.parameter." + (TIME_CURVE_KEY).toLowerCase();
			tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			radiationComponent = getDocument().createElement("PARAMETER");
			radiationComponent.setAttribute("key", TIME_CURVE_KEY);
			getTimeCurve();
			radiationComponent.setAttribute("ismatrix", "true");
			radiationComponent.setAttribute("datatype", "matrix");
			radiationComponent.setAttribute("name", tmpname);
			radiationComponent.setAttribute("label", tmpname);
			radiationComponent.setAttribute("icon", TIME_CURVE_KEY);

			radiationTree.appendChild(getDocument().importNode(radiationComponent, true));
		}

		return radiationTree;
	}
	
	/* 
	 * Defines the input parameters to be set by UDNP.
	 */
	@Override
	public boolean setInputParameters(String[] path, Object val) throws Exception {
		// Path layout: [1] study, [2] load/restraint name, [3] parameter key.
		String studyName = path[1];
		String loadRestraintName = path[2];
		
		// Checking if it is the expected load and restraint.
		if (!loadRestraintName.equals(getName())) {
			throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME + " " + loadRestraintName + ", " + getName());
		}
		
		// All property changes must happen between this call and radiationEndEdit.
		radiationBeginEdit();
		try {

		if (path[3].equalsIgnoreCase(AMBIENT_KEY)) {
			if (verbose) {
				System.err.println(studyName + ", " + AMBIENT_KEY + ", value before set up: "
					+ getAmbientTemperature());
			}
			// val must be a Double, otherwise the cast throws.
			putAmbientTemperature(((Double) val).doubleValue());
		}
		else if (path[3].equalsIgnoreCase(EMISSIVITY_KEY)) {
			if (verbose) {
				System.err.println(studyName + ", " + EMISSIVITY_KEY + ", value before set up: "
					+ getEmisivity());
			}
			putEmissivity(((Double) val).doubleValue());
		}
		else if (path[3].equalsIgnoreCase(VIEWFACTOR_KEY)) {
			if (verbose) {
				System.err.println(studyName + ", " + VIEWFACTOR_KEY + ", value before set up: "
						+ getViewFactor());
			}
			putViewFactor(((Double) val).doubleValue());
			
		}
		else if (path[3].equalsIgnoreCase(TIME_CURVE_KEY)) {
			if (verbose) {
				double[] result = getTimeCurve();
				printCurve(result);
				System.err.println(studyName + ", " + TIME_CURVE_KEY + " value before set up");
			}
			// val must be a double[][] of points; it is flattened to the vector layout that
			// setTimeCurve takes.
			double[] vector = mergeMatrixPointToVector((double[][]) val);
			// A false return from the host aborts the update with an exception.
			if (!setTimeCurve(vector)){
				throw new SolidWorksException(INPUTPARAMETER_ERROR_CANNOT_SET_CURVE + labelFromKey(TIME_CURVE_KEY));
			}
		}
		else if (path[3].equalsIgnoreCase(TEMP_CURVE_KEY)) {
			if (verbose) {
				double[] result = getTemperatureCurve();
				printCurve(result);
				System.err.println(studyName + ", " + TEMP_CURVE_KEY + " value before set up");
			}
			// input parameter defined as a matrix of points
			double[] curve = mergeMatrixPointToVector((double[][]) val);
			if (!setTemperatureCurve(curve)){
				throw new SolidWorksException(INPUTPARAMETER_ERROR_CANNOT_SET_CURVE + labelFromKey(TEMP_CURVE_KEY));
			}
		}
		else {
			throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + getName()+": " + path[3]);
		}
		} catch (Exception e) {
			radiationEndEdit();
			throw e;
		}
		
		// The edits are committed here; 0 means success and any other code is turned into an error
		// below.
		int errorCode  = radiationEndEdit();
		
		if (errorCode==0){
			// check that the value has been set
			if (path[3].equalsIgnoreCase(AMBIENT_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", " + AMBIENT_KEY + ", value after set up: "
						+ getAmbientTemperature());
				}
				// Exact equality is used, so any change to the value read back makes this return
				// false rather than throw.
				return (getAmbientTemperature() == ((Double) val).doubleValue()); 
			}
			else if (path[3].equalsIgnoreCase(EMISSIVITY_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", " + EMISSIVITY_KEY + ", value after set up: "
						+ getEmisivity());
				}
				return (getEmisivity() == ((Double) val).doubleValue());				
			}
			else if (path[3].equalsIgnoreCase(VIEWFACTOR_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", " + VIEWFACTOR_KEY + ", value after set up: "
						+ getViewFactor());
				}
				return (getViewFactor() == ((Double) val).doubleValue());

			}
			else if (path[3].equalsIgnoreCase(TIME_CURVE_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", " + TIME_CURVE_KEY + ", value after set up: ");
					printCurve(getTimeCurve());
				}
				// The input is flattened again so it can be compared element by element with the
				// stored curve.
				double[] vector = mergeMatrixPointToVector((double[][]) val);
				return areSameArrays(getTimeCurve(),vector);				
			}
			else if (path[3].equalsIgnoreCase(TEMP_CURVE_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", " + TEMP_CURVE_KEY + ", value after set up: ");
					printCurve(getTemperatureCurve());
				}
				double[] vector = mergeMatrixPointToVector((double[][]) val);
				return areSameArrays(getTemperatureCurve(),vector);
			}
			else {
				throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + getName()+": " + path[3]);
			}

		}
		else {
			String exitCodeLabel = null;
			try {
				// Looks up a message for the exit code, for example
				// "solidworks.label.radiation_exitcode.1".
				exitCodeLabel = SolidWorksNodeManager.getString(
						"solidworks.label.radiation_exitcode." + String.valueOf(errorCode));
			}
			catch (Exception e) {
				// If no message exists for the code, the raw number is reported instead.
				exitCodeLabel = String.valueOf(errorCode);
			}
			throw new SolidWorksException(INPUTPARAMETER_ERROR + " " + getName() + " "
					+ INPUTPARAMETER_EXIT_CODE +  exitCodeLabel);
		}
		
	}
}
