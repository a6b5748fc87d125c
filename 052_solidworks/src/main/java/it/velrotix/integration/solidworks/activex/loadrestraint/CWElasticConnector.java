/*
 * Wraps an elastic connector so that its normal and shear stiffness can be shown as an XML
 * parameter tree and changed from a parameter path. setInputParameters checks the name first,
 * opens an edit with ElasticConnectorBeginEdit, writes one stiffness, runs ElasticConnectorEndEdit
 * on every path once the edit is open, and then reads the value back to decide the result.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

public class CWElasticConnector extends CWLoadsAndRestraints {

	public CWElasticConnector(CWLoadsAndRestraints cwLoadsAndRestraints) throws Exception {
		super(cwLoadsAndRestraints);
	}

	/**
	 * These keys are matched case-insensitively against parts[3]. The two stiffness keys also
	 * select the resolved label and the icon of each tree parameter.
	 */
	public static final String ELASTIC_CONNECTOR_KEY = "elastic_connector";
	private static final String ELASTIC_CONNECTOR_NORMAL_STIFFNESS_KEY = "ec_normal_stiffness";
	private static final String ELASTIC_CONNECTOR_SHEAR_STIFFNESS_KEY = "ec_shear_stiffness";


	private double getNormalStiffnessValue() throws Exception {
		return getDoubleProperty("NormalStiffnessValue");
	}

	private double getShearStiffnessValue() throws Exception {
		return getDoubleProperty("ShearStiffnessValue");
	}

	private void putNormalStiffnessValue(double value) throws Exception {
		putDoubleProperty("NormalStiffnessValue", value);
	}

	private void putShearStiffnessValue(double value) throws Exception {
		putDoubleProperty("ShearStiffnessValue", value);
	}

	private void elasticConnectorBeginEdit() throws Exception {
		// The Variant returned by the begin call is released at once, since its content is not
		// used.
		callMethod("ElasticConnectorBeginEdit").safeRelease();
	}

	/**
	 * Returns the integer status of the end call, where 0 means accepted; the Variant is released
	 * in finally even when getInt fails.
	 */
	private int elasticConnectorEndEdit() throws Exception {
		Variant returnValue = null;
		try {
			returnValue = callMethod("ElasticConnectorEndEdit");
			return returnValue.getInt();
		} finally {
			if (returnValue != null)
				returnValue.safeRelease();
		}
	}

	@Override
	public Element createTree() throws Exception {

		String name;
		String tmpname;
		name = CWElasticConnector.ELASTIC_CONNECTOR_KEY;
		Element elasticConnectorTree = getDocument().createElement("ELEMENT");
		elasticConnectorTree.setAttribute("name", getName());
		elasticConnectorTree.setAttribute("label", getName());
		elasticConnectorTree.setAttribute("icon", "elastic_connector");
		elasticConnectorTree.setAttribute("key", name);


		String label;
		name = CWElasticConnector.ELASTIC_CONNECTOR_NORMAL_STIFFNESS_KEY;
		// Example: ec_normal_stiffness gives solidworks.label.parameter.ec_normal_stiffness, and
		// its resolved text is used as both the name and the label.
		label = "solidworks.label.parameter." +  name.toLowerCase();
		tmpname = SolidWorksNodeManager.getString(label.trim());
		Element elasticConnectorComponent = getDocument()
				.createElement("PARAMETER");
		elasticConnectorComponent.setAttribute("value", getNormalStiffnessValue() + "");
		elasticConnectorComponent.setAttribute("key", name);
		elasticConnectorComponent.setAttribute("isscalar",
				"true");
		elasticConnectorComponent.setAttribute("datatype",
				"scalar");
		elasticConnectorComponent.setAttribute("name", tmpname);
		elasticConnectorComponent.setAttribute("label", tmpname);
		elasticConnectorComponent.setAttribute("icon", "ec_normal_stiffness");
		elasticConnectorTree.appendChild(getDocument().importNode(
				elasticConnectorComponent, true));

		name = CWElasticConnector.ELASTIC_CONNECTOR_SHEAR_STIFFNESS_KEY;
		label = "solidworks.label.parameter." 
			+	name.toLowerCase();
		tmpname = SolidWorksNodeManager.getString(label.trim());
		elasticConnectorComponent = getDocument().createElement("PARAMETER");
		elasticConnectorComponent.setAttribute("value", getShearStiffnessValue() + "");
		elasticConnectorComponent.setAttribute("key", name);
		elasticConnectorComponent.setAttribute("isscalar", "true");
		elasticConnectorComponent.setAttribute("datatype",
				"scalar");
		elasticConnectorComponent.setAttribute("name", tmpname);
		elasticConnectorComponent.setAttribute("label", tmpname);
		elasticConnectorComponent.setAttribute("icon", "ec_shear_stiffness");
		elasticConnectorTree.appendChild(getDocument().importNode(
				elasticConnectorComponent, true));
		return elasticConnectorTree;
	}

	@Override
	public boolean setInputParameters(String[] parts, Object value) throws Exception {
		String studyName = parts[1];
		String loadRestraintName = parts[2];
		if (!loadRestraintName.equals(getName())) {
			throw new SolidWorksException(INPUTPARAMETER_ERROR_WRONG_NAME + " " + loadRestraintName + ", " + this.getName());
		}
		int errorCode = -1;
		elasticConnectorBeginEdit();
		try {
		if (parts[3].equalsIgnoreCase(CWElasticConnector.ELASTIC_CONNECTOR_NORMAL_STIFFNESS_KEY)) {
			if (verbose) {
				System.err.println(studyName + ", " + CWElasticConnector.ELASTIC_CONNECTOR_NORMAL_STIFFNESS_KEY + ", value before set up: " + this.getNormalStiffnessValue());
			}
			putNormalStiffnessValue(((Double) value).doubleValue());
		} else if (parts[3].equalsIgnoreCase(CWElasticConnector.ELASTIC_CONNECTOR_SHEAR_STIFFNESS_KEY)) {
			if (verbose) {
				System.err.println(studyName + ", " + CWElasticConnector.ELASTIC_CONNECTOR_SHEAR_STIFFNESS_KEY + ", value before set up: " + this.getShearStiffnessValue());
			}
			putShearStiffnessValue(((Double) value).doubleValue());
		} else
			throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + this.getName() + ": " + parts[3]);
		} catch (Exception e) {
			// An unknown key throws inside the try, so the edit is still closed. If closing fails,
			// that failure is attached to the original exception as suppressed instead of
			// replacing it.
			try {
				elasticConnectorEndEdit();
			} catch (Exception endEditException) {
				e.addSuppressed(endEditException);
			}
			throw e;
		}
		errorCode = elasticConnectorEndEdit();
		// A non-zero status is mapped through solidworks.label.elastic_connector_exitcode.<code>,
		// and the bare number is used if the lookup throws.
		if (errorCode != 0) {
			String errorMessage = null;
			try {
				errorMessage = SolidWorksNodeManager
						.getString("solidworks.label.elastic_connector_exitcode."
								+ String.valueOf(errorCode));
			} catch (Exception e) {
				errorMessage = String.valueOf(errorCode);
			}
			throw new SolidWorksException(INPUTPARAMETER_ERROR + " " + this.getName() + " " + INPUTPARAMETER_EXIT_CODE + errorMessage);
		} else {
			// Reading back after the edit ends checks that the software kept the value, not only
			// that the calls returned.
			if (parts[3].equalsIgnoreCase(CWElasticConnector.ELASTIC_CONNECTOR_NORMAL_STIFFNESS_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", " + CWElasticConnector.ELASTIC_CONNECTOR_NORMAL_STIFFNESS_KEY + ", value after set up: " + this.getNormalStiffnessValue());
				}
				return this.getNormalStiffnessValue() == ((Double) value).doubleValue();
			} else if (parts[3].equalsIgnoreCase(CWElasticConnector.ELASTIC_CONNECTOR_SHEAR_STIFFNESS_KEY)) {
				if (verbose) {
					System.err.println(studyName + ", " + CWElasticConnector.ELASTIC_CONNECTOR_SHEAR_STIFFNESS_KEY + ", value after set up: " + this.getShearStiffnessValue());
				}
				return this.getShearStiffnessValue() == ((Double) value).doubleValue();
			} else
				throw new SolidWorksException(ERROR_PARSING_LOAD_RESTRAINT_PATH + " " + this.getName() + ": " + parts[3]);
		}
	}

}
