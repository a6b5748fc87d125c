/*
 * Maps one temperature load of a study to an XML subtree and applies parameter changes to it
 * through the inherited ActiveX object. createTree always emits the temperature value. It adds a
 * time-curve entry only for a fixed-type temperature that uses a time curve. setInputParameters
 * opens a temperature edit session, writes either the value or the flattened curve, then closes
 * the session and checks its code. A written value is confirmed by reading TemperatureValue back,
 * while a written curve is accepted without being read back.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

//ELEMENT
//  PARAMETER
public class CWTemperature extends CWLoadsAndRestraints {
	/**
	 * Used as both the key and the icon attribute of the ELEMENT node.
	 */
	public static final String TEMPERATURE_KEY = "temperature";

	private static final String TEMPERATURE_VALUE_KEY = "temperature_value";

	private static final String TIME_CURVE_KEY = "temperature_time_curve";

	/**
	 * TemperatureType value for which createTree offers the time-curve parameter.
	 */
	private static final int TEMPERATURE_TYPE_FIXED = 1;

	public CWTemperature(CWLoadsAndRestraints cwLoadsAndRestraints) throws Exception {
		super(cwLoadsAndRestraints);
	}

	private double getTemperatureValue() throws Exception {
		return this.getDoubleProperty("TemperatureValue");
	}

	private void putTemperatureValue(double value) throws Exception {
		this.putDoubleProperty("TemperatureValue", value);
	}

	private int getTemperatureType() throws Exception {
		return this.getIntProperty("TemperatureType");
	}

	@Override
	public Element createTree() throws Exception {
		Element temperatureTree = this.getDocument().createElement("ELEMENT");
		temperatureTree.setAttribute("name", this.getName());
		temperatureTree.setAttribute("label", this.getName());
		temperatureTree.setAttribute("key", TEMPERATURE_KEY);
		temperatureTree.setAttribute("icon", TEMPERATURE_KEY);
		Element temperatureComponent = this.getDocument().createElement("PARAMETER");
		String labelKey = "solidworks.label.parameter." + TEMPERATURE_VALUE_KEY.toLowerCase();
		String tmpname = SolidWorksNodeManager.getString(labelKey.trim());
		temperatureComponent.setAttribute("key", TEMPERATURE_VALUE_KEY);
		// The current value is read from the TemperatureValue property each time the tree is
		// built.
		temperatureComponent.setAttribute("value", this.getTemperatureValue() + "");
		temperatureComponent.setAttribute("isscalar", "true");
		temperatureComponent.setAttribute("datatype", "scalar");
		temperatureComponent.setAttribute("name", tmpname);
		temperatureComponent.setAttribute("label", tmpname);
		temperatureComponent.setAttribute("icon", TEMPERATURE_VALUE_KEY);
		temperatureTree.appendChild(this.getDocument().importNode(temperatureComponent, true));

		// Both conditions must hold; the curve PARAMETER carries no value attribute, only its key,
		// its labels and the matrix datatype.
		if (this.useTimeCurve() && this.getTemperatureType() == TEMPERATURE_TYPE_FIXED) {
			labelKey = "solidworks.label.parameter." + TIME_CURVE_KEY.toLowerCase();
			tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			temperatureComponent = this.getDocument().createElement("PARAMETER");
			temperatureComponent.setAttribute("key", TIME_CURVE_KEY);
			temperatureComponent.setAttribute("ismatrix", "true");
			temperatureComponent.setAttribute("datatype", "matrix");
			temperatureComponent.setAttribute("name", tmpname);
			temperatureComponent.setAttribute("label", tmpname);
			temperatureComponent.setAttribute("icon", TIME_CURVE_KEY);
			temperatureTree.appendChild(this.getDocument().importNode(temperatureComponent, true));
		}

		return temperatureTree;
	}

	private void temperatureBeginEdit() throws Exception {
		this.callMethod("TemperatureBeginEdit").safeRelease();
	}

	/**
	 * Returns the end-edit code; setInputParameters accepts only 0.
	 */
	private int temperatureEndEdit() throws Exception {
		Variant v = this.callMethod("TemperatureEndEdit");
		try {
			return v.getInt();
		} finally {
			if (v != null) {
				v.safeRelease();
			}
		}
	}

	@Override
	public boolean setInputParameters(String[] pathSteps, Object newValue) throws Exception {
		String studyName = pathSteps[1];
		String loadRestraintName = pathSteps[2];
		// Paths follow the same layout as for restraints: [1] study, [2] exact load name, [3]
		// parameter key. A name mismatch throws before any edit starts.
		if (!loadRestraintName.equals(this.getName())) {
			throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME + " " + loadRestraintName + ", "
					+ this.getName());
		}

		this.temperatureBeginEdit();
		try {

		if (pathSteps[3].equalsIgnoreCase(TEMPERATURE_VALUE_KEY)) {
			if (verbose) {
				System.err.println(studyName + ", " + TEMPERATURE_VALUE_KEY + ", value before set up: "
						+ this.getTemperatureValue());
			}
			// newValue must be a Double; it is unboxed for the property write.
			this.putTemperatureValue((Double) newValue);
		} else if (pathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY)) {
			if (verbose) {
				double[] curve = this.getTimeCurve();
				printCurve(curve);
				System.err.println(studyName + ", " + TIME_CURVE_KEY + " value before set up");
			}
			// The point matrix is flattened before it is written, and a false result from
			// setTimeCurve aborts with an exception.
			final double[] vector = mergeMatrixPointToVector((double[][]) newValue);
			if (!this.setTimeCurve(vector)) {
				throw new SolidWorksException(INPUTPARAMETER_ERROR_CANNOT_SET_CURVE + labelFromKey(TIME_CURVE_KEY));
			}
		} else {
			throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + this.getName() + ": "
					+ pathSteps[3]);
		}
		} catch (Exception e) {
			// Closes the session on any failure, including a bad cast, before rethrowing the
			// original exception.
			this.temperatureEndEdit();
			throw e;
		}
		int errorCode = this.temperatureEndEdit();
		if (errorCode == 0) {
			if (pathSteps[3].equalsIgnoreCase(TEMPERATURE_VALUE_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", " + TEMPERATURE_VALUE_KEY + ", value after set up: "
							+ this.getTemperatureValue());
				}
				// The value is confirmed only when the read-back equals the requested value
				// exactly, with no tolerance.
				return this.getTemperatureValue() == (Double) newValue;
			} else if (pathSteps[3].equalsIgnoreCase(TIME_CURVE_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", " + TIME_CURVE_KEY + ", value after set up: ");
					System.err.println("Cannot print time curve. It's an API problem.");
				}
				// A curve write that passed setTimeCurve and closed with code 0 is reported as
				// successful without any comparison.
				return true;
			}
			throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + this.getName() + ": "
					+ pathSteps[3]);
		} else {
			String exitCodeLabel;
			try {
				// Code 2, for example, is looked up as solidworks.label.temperature_exitcode.2,
				// falling back to the bare number when the lookup throws.
				exitCodeLabel = SolidWorksNodeManager.getString("solidworks.label.temperature_exitcode."
						+ String.valueOf(errorCode));
			} catch (Exception e) {
				exitCodeLabel = String.valueOf(errorCode);
			}
			throw new SolidWorksException(INPUTPARAMETER_ERROR + " " + this.getName() + " "
					+ INPUTPARAMETER_EXIT_CODE + exitCodeLabel);
		}
	}
}
