/*
 * Wraps a simulation convection load so that its scalar values and its three curves can be read
 * into an XML parameter tree and changed from a parameter path. setInputParameters checks the load
 * name, opens an edit with ConvectionBeginEdit, writes the one value picked by parts[3], closes
 * the edit with ConvectionEndEdit, and then reads the value back to report whether it took. Every
 * write must sit between a begin call and an end call, so the end call also runs when the write
 * fails. createTree reads the current state and adds a PARAMETER child only for non-zero scalars
 * and for curves whose use flag is set.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

public class CWConvection extends CWLoadsAndRestraints {

	public CWConvection(CWLoadsAndRestraints cwLoadsAndRestraints)
			throws Exception {
		super(cwLoadsAndRestraints);
	}

	private double getBulkAmbientTemperature() throws Exception {
		return this.getDoubleProperty("BulkAmbientTemperature");
	}

	private double getConvectionCoefficient() throws Exception {
		return this.getDoubleProperty("ConvectionCoefficient");
	}

	/**
	 * The begin call's result is not needed, so the returned Variant is released at once.
	 */
	private void convectionBeginEdit() throws Exception {
		callMethod("ConvectionBeginEdit").safeRelease();
	}

	/**
	 * Returns the integer status of ConvectionEndEdit, where 0 means the edit was accepted and
	 * setInputParameters turns any other code into an error. The Variant is released in finally,
	 * even when getInt fails.
	 */
	private int convectionEndEdit() throws Exception {
		Variant returnValue = null;
		try {
			returnValue = callMethod("ConvectionEndEdit");
			return returnValue.getInt();
		} finally {
			if (returnValue != null)
				returnValue.safeRelease();
		}
	}

	private void putBulkAmbientTemperature(double ambientTemperature)
			throws Exception {
		putDoubleProperty("BulkAmbientTemperature", ambientTemperature);
	}

	private void putConvectionCoefficient(double convectionCoefficient)
			throws Exception {
		putDoubleProperty("ConvectionCoefficient", convectionCoefficient);
	}

	private boolean useBulkTemperatureTimeCurve() throws Exception {
		return getBooleanProperty("UseBulkTemperatureTimeCurve");
	}

	/**
	 * Reads the bulk temperature-time curve as a flat array of doubles. The Variant and the
	 * SafeArray made from it are both released in finally, so neither leaks if the conversion
	 * throws. Each release is null-checked because either object may be unset when an earlier step
	 * fails.
	 */
	private double[] getBulkTemperatureTimeCurve() throws Exception {
		SafeArray safeArray = null;
		Variant variant = null;
		try {
			variant = callMethod("GetBulkTemperatureTimeCurve");
			safeArray = variant.toSafeArray();
			return safeArray.toDoubleArray();
		} finally {
			if (variant != null)
				variant.safeRelease();
			if (safeArray != null)
				safeArray.safeRelease();
		}
	}

	/**
	 * Passes the flat point list to the shared setCurve helper under the
	 * SetBulkTemperatureTimeCurve method name; setInputParameters turns a false result into an
	 * exception.
	 */
	protected boolean setBulkTemperatureTimeCurve(double[] temperaturePointsValues)
			throws Exception {
		return setCurve("SetBulkTemperatureTimeCurve", temperaturePointsValues);
	}

	@Override
	public boolean setInputParameters(String[] parts, Object value) throws Exception {
		String studyName = parts[1];
		String loadRestraintName = parts[2];
		// The name is checked before the edit is opened, so a mismatch leaves no edit pending.
		if (!loadRestraintName.equals(getName()))
			throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME + " "
					+ loadRestraintName + ", " + getName());
		convectionBeginEdit();
		try {

		// The key tests are separate ifs, but the five keys are distinct strings, so at most one
		// branch runs. An unknown key writes nothing and is rejected only after the edit has been
		// closed.
		if (parts[3].equalsIgnoreCase(CWConvection.TEMP_VALUE_KEY)) {
			if (verbose)
				System.err
						.println(studyName
								+ ", "
								+ CWConvection.TEMP_VALUE_KEY
								+ ", value before set up: "
								+ getConvectionCoefficient());
			putConvectionCoefficient((Double) value);
		}
		if (parts[3].equalsIgnoreCase(CWConvection.BULK_VALUE_KEY)) {
			if (verbose)
				System.err
						.println(studyName
								+ ", "
								+ CWConvection.BULK_VALUE_KEY
								+ ", value before set up: "
								+ getBulkAmbientTemperature());
			putBulkAmbientTemperature((Double) value);
		}
		if (parts[3].equalsIgnoreCase(CWConvection.TEMP_CURVE_KEY)) {
			if (verbose) {
				double[] valueCurvePointsValues = getTemperatureCurve();
				System.err
						.println(studyName
								+ ", "
								+ CWConvection.TEMP_CURVE_KEY
								+ " value before set up");
				printCurve(valueCurvePointsValues);
			}
			// The matrix of points is flattened into the one-dimensional array that the curve
			// setter takes.
			double[] times = mergeMatrixPointToVector((double[][]) value);
			if (!setTemperatureCurve(times))
				throw new SolidWorksException(
						INPUTPARAMETER_ERROR_CANNOT_SET_CURVE + " "
								+ labelFromKey(CWConvection.TEMP_CURVE_KEY)
								+ ": " + getName());
		}
		if (parts[3].equalsIgnoreCase(CWConvection.TIME_CURVE_KEY)) {
			if (verbose) {
				double[] valueCurvePointsValues = getTimeCurve();
				System.err
						.println(studyName
								+ ", "
								+ CWConvection.TIME_CURVE_KEY
								+ " value before set up");
				printCurve(valueCurvePointsValues);
			}
			double[] temperature = mergeMatrixPointToVector((double[][]) value);
			if (!setTimeCurve(temperature))
				throw new SolidWorksException(
						INPUTPARAMETER_ERROR_CANNOT_SET_CURVE + " "
								+ labelFromKey(CWConvection.TIME_CURVE_KEY)
								+ ": " + getName());
		}
		if (parts[3].equalsIgnoreCase(CWConvection.BULK_CURVE_KEY)) {
			if (verbose) {
				double[] valueCurvePointsValues = getBulkTemperatureTimeCurve();
				System.err
						.println(studyName
								+ ", "
								+ CWConvection.BULK_CURVE_KEY
								+ " value before set up");
				printCurve(valueCurvePointsValues);
			}
			double[] times = mergeMatrixPointToVector((double[][]) value);
			if (!setBulkTemperatureTimeCurve(times))
				throw new SolidWorksException(
						INPUTPARAMETER_ERROR_CANNOT_SET_CURVE + " "
								+ labelFromKey(CWConvection.BULK_CURVE_KEY)
								+ ": " + getName());
		}
		} catch (Exception e) {
			// Any failure during the write still closes the edit before the exception is rethrown.
			try {
				convectionEndEdit();
			} catch (Exception endError) {
				// the original failure is the one reported
			}
			throw e;
		}
		// Ends the edit on the success path; this is the status checked below.
		int errorCode = convectionEndEdit();
		if (errorCode != 0) {
			String errorMessage = null;
			try {
				// Example: status 3 is looked up under solidworks.label.convection_exitcode.3, and
				// if the lookup throws, the bare number 3 becomes the message.
				errorMessage = SolidWorksNodeManager
						.getString("solidworks.label.convection_exitcode."
								+ String.valueOf(errorCode));
			} catch (Exception e) {
				errorMessage = String.valueOf(errorCode);
			}
			throw new SolidWorksException(INPUTPARAMETER_ERROR + " "
					+ getName() + " " + INPUTPARAMETER_EXIT_CODE
					+ errorMessage);
		} else {
			// After a clean end, the value is read back from the load and compared with the
			// request, so the result shows whether the software kept the value and not only
			// whether the calls succeeded.
			if (parts[3].equalsIgnoreCase(CWConvection.BULK_CURVE_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", "
							+ CWConvection.BULK_CURVE_KEY
							+ ", value after set up: ");
					printCurve(getBulkTemperatureTimeCurve());
				}
				// The requested matrix is flattened again so that both arguments of areSameArrays
				// are in the same flat form.
				return areSameArrays(getBulkTemperatureTimeCurve(),
						mergeMatrixPointToVector((double[][]) value));
			} else if (parts[3].equalsIgnoreCase(CWConvection.TEMP_CURVE_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", "
							+ CWConvection.TEMP_CURVE_KEY
							+ ", value after set up: ");
					printCurve(getTemperatureCurve());
				}
				return areSameArrays(getTemperatureCurve(),
						mergeMatrixPointToVector((double[][]) value));
			} else if (parts[3].equalsIgnoreCase(CWConvection.TIME_CURVE_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", "
							+ CWConvection.TIME_CURVE_KEY
							+ ", value after set up: ");
					printCurve(getTimeCurve());
				}
				return areSameArrays(getTimeCurve(),
						mergeMatrixPointToVector((double[][]) value));
			} else if (parts[3].equalsIgnoreCase(CWConvection.TEMP_VALUE_KEY)) {
				if (verbose)
					System.err.println(studyName + ", "
							+ CWConvection.TEMP_VALUE_KEY
							+ ", value after set up: "
							+ getConvectionCoefficient());
				return (getConvectionCoefficient() == ((Double) value)
						.doubleValue());
			} else if (parts[3].equalsIgnoreCase(CWConvection.BULK_VALUE_KEY)) {
				if (verbose)
					System.err.println(studyName + ", "
							+ CWConvection.BULK_VALUE_KEY
							+ ", value after set up: "
							+ getBulkAmbientTemperature());
				return (getBulkAmbientTemperature() == ((Double) value)
						.doubleValue());
			}
			// Reached only when parts[3] matched none of the five keys.
			throw new Exception(ERROR_PARSING_LOAD_RESTRAINT_PATH + " "
					+ getName() + ": " + parts[3]);
		}
	}

	@Override
	public Element createTree() throws Exception {
		String name;
		String tmpname;
		name = CWConvection.CONVECTION_KEY;
		Element convectionTree = getDocument().createElement("ELEMENT");
		convectionTree.setAttribute("name", getName());
		convectionTree.setAttribute("label", getName());
		convectionTree.setAttribute("icon", "convection");
		convectionTree.setAttribute("key", CWConvection.CONVECTION_KEY);


		Element convectionComponent = null;
		// A zero bulk temperature is treated as unset and produces no child.
		if (getBulkAmbientTemperature() != 0) {
			name = CWConvection.BULK_VALUE_KEY;
			// Example: the key convection_bulk_value gives the label key
			// solidworks.label.parameter.convection_bulk_value, and its resolved text becomes both
			// the name and the label.
			String labelKey = "solidworks.label.parameter."
				+	name.toLowerCase();
			tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			convectionComponent = getDocument()
					.createElement("PARAMETER");
			convectionComponent.setAttribute("key", name);
			convectionComponent.setAttribute("value", getBulkAmbientTemperature()
					+ "");
			convectionComponent.setAttribute("datatype",
					"scalar");
			convectionComponent.setAttribute("name", tmpname);
			convectionComponent.setAttribute("label", tmpname);
			convectionComponent.setAttribute("icon", "convection_bulk_value");
			convectionTree
					.appendChild(getDocument().importNode(convectionComponent,
							true));
		}

		if (getConvectionCoefficient() != 0) {
			name = CWConvection.TEMP_VALUE_KEY;
			String labelKey = "solidworks.label.parameter."
				+	name.toLowerCase();
			tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			convectionComponent = getDocument().createElement(
					"PARAMETER");
			convectionComponent.setAttribute("key", name);
			convectionComponent.setAttribute("value", getConvectionCoefficient()
					+ "");
			convectionComponent.setAttribute("isscalar", "true");
			convectionComponent.setAttribute("datatype",
					"scalar");
			convectionComponent.setAttribute("name", tmpname);
			convectionComponent.setAttribute("label", tmpname);
			convectionComponent.setAttribute("icon", "convection_temp_value");
			convectionTree
					.appendChild(getDocument().importNode(convectionComponent,
							true));
		}

		// Curves are included according to their use flag, not their content, and are marked as
		// matrix parameters without a value attribute.
		if (useBulkTemperatureTimeCurve()) {
			name = CWConvection.BULK_CURVE_KEY;
			String labelKey = "solidworks.label.parameter."
				+	name.toLowerCase();
			tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			convectionComponent = getDocument()
					.createElement("PARAMETER");
			convectionComponent.setAttribute("key", name);
			// the curve is read but its values are not stored in the tree
			getBulkTemperatureTimeCurve();
			convectionComponent.setAttribute("ismatrix", "true");
			convectionComponent.setAttribute("datatype",
					"matrix");
			convectionComponent.setAttribute("name", tmpname);
			convectionComponent.setAttribute("label", tmpname);
			convectionComponent.setAttribute("icon", "convection_bulk_curve");
			convectionTree
					.appendChild(getDocument().importNode(convectionComponent,
							true));
		}

		if (useTemperatureCurve()) {
			name = CWConvection.TEMP_CURVE_KEY;
			String labelKey = "solidworks.label.parameter."
				+	name.toLowerCase();
			tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			convectionComponent = getDocument()
					.createElement("PARAMETER");
			convectionComponent.setAttribute("key", name);
			getTemperatureCurve();
			convectionComponent.setAttribute("ismatrix", "true");
			convectionComponent.setAttribute("datatype",
					"matrix");
			convectionComponent.setAttribute("name", tmpname);
			convectionComponent.setAttribute("label", tmpname);
			convectionComponent.setAttribute("icon", "convection_temp_curve");
			convectionTree
					.appendChild(getDocument().importNode(convectionComponent,
							true));
		}

		if (useTimeCurve()) {
			name = CWConvection.TIME_CURVE_KEY;
			String labelKey = "solidworks.label.parameter."
				+	name.toLowerCase();
			tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			convectionComponent = getDocument()
					.createElement("PARAMETER");
			convectionComponent.setAttribute("key", name);
			getTimeCurve();
			convectionComponent.setAttribute("ismatrix", "true");
			convectionComponent.setAttribute("datatype",
					"matrix");
			convectionComponent.setAttribute("name", tmpname);
			convectionComponent.setAttribute("label", tmpname);
			convectionComponent.setAttribute("icon", "convection_time_curve");
			convectionTree
					.appendChild(getDocument().importNode(convectionComponent,
							true));
		}
		return convectionTree;
	}

	/**
	 * These keys are matched case-insensitively against parts[3] and written as the key attribute
	 * of tree nodes. TEMP_VALUE_KEY drives the convection coefficient and BULK_VALUE_KEY the bulk
	 * ambient temperature.
	 */
	public static final String CONVECTION_KEY = "convection";
	public static final String BULK_CURVE_KEY = "convection_bulk_curve";
	public final static String TEMP_CURVE_KEY = "convection_temp_curve";
	public final static String TIME_CURVE_KEY = "convection_time_curve";
	public final static String BULK_VALUE_KEY = "convection_bulk_value";
	public final static String TEMP_VALUE_KEY = "convection_temp_value";
}
