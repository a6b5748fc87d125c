/*
 * Wraps a pressure load on a solid model. It reads the load's properties through the inherited
 * property accessors and exports them as an XML ELEMENT tree, with PARAMETER children for the
 * scalar pressure, the six non-uniform coefficients and the time curve. It can also write one
 * parameter back, chosen by a path. Each write sits between PressureBeginEdit and PressureEndEdit;
 * when the end code is zero, the property is read back and compared with the requested value.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

/**
 * Implement the wrapper of the COSMOS pressure boundary condition on solid
 * models.
 */
public class CWPressure extends CWLoadsAndRestraints {

	/**
	 * Values of the PressureType property; createTree writes that integer unchanged into the
	 * tree's type attribute.
	 */
	public static final int NORMAL_SURFACE_TYPE = 0;
	public static final int REFERENCE_GEOMETRY_TYPE = 1;
			
	// DirectionType
	public static final int NORMAL_TO_SURFACE_DIR = 0;
	/**
	 * Values of the DirectionType property; createTree uses them to pick which of the four
	 * direction keys labels the scalar pressure.
	 */
	public static final int PLAN_DIR1 = 1;
	public static final int PLAN_DIR2 = 2;
	public static final int NORMAL_TO_PLAN_DIR = 3;
	
	// exposed keys
	private static final String PRESSURE_NORMALSURF_KEY = "pressure_dirsurf";
	/**
	 * The four direction keys are interchangeable when writing, because setInputParameters sends
	 * any of them to the same Value property.
	 */
	private static final String PRESSURE_DIR1_KEY = "pressure_dir1";
	private static final String PRESSURE_DIR2_KEY = "pressure_dir2";
	private static final String PRESSURE_NORMALPLAN_KEY = "pressure_dirplan";
	private static final String NONUNIFORM_KEY = "pressure_nonuniform";
	/**
	 * Coefficient keys in index order 0 to 5; createTree's key array and
	 * getNonUniformComponentIndexFromKey both depend on this order.
	 */
	private static final String NONUNIFORM_COEF_C_KEY = "pressure_coef_c";
	private static final String NONUNIFORM_COEF_X_KEY = "pressure_coef_x";
	private static final String NONUNIFORM_COEF_Y_KEY = "pressure_coef_y";
	private static final String NONUNIFORM_COEF_XY_KEY = "pressure_coef_xy";
	private static final String NONUNIFORM_COEF_X2_KEY = "pressure_coef_x2";
	private static final String NONUNIFORM_COEF_Y2_KEY = "pressure_coef_y2";
	private static final String TIME_CURVE_KEY = "pressure_time_curve";
	
	/**
	 * Key of the top-level ELEMENT that groups this load's parameters.
	 */
	public static final String PRESSURE_KEY = "pressure";
	
	/**
	 * build the CWPressure object based on a CWLoadAndRestraints object.
	 * 
	 * @param obj CWLoadAndRestraints
	 * @throws Exception
	 */
	public CWPressure(CWLoadsAndRestraints obj) throws Exception{
		super(obj);
	}
	
	/**
	 * Type of the pressure: normal to the selected surface or defined
	 * through a reference geometry.
	 *  
	 * @return int
	 * @throws Exception
	 */
	private int pressureType() throws Exception{
		return getIntProperty("PressureType");
	}
	
	/**
	 * Direction of the pressure.
	 * 
	 * 0: The direction is normal to the surface
	 * 1: First direction of the reference plane
	 * 2: Second direction of the reference plane
	 * 3: The direction is normal to the reference plane
	 *  
	 * @return int
	 * @throws Exception
	 */
	private int directionType() throws Exception{
		return getIntProperty("DirectionType");
	}
	
	/**
	 * When true, createTree adds a nested element holding the six polynomial coefficients.
	 */
	private boolean includeNonUniformDistribution() throws Exception{
		return getBooleanProperty("IncludeNonUniformDistribution");
	}

	/**
	 * Pressure value as a SI unit.
	 * 
	 * @return Double
	 * @throws Exception
	 */
	private Double getValue() throws Exception{
		return this.getDoubleProperty("Value");
	}
	
	/**
	 * Pressure value as a SI unit.
	 * 
	 * @param value Double
	 * @throws Exception
	 */
	private void putValue(Double value) throws Exception{
		this.putDoubleProperty("Value", value);
	}
	
