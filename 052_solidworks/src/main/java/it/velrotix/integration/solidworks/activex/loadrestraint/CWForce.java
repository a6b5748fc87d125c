/*
 * Wraps one force load of a simulation study, reached through ActiveX calls, so it can be exported
 * as an XML element tree and have one of its parameters changed through a path. createTree reads
 * ForceType and builds PARAMETER children for the three components, the single normal or torque
 * value, the non-uniform coefficients and the time curve. setInputParameters checks the load name
 * and writes between ForceBeginEdit and ForceEndEdit. It then reads the value back to confirm the
 * write. The component methods share a six-slot by-reference Variant layout, and each releases its
 * Variants in a finally block.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

public class CWForce extends CWLoadsAndRestraints {

	/**
	 * ForceType codes: 0 yields up to three per-axis components, while 1 and 2 both yield one
	 * value under the force_n key.
	 */
	public static final int FORCE_OR_MOMENT_TYPE = 0;
	public static final int NORMAL_FORCE_TYPE = 1;
	public static final int TORQUE_TYPE = 2;

	/**
	 * These keys serve as path step names in setInputParameters and as PARAMETER key attributes.
	 * Lowercased, they complete the label resource keys.
	 */
	public static final String FORCE_KEY = "force";
	private final static String FORCE_NORMAL_KEY = "force_n";
	private final static String FORCE_X_KEY = "force_x";
	private final static String FORCE_Y_KEY = "force_y";
	private final static String FORCE_Z_KEY = "force_z";
	private final static String TIME_CURVE_KEY = "force_time_curve";
	private final static String NONUNIFORM_KEY = "force_nonuniform";
	private final static String NONUNIFORM_COEF_C_KEY = "force_coef_c";
	private final static String NONUNIFORM_COEF_X_KEY = "force_coef_x";
	private final static String NONUNIFORM_COEF_Y_KEY = "force_coef_y";
	private final static String NONUNIFORM_COEF_XY_KEY = "force_coef_xy";
	private final static String NONUNIFORM_COEF_X2_KEY = "force_coef_x2";
	private final static String NONUNIFORM_COEF_Y2_KEY = "force_coef_y2";

	public CWForce(CWLoadsAndRestraints loadRestraint) throws Exception {
		super(loadRestraint);
	}

	/**
	 * Each call is a fresh ActiveX property read, so createTree reads the type again at every
	 * check.
	 */
	private int forceType() throws Exception {
		return getIntProperty("ForceType");
	}

	private double getNormalForceOrTorqueValue() throws Exception {
		return getDoubleProperty("NormalForceOrTorqueValue");
	}

	private void putNormalForceOrTorqueValue(Double value) throws Exception {
		putDoubleProperty("NormalForceOrTorqueValue", value);
	}

	private boolean includeNonUniformDistribution() throws Exception {
		return getBooleanProperty("IncludeNonUniformDistribution");
	}

	/**
	 * Fetches all three components and picks one by key. A component whose flag came back false
	 * reads as NaN.
	 */
	private double getForceComponentValue(final String forceComponentKey) throws Exception {
		double[] forceComponents = getForceComponentValues();
		return forceComponents[getForceComponentIndexFromKey(forceComponentKey)];
	}

	/**
	 * Slots 0–2 are flags and slots 3–5 are values, all filled by the call through references. For
	 * example, flags {true,false,true} with values {5,0,-2} give {5,NaN,-2}.
	 */
	private double[] getForceComponentValues() throws Exception {
		Variant[] params = new Variant[6];
		try {
			params[0] = newVariant(new Boolean(false), true);
			params[1] = newVariant(new Boolean(false), true);
			params[2] = newVariant(new Boolean(false), true);
			params[3] = newVariant(new Double(0), true);
			params[4] = newVariant(new Double(0), true);
			params[5] = newVariant(new Double(0), true);
			// The call's own return Variant is released at once, because the data arrives through
			// the reference parameters.
			callMethod("GetForceComponentValues", params).safeRelease();
			double[] result = new double[3];
			for (int i = 0; i < 3; i++) {
				if (params[i].getBooleanRef())
					result[i] = params[3 + i].getDoubleRef();
				else
					result[i] = Double.NaN;
			}
			return result;
		} finally {
			// Runs even when the call throws, and the null check skips slots never created if a
			// newVariant call failed partway.
			for (Variant variant : params) {
				if (variant != null)
					variant.safeRelease();
			}
		}
	}

	/**
	 * Reads the current flags and values first, then overwrites one value slot and writes all six
	 * back, so the other two components keep their read values. For example, key force_y gives
	 * index 1+3=4.
	 */
	private void setForceComponentValue(Double value, String key) throws Exception {
		Variant[] params = new Variant[6];
		try {
			params[0] = newVariant(new Boolean(false), true);
			params[1] = newVariant(new Boolean(false), true);
			params[2] = newVariant(new Boolean(false), true);
			params[3] = newVariant(new Double(0), true);
			params[4] = newVariant(new Double(0), true);
			params[5] = newVariant(new Double(0), true);
			callMethod("GetForceComponentValues", params).safeRelease();
			int index = getForceComponentIndexFromKey(key) + 3;
			params[index].putDoubleRef(new Double(value));
			callMethod("SetForceComponentValues", params).safeRelease();
		} finally {
			for (Variant variant : params) {
				if (variant != null)
					variant.safeRelease();
			}
		}
	}

	/**
	 * Works like setForceComponentValue, but on the moment components. The same force_x/y/z keys
	 * choose the slot.
	 */
	private void setMomentComponentValues(Double value, String key) throws Exception {
		Variant[] params = new Variant[6];
		try {
			params[0] = newVariant(new Boolean(false), true);
			params[1] = newVariant(new Boolean(false), true);
			params[2] = newVariant(new Boolean(false), true);
			params[3] = newVariant(new Double(0), true);
			params[4] = newVariant(new Double(0), true);
			params[5] = newVariant(new Double(0), true);
			callMethod("GetMomentComponentValues", params).safeRelease();
			int index = getForceComponentIndexFromKey(key) + 3;
			params[index].putDoubleRef(new Double(value));
			callMethod("SetMomentComponentValues", params).safeRelease();
		} finally {
			for (Variant variant : params) {
				if (variant != null)
					variant.safeRelease();
			}
		}
	}

	/**
	 * Matching ignores case, as the other checks do. Any other key throws.
	 */
	private int getForceComponentIndexFromKey(final String forceComponentKey)
			throws Exception {
		if (forceComponentKey.equalsIgnoreCase(FORCE_X_KEY))
			return 0;
		else if (forceComponentKey.equalsIgnoreCase(FORCE_Y_KEY))
			return 1;
		else if (forceComponentKey.equalsIgnoreCase(FORCE_Z_KEY))
			return 2;
		else
			throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH
					+ " " + getName() + ": " + forceComponentKey);
	}

	/**
	 * The order c, x, y, xy, x2, y2 → 0..5 must match the array from getNonUniformData, which
	 * createTree indexes in the same order.
	 */
	protected int getNonUniformComponentIndexFromKey(
			final String nonUniformKey) throws Exception {
		if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_C_KEY))
			return 0;
		else if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_X_KEY))
			return 1;
		else if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_Y_KEY))
			return 2;
		else if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_XY_KEY))
			return 3;
		else if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_X2_KEY))
			return 4;
		else if (nonUniformKey.equalsIgnoreCase(NONUNIFORM_COEF_Y2_KEY))
			return 5;
		else
			throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH
					+ " " + getName() + ": " + nonUniformKey);
	}

	/**
	 * Uses the same six-slot flag/value layout as getForceComponentValues, with NaN for unflagged
	 * moment components.
	 */
	private double[] getMomentComponentValues() throws Exception {
		Variant[] params = new Variant[6];
		try {
			params[0] = newVariant(new Boolean(false), true);
			params[1] = newVariant(new Boolean(false), true);
			params[2] = newVariant(new Boolean(false), true);
			params[3] = newVariant(new Double(0), true);
			params[4] = newVariant(new Double(0), true);
			params[5] = newVariant(new Double(0), true);
			callMethod("GetMomentComponentValues", params).safeRelease();
			double[] result = new double[3];
			for (int i = 0; i < 3; i++) {
				if (params[i].getBooleanRef())
					result[i] = params[3 + i].getDoubleRef();
				else
					result[i] = Double.NaN;
			}
			return result;
		} finally {
			for (Variant variant : params) {
				if (variant != null)
					variant.safeRelease();
			}
		}
	}

	/**
	 * Builds one ELEMENT for this load, whose type attribute holds the raw ForceType code. Each
	 * optional block appends its own PARAMETER children, and the blocks may combine.
	 */
	@Override
	public org.w3c.dom.Element createTree() throws Exception {

		Element forceTree = getDocument().createElement("ELEMENT");
		forceTree.setAttribute("name", getName());
		forceTree.setAttribute("label", getName());
		forceTree.setAttribute("icon", "force");
		forceTree.setAttribute("key", "force");
		forceTree.setAttribute("type", forceType() + "");

		Element forceComponent = null;
		if (forceType() == FORCE_OR_MOMENT_TYPE) {

			String[] forceKeys = new String[] { CWForce.FORCE_X_KEY,
					CWForce.FORCE_Y_KEY, CWForce.FORCE_Z_KEY };
			double[] component = getForceComponentValues();

			for (int i = 0; i < 3; i++) {
				// components not in use are reported as NaN
				if (Double.compare(Double.NaN, component[i]) != 0) {
					String labelKey = "solidworks.label.parameter."
							+ forceKeys[i].toLowerCase();
					// The label comes from a resource key such as
					// solidworks.label.parameter.force_x. It is used both as the name and as the
					// label.
					String tmpname = SolidWorksNodeManager.getString(labelKey
							.trim());

					forceComponent = getDocument().createElement("PARAMETER");
					forceComponent.setAttribute("key", forceKeys[i]);
					forceComponent.setAttribute("value", component[i] + "");
					forceComponent.setAttribute("isscalar", "true");
					forceComponent.setAttribute("datatype", "scalar");
					forceComponent.setAttribute("name", tmpname);
					forceComponent.setAttribute("label", tmpname);
					forceComponent.setAttribute("icon", forceKeys[i]);
					// importNode appends a deep copy, so later attribute changes to forceComponent
					// would not reach the tree.
					forceTree.appendChild(getDocument().importNode(
							forceComponent, true));
				}
			}

		}

		// Normal force and torque share one key, and the value is the same property either way.
		if (forceType() == NORMAL_FORCE_TYPE || forceType() == TORQUE_TYPE) {

			// separate if for the one dimension load (normal force or torque)

			String labelKey = "solidworks.label.parameter."
					+ CWForce.FORCE_NORMAL_KEY.toLowerCase();
			String tmpname = SolidWorksNodeManager.getString(labelKey.trim());

			forceComponent = getDocument().createElement("PARAMETER");
			forceComponent.setAttribute("key", CWForce.FORCE_NORMAL_KEY);
			forceComponent.setAttribute("value", getNormalForceOrTorqueValue()
					+ "");
			forceComponent.setAttribute("isscalar", "true");
			forceComponent.setAttribute("datatype", "scalar");
			forceComponent.setAttribute("name", tmpname);
			forceComponent.setAttribute("label", tmpname);
			forceComponent.setAttribute("icon", CWForce.FORCE_NORMAL_KEY);
			forceTree.appendChild(getDocument().importNode(forceComponent, true));

		}

		// NON Uniform distribution
		if (includeNonUniformDistribution()) {
			forceComponent = getDocument().createElement("PARAMETER");
			forceComponent.setAttribute("key", CWForce.NONUNIFORM_KEY);
			// Keeps the appended copy rather than the detached original, so the coefficient
			// parameters below nest under this node.
			forceComponent = (Element) forceTree.appendChild(getDocument().importNode(forceComponent, true));

			String[] polyCoeffKeys = new String[] {
					CWForce.NONUNIFORM_COEF_C_KEY,
					CWForce.NONUNIFORM_COEF_X_KEY,
					CWForce.NONUNIFORM_COEF_Y_KEY,
					CWForce.NONUNIFORM_COEF_XY_KEY,
					CWForce.NONUNIFORM_COEF_X2_KEY,
					CWForce.NONUNIFORM_COEF_Y2_KEY };

			// Six coefficients are expected, and slot i pairs with polyCoeffKeys[i].
			double[] coeffVector = getNonUniformData();
			for (int i = 0; i < 6; i++) {
				String labelKey = "solidworks.label.parameter."
						+ polyCoeffKeys[i].toLowerCase();
				String tmpname = SolidWorksNodeManager.getString(labelKey.trim());
				Element coeff = getDocument().createElement("PARAMETER");

				coeff.setAttribute("key", polyCoeffKeys[i] + "");
				coeff.setAttribute("value", coeffVector[i] + "");
				coeff.setAttribute("isscalar", "true");
				coeff.setAttribute("datatype", "scalar");
				coeff.setAttribute("name", tmpname);
				coeff.setAttribute("label", tmpname);
				coeff.setAttribute("icon", polyCoeffKeys[i]);
				forceComponent.appendChild(getDocument().importNode(coeff, true));

			}
		}

		if (useTimeCurve()) {
			String labelKey = "solidworks.label.parameter."
					+ TIME_CURVE_KEY.toLowerCase();
			String tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			// The curve read is not stored; the matrix parameter below carries key, type flags and
			// labels but no value attribute.
			getTimeCurve();

			forceComponent = getDocument().createElement("PARAMETER");
			forceComponent.setAttribute("key", CWForce.TIME_CURVE_KEY);
			forceComponent.setAttribute("ismatrix", "true");
			forceComponent.setAttribute("datatype", "matrix");
			forceComponent.setAttribute("name", tmpname);
			forceComponent.setAttribute("label", tmpname);
			forceComponent.setAttribute("icon", CWForce.TIME_CURVE_KEY);

			forceTree.appendChild(getDocument().importNode(forceComponent, true));
		}

		return forceTree;
	}

	private void forceBeginEdit() throws Exception {
		callMethod("ForceBeginEdit", new Object[0]).safeRelease();
	}

	/**
	 * The returned code is 0 on success. setInputParameters turns any other code into an error
	 * message.
	 */
	private int forceEndEdit() throws Exception {
		Variant variant = callMethod("ForceEndEdit", new Object[0]);
		try {
			return variant.getInt();
		} finally {
			if (variant != null)
				variant.safeRelease();
		}
	}

	/**
	 * pathSteps[1] is the study, [2] the load name, [3] the parameter key and, for
	 * force_nonuniform, [4] the coefficient key. The method returns true when the value read back
	 * after the edit equals the requested one.
	 */
	@Override
	public boolean setInputParameters(String[] pathSteps, Object value)
			throws Exception {

		String studyName = pathSteps[1];
		String loadRestraintName = pathSteps[2];
		if (!loadRestraintName.equals(getName()))
			throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME + " "
					+ loadRestraintName + ", " + getName());
		// Every write below happens inside this edit. The catch block ends the edit before
		// rethrowing, so a failed write never leaves it open.
		forceBeginEdit();

		try {
		if (pathSteps[3].equalsIgnoreCase(CWForce.FORCE_NORMAL_KEY)) {
			if (verbose) {
				System.err.println(studyName + ", "
						+ CWForce.FORCE_NORMAL_KEY
						+ ", value before set up: "
						+ getNormalForceOrTorqueValue());
			}

			// value must be a Double here; any other type throws ClassCastException, which goes
			// through the catch below.
			putNormalForceOrTorqueValue((Double) value);
		} else if (pathSteps[3].equalsIgnoreCase(CWForce.FORCE_X_KEY)
				|| pathSteps[3].equalsIgnoreCase(CWForce.FORCE_Y_KEY)
				|| pathSteps[3].equalsIgnoreCase(CWForce.FORCE_Z_KEY)) {

			if (verbose) {
				System.err.println("Force components before set up: ");
				double[] result = getForceComponentValues();
				System.err.print("[ ");
				for (int i = 0; i < result.length; i++) {
					System.err.print(" " + result[i]);
				}
				System.err.println(" ]");
			}

			// The key is passed on unchanged and turned into an index inside
			// setForceComponentValue.
			setForceComponentValue((Double) value, pathSteps[3]);

		} else if (pathSteps[3].equalsIgnoreCase(CWForce.NONUNIFORM_KEY)) {

			if (verbose) {
				System.err.println("Non uniform force components before set up: ");
				double[] result = getNonUniformData();
				System.err.print("[ ");
				for (int i = 0; i < result.length; i++) {
					System.err.print(" " + result[i]);
				}
				System.err.println(" ]");
			}

			// The coefficient key in pathSteps[4] selects the slot 0..5. A missing step throws an
			// index exception, and an unknown key throws SolidWorksException.
			setNonUniformData((Double) value,
					getNonUniformComponentIndexFromKey(pathSteps[4]));
		} else if (pathSteps[3].equalsIgnoreCase(CWForce.TIME_CURVE_KEY)) {

			if (verbose) {
				System.err.println(studyName + ", "
						+ CWForce.TIME_CURVE_KEY
						+ " value before set up");
				double[] curve = getTimeCurve();
				printCurve(curve);
			}
			// The double[][] curve is flattened to one vector before writing. A false result
			// aborts with the curve's label in the message.
			final double[] vector = mergeMatrixPointToVector(((double[][]) value));
			if (!setTimeCurve(vector)) {
				throw new SolidWorksException(
						INPUTPARAMETER_ERROR_CANNOT_SET_CURVE
								+ labelFromKey(CWForce.TIME_CURVE_KEY));
			}

		} else {
			throw new SolidWorksException(INPUTPARAMETER_ERROR + " "
						+ pathSteps[3]);
		}
		} catch (Exception e) {
			// Any code returned here is discarded, and the original exception is rethrown.
			forceEndEdit();
			throw e;
		}

		// Only a 0 code leads to the read-back checks; any other code throws below.
		int errorCode = forceEndEdit();

		if (errorCode == 0) {
			if (pathSteps[3].equalsIgnoreCase(CWForce.FORCE_NORMAL_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", "
							+ CWForce.FORCE_NORMAL_KEY
							+ ", value after set up: "
							+ getNormalForceOrTorqueValue());
				}

				// Uses exact double equality, so a value the target rounds or converts, even
				// slightly, returns false.
				return getNormalForceOrTorqueValue() == ((Double) value)
						.doubleValue();

			} else if (pathSteps[3].equalsIgnoreCase(CWForce.FORCE_X_KEY)
					|| pathSteps[3].equalsIgnoreCase(CWForce.FORCE_Y_KEY)
					|| pathSteps[3].equalsIgnoreCase(CWForce.FORCE_Z_KEY)) {
				if (verbose) {
					System.err.println("Force components after set up: ");
					double[] result = getForceComponentValues();
					System.err.print("[ ");
					for (int i = 0; i < result.length; i++) {
						System.err.print(" " + result[i]);
					}
					System.err.println(" ]");
				}

				// If the written component's flag comes back false, the read gives NaN, and the
				// comparison returns false.
				return getForceComponentValue(pathSteps[3]) == ((Double) value)
						.doubleValue();
			} else if (pathSteps[3].equalsIgnoreCase(CWForce.NONUNIFORM_KEY)) {

				if (verbose) {
					System.err
							.println("Non uniform force components after set up: ");
					double[] result = getNonUniformData();
					System.err.print("[ ");
					for (int i = 0; i < result.length; i++) {
						System.err.print(" " + result[i]);
					}
					System.err.println(" ]");
				}

				// Reads the coefficient array again and compares the chosen slot with the
				// requested value.
				return getNonUniformData()[getNonUniformComponentIndexFromKey(pathSteps[4])] == ((Double) value)
						.doubleValue();

			} else if (pathSteps[3].equalsIgnoreCase(CWForce.TIME_CURVE_KEY)) {

				if (verbose) {
					System.err.println(studyName + ", "
							+ CWForce.TIME_CURVE_KEY
							+ ", value after set up: ");
					printCurve(getTimeCurve());
				}

				// Compares the stored curve against the same flattening of the requested matrix
				// used for the write.
				return areSameArrays(getTimeCurve(),
						mergeMatrixPointToVector(((double[][]) value)));
			} else {
				// This branch matches the else above that threw before forceEndEdit, so it can
				// only be reached if that first dispatch and this one disagree.
				throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH
						+ " " + getName() + ": " + pathSteps[3]);
			}
		} else {

			// Code 3, for example, looks up solidworks.label.force_exitcode.3. If that lookup
			// throws, the message shows "3" instead.
			String exitCodeLabel;
			try {
				exitCodeLabel = SolidWorksNodeManager
						.getString("solidworks.label.force_exitcode." + errorCode);
			} catch (Exception e) {
				exitCodeLabel = String.valueOf(errorCode);
			}

			throw new SolidWorksException(INPUTPARAMETER_ERROR + " " + getName() + " "
					+ INPUTPARAMETER_EXIT_CODE + exitCodeLabel);

		}
	}

}
