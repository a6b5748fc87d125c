/*
 * Exposes one restraint of a simulation study as an XML subtree, and lets a parameter path change
 * it through the ActiveX object inherited from CWLoadsAndRestraints. createTree reads the
 * restraint type and the three translational components, and adds a PARAMETER child for each
 * constrained component. setInputParameters opens an edit session and writes either one component
 * or the time curve. It then closes the session and reads the value back to confirm it. Every
 * component write first reads all six GetTranslationComponentsValues slots, so the Set call
 * resends the slots it does not change exactly as they were read.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

public class CWRestraint extends CWLoadsAndRestraints {
	/**
	 * Values of the RestraintType property that createTree accepts; for any other type createTree
	 * builds no subtree.
	 */
	private static final int TYPE_REFERENCE_GEOMETRY = 5;

	private static final int TYPE_FLAT_FACE = 6;
	private static final int TYPE_CYLINDRICAL_FACES = 7;
	private static final int TYPE_SPHERICAL_SURFACE = 8;

	/**
	 * These keys serve both as path steps, matched ignoring case, and as PARAMETER key and icon
	 * attributes; their order gives the component indexes 0 to 2.
	 */
	private static final String RESTRAINT_COMPONENT_1_KEY = "restraint_c1";
	private static final String RESTRAINT_COMPONENT_2_KEY = "restraint_c2";
	private static final String RESTRAINT_COMPONENT_3_KEY = "restraint_c3";

	private static final String RESTRAINT_KEY = "restraint";

	/**
	 * Path step that selects the time curve instead of a translational component in
	 * setInputParameters.
	 */
	private static final String TIME_CURVE_KEY = "restraint_time_curve";

	public CWRestraint(CWLoadsAndRestraints cwLoadsAndRestraints) throws Exception {
		super(cwLoadsAndRestraints);
	}

	/**
	 * Opens the edit session that setInputParameters wraps around every write; the returned
	 * Variant is released without being read.
	 */
	private void restraintBeginEdit() throws Exception {
		//TODO verify return value
		this.callMethod("RestraintBeginEdit").safeRelease();
	}

	/**
	 * Closes the edit session and returns its integer code; setInputParameters treats only 0 as
	 * success.
	 */
	private int restraintEndEdit() throws Exception {
		Variant v = this.callMethod("RestraintEndEdit");
		try {
			return v.getInt();
		} finally {
			if (v != null) {
				v.safeRelease();
			}
		}
	}

	private int restraintType() throws Exception {
		return this.getIntProperty("RestraintType");
	}

	// Components that are not constrained are reported as NaN
	private double[] getTranslationalComponentValues() throws Exception {
		// Slots 0 to 2 are by-reference booleans telling whether each component is constrained,
		// and slots 3 to 5 are by-reference doubles for the values; the COM call fills them in
		// place.
		Variant[] params = new Variant[6];
		try {
			params[0] = this.newVariant(false, true);
			params[1] = this.newVariant(false, true);
			params[2] = this.newVariant(false, true);
			params[3] = this.newVariant(0.0, true);
			params[4] = this.newVariant(0.0, true);
			params[5] = this.newVariant(0.0, true);
			this.callMethod("GetTranslationComponentsValues", params);
			double[] result = new double[3];
			// For example, flags (true, false, true) with values (0.0, 4.0, 2.5) give [0.0, NaN,
			// 2.5]; an unflagged value is ignored even when it is nonzero.
			for (int i = 0; i < 3; i++) {
				if (params[i].getBooleanRef()) {
					result[i] = params[3 + i].getDoubleRef();
				} else {
					result[i] = Double.NaN;
				}
			}
			return result;
		} finally {
			// This runs even if newVariant or the COM call throws, so Variants built before the
			// failure are still released; the null check skips slots that were never filled.
			for (Variant v : params) {
				if (v != null) {
					v.safeRelease();
				}
			}
		}
	}

	/**
	 * The match ignores case, and any other key throws.
	 */
	private int getTranslationalComponentIndexFromKey(String translationalComponentKey) throws Exception {
		if (translationalComponentKey.equalsIgnoreCase(RESTRAINT_COMPONENT_1_KEY)) {
			return 0;
		} else if (translationalComponentKey.equalsIgnoreCase(RESTRAINT_COMPONENT_2_KEY)) {
			return 1;
		} else if (translationalComponentKey.equalsIgnoreCase(RESTRAINT_COMPONENT_3_KEY)) {
			return 2;
		}
		throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + this.getName() + ": "
				+ translationalComponentKey);
	}

	private void setTranslationalComponentValues(Double newValue, String translationalComponentKey)
			throws Exception {
		Variant[] params = new Variant[6];
		try {
			params[0] = this.newVariant(false, true);
			params[1] = this.newVariant(false, true);
			params[2] = this.newVariant(false, true);
			params[3] = this.newVariant(0.0, true);
			params[4] = this.newVariant(0.0, true);
			params[5] = this.newVariant(0.0, true);
			// Reads the current flags and values first, so the Set call below resends the other
			// two components and all three flags as read.
			this.callMethod("GetTranslationComponentsValues", params);
			// Values sit after the three flags, so key restraint_c2 maps to index 1 and slot 4; an
			// unknown key throws before anything is written.
			final int index = (getTranslationalComponentIndexFromKey(translationalComponentKey)) + 3;
			params[index].putDoubleRef(Double.valueOf(newValue.doubleValue()));
			this.callMethod("SetTranslationComponentsValues", params);
		} finally {
			for (Variant v : params) {
				if (v != null) {
					v.safeRelease();
				}
			}
		}
	}

	@Override
	public Element createTree() throws Exception {
		// Only the four accepted types produce a subtree; any other type returns null, so callers
		// must handle a missing node.
		if (restraintType() == TYPE_REFERENCE_GEOMETRY || restraintType() == TYPE_FLAT_FACE
				|| restraintType() == TYPE_CYLINDRICAL_FACES || restraintType() == TYPE_SPHERICAL_SURFACE) {
			Element restraintTree = this.getDocument().createElement("ELEMENT");
			restraintTree.setAttribute("name", this.getName());
			restraintTree.setAttribute("key", RESTRAINT_KEY);
			restraintTree.setAttribute("type", restraintType() + "");
			restraintTree.setAttribute("icon", RESTRAINT_KEY);
			String[] restraintComponentsKey = new String[] { RESTRAINT_COMPONENT_1_KEY, RESTRAINT_COMPONENT_2_KEY,
					RESTRAINT_COMPONENT_3_KEY };
			double[] translation = this.getTranslationalComponentValues();
			for (int i = 0; i < 3; i++) {
				// Double.compare treats NaN as equal to NaN, so this test passes only for a
				// component with a value; unconstrained components get no PARAMETER.
				if (Double.compare(Double.NaN, translation[i]) != 0) {
					// The label is looked up under a key such as
					// solidworks.label.parameter.restraint_c1.
					String labelKey = "solidworks.label.parameter." + restraintComponentsKey[i].toLowerCase();
					String tmpname = SolidWorksNodeManager.getString(labelKey.trim());
					Element restraintComponent = this.getDocument().createElement("PARAMETER");
					restraintComponent.setAttribute("key", restraintComponentsKey[i]);
					restraintComponent.setAttribute("value", translation[i] + "");
					restraintComponent.setAttribute("isscalar", "true");
					restraintComponent.setAttribute("datatype", "scalar");
					restraintComponent.setAttribute("name", tmpname);
					restraintComponent.setAttribute("label", tmpname);
					restraintComponent.setAttribute("icon", restraintComponentsKey[i]);
					// importNode with deep set to true appends a copy of the built element.
					restraintTree.appendChild(this.getDocument().importNode(restraintComponent, true));
				}
			}
			return restraintTree;
		}
		return null;
	}

	/**
	 * Reads all three components again and picks one by key, so an unconstrained component comes
	 * back as NaN.
	 */
	private double getTranslationalComponentValues(String restraintComponentKey) throws Exception {
		double[] translationalComponents = this.getTranslationalComponentValues();
		return translationalComponents[this.getTranslationalComponentIndexFromKey(restraintComponentKey)];
	}

	@Override
	public boolean setInputParameters(String[] pathSteps, Object newValue) throws Exception {
		// pathSteps[1] is the study name, [2] the restraint name and [3] the parameter key, so the
		// array needs at least four entries.
		String studyName = pathSteps[1];
		String loadRestraintName = pathSteps[2];

		// The name check is exact and case-sensitive, and it runs before the edit session opens,
		// so a mismatch leaves the model untouched.
		if (!loadRestraintName.equals(this.getName())) {
			throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME + " " + loadRestraintName + ", "
					+ this.getName());
		}

		this.restraintBeginEdit();
		try {

		if (pathSteps[3].equalsIgnoreCase(RESTRAINT_COMPONENT_1_KEY)
				|| pathSteps[3].equalsIgnoreCase(RESTRAINT_COMPONENT_2_KEY)
				|| pathSteps[3].equalsIgnoreCase(RESTRAINT_COMPONENT_3_KEY)) {
			if (verbose) {
				System.err.println("Restraint translational before set up: ");
				double[] result = this.getTranslationalComponentValues();
				System.err.print("[ ");
				for (int i = 0; i < result.length; i++) {
					System.err.print(" " + result[i]);
				}
				System.err.println(" ]");
			}
			// newValue must be a Double here; any other type throws inside the try and still
			// closes the session.
			this.setTranslationalComponentValues((Double) newValue, pathSteps[3]);
		} else if (pathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY)) {
			if (verbose) {
				System.err.println(studyName + ", " + TIME_CURVE_KEY + " value before set up");
				double[] curve = this.getTimeCurve();
				printCurve(curve);
			}
			// A time curve arrives as a matrix of points and is flattened before it is written; a
			// false result from setTimeCurve aborts with an exception.
			final double[] vector = mergeMatrixPointToVector((double[][]) newValue);
			if (!this.setTimeCurve(vector)) {
				throw new SolidWorksException(INPUTPARAMETER_ERROR_CANNOT_SET_CURVE + labelFromKey(TIME_CURVE_KEY));
			}
		} else {
			throw new SolidWorksException(INPUTPARAMETER_ERROR + " " + pathSteps[3]);
		}
		} catch (Exception e) {
			this.restraintEndEdit();
			throw e;
		}
		// Values are checked only after the session closes with code 0, because any other code is
		// turned into an exception below.
		int errorCode = this.restraintEndEdit();
		if (errorCode == 0) {
			if (pathSteps[3].equalsIgnoreCase(RESTRAINT_COMPONENT_1_KEY)
					|| pathSteps[3].equalsIgnoreCase(RESTRAINT_COMPONENT_2_KEY)
					|| pathSteps[3].equalsIgnoreCase(RESTRAINT_COMPONENT_3_KEY)) {
				if (verbose) {
					System.err.println("restraint translational components after set up: ");
					double[] result = this.getTranslationalComponentValues();
					System.err.print("[ ");
					for (int i = 0; i < result.length; i++) {
						System.err.print(" " + result[i]);
					}
					System.err.println(" ]");
				}
				// The read-back must match exactly: newValue is unboxed and the two doubles are
				// compared with no tolerance.
				return this.getTranslationalComponentValues(pathSteps[3]) == (Double) newValue;
			} else if (pathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", " + TIME_CURVE_KEY + ", value after set up: ");
					printCurve(this.getTimeCurve());
				}
				// Success means the curve read back equals the flattened vector that was written.
				return this.areSameArrays(this.getTimeCurve(), mergeMatrixPointToVector((double[][]) newValue));
			}
			throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + this.getName() + ": "
					+ pathSteps[3]);
		} else {
			String exitCodeLabel;
			try {
				// A code such as 3 is looked up as solidworks.label.restraint_exitcode.3; if the
				// lookup throws, the bare number is used instead.
				exitCodeLabel = SolidWorksNodeManager.getString("solidworks.label.restraint_exitcode."
						+ String.valueOf(errorCode));
			} catch (Exception e) {
				exitCodeLabel = String.valueOf(errorCode);
			}
			throw new SolidWorksException(INPUTPARAMETER_ERROR + " " + this.getName() + " "
					+ INPUTPARAMETER_EXIT_CODE + exitCodeLabel);
		}
	}
}