	/**
	 * Build an XML structure with the inputs defined for the
	 * COSMOS Works pressure.
	 * 
	 * @return {@link Element}
	 * @throws Exception
	 */
	@Override
	public Element createTree() throws Exception {

		String labelKey,tmpname;
		Element pressureComponent,pressureTree;
		
		// Root of the returned tree; name and label both carry the load's name.
		pressureTree = getDocument().createElement("ELEMENT");
		pressureTree.setAttribute("name",getName());
		pressureTree.setAttribute("label",getName());
		pressureTree.setAttribute("key",PRESSURE_KEY);
		pressureTree.setAttribute("type",pressureType()+"");
		pressureTree.setAttribute("icon","pressure");
		
		pressureComponent = getDocument().createElement("PARAMETER");		
		// The preset default keeps the normal-to-surface key for any DirectionType outside 0 to 3,
		// since no case of the switch matches those.
		String pressureKey = PRESSURE_NORMALSURF_KEY;
		switch (directionType()){
		case NORMAL_TO_SURFACE_DIR: pressureKey = PRESSURE_NORMALSURF_KEY;
			break;
		case PLAN_DIR1: pressureKey = PRESSURE_DIR1_KEY;
			break;
		case PLAN_DIR2: pressureKey = PRESSURE_DIR2_KEY;
			break;
		case NORMAL_TO_PLAN_DIR: pressureKey = PRESSURE_NORMALPLAN_KEY;
			break;
		}
		// For example, direction type 1 gives the key pressure_dir1 and the label lookup
		// solidworks.label.parameter.pressure_dir1.
		labelKey = "solidworks.label.parameter." + pressureKey.toLowerCase();
		tmpname = SolidWorksNodeManager.getString(labelKey.trim());
		pressureComponent.setAttribute("key",pressureKey );
		pressureComponent.setAttribute("value", getValue().doubleValue() + "");
		pressureComponent.setAttribute("isscalar", "true");
		pressureComponent.setAttribute("datatype", "scalar");
		pressureComponent.setAttribute("name", tmpname);
		pressureComponent.setAttribute("label", tmpname);
		pressureComponent.setAttribute("icon", pressureKey);

		// importNode deep-copies the element, and only the copy is attached, so later changes to
		// pressureComponent do not reach the tree.
		pressureTree.appendChild(getDocument().importNode(pressureComponent, true));
		
		if (includeNonUniformDistribution()) {
			labelKey = "solidworks.label.parameter." + NONUNIFORM_KEY.toLowerCase();
			tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			Element nonuniform = getDocument().createElement("ELEMENT");
			nonuniform.setAttribute("key",NONUNIFORM_KEY);
			nonuniform.setAttribute("name", tmpname);
			nonuniform.setAttribute("label", tmpname);
			nonuniform.setAttribute("icon",NONUNIFORM_KEY);
			
			/* add to the main tree */
			nonuniform = (Element) getDocument().importNode(nonuniform, true);
			// nonuniform was reassigned to the imported copy just above, so the coefficients
			// appended in the loop go into the node that is actually in the tree.
			pressureTree.appendChild(nonuniform);
			
			String[] polyCoeffKeys = new String[] {NONUNIFORM_COEF_C_KEY,
					NONUNIFORM_COEF_X_KEY,
					NONUNIFORM_COEF_Y_KEY, 
					NONUNIFORM_COEF_XY_KEY, 
					NONUNIFORM_COEF_X2_KEY,
					NONUNIFORM_COEF_Y2_KEY };
			
			// The loop reads indices 0 to 5, so this array needs at least six entries.
			double[] coeffVector = getNonUniformData();
			
			// Index i here matches the index that getNonUniformComponentIndexFromKey returns for
			// the same key, so export and write-back agree on each coefficient.
			for (int i=0; i<6; ++i) {
				labelKey = "solidworks.label.parameter." + polyCoeffKeys[i].toLowerCase();
				tmpname = SolidWorksNodeManager.getString(labelKey.trim());
				Element coeff = getDocument().createElement("PARAMETER");
				coeff.setAttribute("key",polyCoeffKeys[i]+"");
				coeff.setAttribute("value", coeffVector[i]+"");
				coeff.setAttribute("isscalar", "true");
				coeff.setAttribute("datatype", "scalar");
				coeff.setAttribute("name", tmpname);
				coeff.setAttribute("label", tmpname);
				coeff.setAttribute("icon",polyCoeffKeys[i] );
				
				/* add to the non uniform element */
				coeff = (Element) getDocument().importNode(coeff, true);
				// The appended coeff is its imported copy, reassigned the same way as nonuniform.
				nonuniform.appendChild(coeff);
			}
		}
		
		if (useTimeCurve()) {
			labelKey = "solidworks.label.parameter." + (TIME_CURVE_KEY).toLowerCase();
			tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			getTimeCurve();
			// The time-curve parameter has the ismatrix flag but no value attribute, unlike the
			// scalar parameters.
			pressureComponent = getDocument().createElement("PARAMETER");
			pressureComponent.setAttribute("key", TIME_CURVE_KEY);
			pressureComponent.setAttribute("ismatrix", "true");
			pressureComponent.setAttribute("datatype", "scalar");
			pressureComponent.setAttribute("name", tmpname);
			pressureComponent.setAttribute("label", tmpname);
			pressureComponent.setAttribute("icon", TIME_CURVE_KEY);

			pressureTree.appendChild(getDocument().importNode(pressureComponent, true));
		}
		
		return pressureTree;
	}
	
	/**
	 * Prepares pressure for edit. 
	 * This method must be called before changing any properties.
	 * 
	 * @throws Exception
	 */
	private void pressureBeginEdit() throws Exception{
		// The Variant returned by the call is released at once because it carries nothing needed
		// here.
		callMethod("PressureBeginEdit", new Object[0]).safeRelease();	
	}
	
	/**
	 * Call this method after completing edits to the pressure properties.
	 * 
	 * @return int 0 -succesfull operation, any other value refers to error 
	 * @throws Exception
	 */
	private int pressureEndEdit() throws Exception{
		Variant var = callMethod("PressureEndEdit", new Object[0]);
		try {
			// The end code is read before the finally block releases the Variant, so the result
			// survives the release.
			return var.getInt();
		} finally {
			if (var != null){
				var.safeRelease();
			}
		}
	}
	
	/**
	 * Maps a coefficient key to its array index, ignoring case. For example, PRESSURE_COEF_XY
	 * gives 3, and any unknown key throws.
	 */
	protected int getNonUniformComponentIndexFromKey(String nonUniformKey) throws Exception {
		if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_C_KEY)) {
			return 0;
		}
		else if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_X_KEY)) {
			return 1;
		}
		else if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_Y_KEY)) {
			return 2;
		}
		else if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_XY_KEY)) {
			return 3;
		}
		else if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_X2_KEY)) {
			return 4;
		}
		else if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_Y2_KEY)) {
			return 5;
		}
		else {
			throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + getName()+": " + nonUniformKey);
		}
		
	}
		
	/* 
	 * Defines the input parameters to be set by UDNP.
	 */
	@Override
	public boolean setInputParameters(String[] path, Object val) throws Exception {
		// Path layout: path[1] is the study, path[2] the load name, path[3] the parameter key, and
		// path[4] the coefficient key when path[3] is the non-uniform key.
		String studyName = path[1];
		String loadRestraintName = path[2];
		
		// Checking if it is the expected load and restraint 
		if (!loadRestraintName.equals(getName())) {
			// The name check runs before BeginEdit, so a mismatch throws without opening an edit.
			throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME + " " + loadRestraintName + ", " + getName());
		}
		
		// BeginEdit must come before any property change; every exit after this point reaches
		// pressureEndEdit.
		pressureBeginEdit();
		try {

		// The scalar value is written whatever the current DirectionType is; the key only has to
		// be one of the four direction keys.
		if (path[3].equalsIgnoreCase(PRESSURE_DIR1_KEY)||
				path[3].equalsIgnoreCase(PRESSURE_DIR2_KEY)||
				path[3].equalsIgnoreCase(PRESSURE_NORMALPLAN_KEY)||
				path[3].equalsIgnoreCase(PRESSURE_NORMALSURF_KEY)) { 
			if (verbose) {
				// just print old values
				System.err.println("Pressure " + path[3] + " value before set up: ");
				System.err.print("[ " + getValue() + "]");
			}
			// now set the new values
			putValue((Double) val);
		}
		else if (path[3].equalsIgnoreCase(NONUNIFORM_KEY)) {
			if (verbose) {
				System.err.println("Non uniform pressure components before set up: ");
				double[] result = getNonUniformData();
				System.err.print("[ ");
				for (int i=0; i<result.length; i++) {
					System.err.print(" " + result[i]);
				}
				System.err.println(" ]");
			}
			// val must be a Double. An unknown path[4] throws inside the try, so the edit is still
			// closed.
			setNonUniformData((Double) val,  getNonUniformComponentIndexFromKey(path[4]));
		}
		else if (path[3].equalsIgnoreCase(TIME_CURVE_KEY)) {
			if (verbose) {
				double[] result = getTimeCurve();
				System.err.println(studyName + ", " + TIME_CURVE_KEY + " value before set up");
				printCurve(result);
			}
			// input parameter defined as a matrix of points
			double[] curve = mergeMatrixPointToVector((double[][]) val);
			// The matrix of points is flattened into one vector before the curve is set; a false
			// result throws, and the edit is then ended.
			if (!setTimeCurve(curve)){
				throw new SolidWorksException(INPUTPARAMETER_ERROR_CANNOT_SET_CURVE + labelFromKey(TIME_CURVE_KEY));
			}
		}
		else {
			throw new SolidWorksException(INPUTPARAMETER_ERROR + " " + path[3]);
		}
		} catch (Exception e) {
			// Ends the open edit before the exception is rethrown; the end code is ignored on this
			// path.
			pressureEndEdit();
			throw e;
		}
		
		// Only a zero code leads to read-back verification; any other code becomes an exception.
		int errorCode  = pressureEndEdit();
		
		if (errorCode==0){
			// check that the value has been set
			if (path[3].equalsIgnoreCase(PRESSURE_DIR1_KEY)||
					path[3].equalsIgnoreCase(PRESSURE_DIR2_KEY)||
					path[3].equalsIgnoreCase(PRESSURE_NORMALPLAN_KEY)||
					path[3].equalsIgnoreCase(PRESSURE_NORMALSURF_KEY)) { 
				if (verbose) {
					System.err.println(studyName + ", " + path[3] + ", value after set up: " + getValue());
				}
				// The check uses exact double equality, so a value rounded by the model reads as a
				// failed set.
				return (getValue().doubleValue() == ((Double) val).doubleValue());
			}
			else if (path[3].equalsIgnoreCase(NONUNIFORM_KEY)) {
				if (verbose) {
					System.err.println("Non uniform pressure components after set up: ");
					double[] result = getNonUniformData();
					System.err.print("[ ");
					for (int i=0; i<result.length; i++) {
						System.err.print(" " + result[i]);
					}
					System.err.println(" ]");
				}
				// Reads all coefficients again and compares only the one at the requested index.
				return (getNonUniformData()[getNonUniformComponentIndexFromKey(path[4])] == 
					((Double) val).doubleValue());
			}
			else if (path[3].equalsIgnoreCase(TIME_CURVE_KEY)) {
				if (verbose) {System.err.println(studyName + ", " + TIME_CURVE_KEY 
						+ ", value after set up: ");
					printCurve(getTimeCurve());
				}
				double[] vector = mergeMatrixPointToVector((double[][]) val);
				// The input matrix is flattened again in the same way so it can be compared with
				// the stored curve element by element.
				return areSameArrays(getTimeCurve(),vector);
			}
			else {
				throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + getName()+": " + path[3]);
			}
		}
		else {
			String exitCodeLabel = null;
			try {
				// Looks up a readable label for the code; for example, code 2 looks up
				// solidworks.label.pressure_exitcode.2.
				exitCodeLabel = SolidWorksNodeManager.getString(
						"solidworks.label.pressure_exitcode." + String.valueOf(errorCode));
			}
			catch (Exception e) {
				// If the lookup throws, the raw numeric code is used so the final exception still
				// identifies the failure.
				exitCodeLabel = String.valueOf(errorCode);
			}
			throw new SolidWorksException(INPUTPARAMETER_ERROR + " " + getName() + " "
					+ INPUTPARAMETER_EXIT_CODE +  exitCodeLabel);
		}
		
	}
}
