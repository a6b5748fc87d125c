/*
 * Builds a Y curve from a Bezier definition. Three double vectors keyed XC, YC and X are read from
 * input ports. The Bezier curve with control points (XC, YC) is sampled at as many points as X
 * has, and Y is then found at each X by linear interpolation over those samples.
 * setInputPortsFromType must run before getCurveMethodValue, which returns null until then.
 * checkCurve checks the port wiring and the input sizes without reading any values, adds messages
 * to the caller's list and reports the expected output length taken from the X input.
 */
package it.velrotix.integration.curvefitting.methods.input;

import it.velrotix.integration.curvefitting.props.CurveFittingPort;
import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.gui.swing.CurveFittingIntrospector;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class BezierCurveMethod implements CurveMethod {

	/**
	 * Localized message texts, looked up once at class load through CurveFittingNodeManager; they
	 * are joined with key labels, types and class names to build error messages.
	 */
	private static final String VECTOR_EXPECTED_FOUND_LABEL = CurveFittingNodeManager.getString("curvefitting.label.curve.bezier.vector_expected"); //$NON-NLS-1$
	private static final String ERROR_WRONG_BEZIER_CURVE_DATA_TYPE_LABEL = CurveFittingNodeManager.getString("curvefitting.label.curve.bezier.wrong_datatype"); //$NON-NLS-1$
	private static final String ERROR_REQUIRED_BEZIER_INPUT_VECTOR_MISSING_LABEL = CurveFittingNodeManager.getString("curvefitting.label.curve.bezier.missing_curve"); //$NON-NLS-1$
	private static final String ERROR_UNEXPECTED_BEZIER_CURVE_PARAMETER = CurveFittingNodeManager.getString("curvefitting.label.curve.bezier.unexpected_parameter"); //$NON-NLS-1$
	private static final String AND_LABEL = CurveFittingNodeManager.getString("curvefitting.label.curve.bezier.and"); //$NON-NLS-1$
	private static final String OF_LABEL = CurveFittingNodeManager.getString("curvefitting.label.curve.bezier.of"); //$NON-NLS-1$
	private static final String MISSING_INPUT_VECTOR_FOR_BEZIER_COMPONENT_LABEL = CurveFittingNodeManager
			.getString("curvefitting.label.curve.bezier.missing_component"); //$NON-NLS-1$
	private static final String MISMATCH_SIZE_BETWEEN_INPUT_FOR_BEZIER_COMPONENT_LABEL = CurveFittingNodeManager
			.getString("curvefitting.label.curve.bezier.mismatch_size"); //$NON-NLS-1$
	private static final String MISSING_INPUT_VECTOR_VARIABLE_LABEL = CurveFittingNodeManager
			.getString("curvefitting.label.curve.bezier.missing_component_vector"); //$NON-NLS-1$
	private static final String TOO_MANY_INPUT_VECTOR_VARIABLES_LABEL = CurveFittingNodeManager.getString("curvefitting.label.curve.bezier.toomany_curves"); //$NON-NLS-1$
	/**
	 * Public labels for the three keys; the enum's toString returns them, so messages show these
	 * labels while port matching uses the constant names.
	 */
	public static final String XC_LABEL = CurveFittingNodeManager
			.getString("curvefitting.label.curve.bezier.control_x"); //$NON-NLS-1$
	public static final String YC_LABEL = CurveFittingNodeManager
			.getString("curvefitting.label.curve.bezier.control_y"); //$NON-NLS-1$
	public static final String X_LABEL = CurveFittingNodeManager
			.getString("curvefitting.label.curve.bezier.target_x"); //$NON-NLS-1$

	/**
	 * Port parameter strings are matched against the constant names (XC, YC, X) through valueOf
	 * and name().equals, not against the labels, so ports must carry exactly those names.
	 */
	public enum BezierCurveMethodKey {
		XC(XC_LABEL), YC(YC_LABEL), X(X_LABEL);

		private final String label;

		private BezierCurveMethodKey(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}
	/**
	 * Y values from the last successful setInputPortsFromType; null before that.
	 */
	private double[] curve;

	/**
	 * Every key is cast to CurveFittingPort, and a parameter string that is not exactly XC, YC or
	 * X makes valueOf throw IllegalArgumentException. If two ports carry the same key, the one the
	 * HashMap iterates later overwrites the earlier.
	 */
	@Override
	public void setInputPortsFromType(HashMap<DataPort, Object> inputPorts) throws Exception {
		double[] xc = null;
		double[] yc = null;
		double[] x = null;

		for (DataPort port : inputPorts.keySet()) {
			CurveFittingPort cfPort = (CurveFittingPort) port;
			BezierCurveMethodKey parameterKey = BezierCurveMethodKey.valueOf(cfPort.getParameterString());

			if (parameterKey == BezierCurveMethodKey.XC) {
				xc = this.getCurve(inputPorts.get(port), parameterKey);
			} else if (parameterKey == BezierCurveMethodKey.YC) {
				yc = getCurve(inputPorts.get(port), parameterKey);
			} else if (parameterKey == BezierCurveMethodKey.X) {
				x = getCurve(inputPorts.get(port), parameterKey);
			} else {
				throw new Exception(ERROR_UNEXPECTED_BEZIER_CURVE_PARAMETER + " " + parameterKey); //$NON-NLS-1$
			}
		}

		// All three vectors are required; throwing here leaves curve as it was.
		if (xc == null || yc == null || x == null) {
			throw new Exception(ERROR_REQUIRED_BEZIER_INPUT_VECTOR_MISSING_LABEL);
		}
		curve = calculateBezier(xc, yc, x);
	}

	/**
	 * The number of Bezier samples is the number of targets, e.g. an x of length 50 gives 50
	 * samples at t = 0, 1/49, ..., 1, and Y is then interpolated at each of the 50 x values.
	 */
	private double[] calculateBezier(double[] xc, double[] yc, double[] x) {
		double[][] p = bezier(xc, yc, x.length);
		double[] y = interpLinear(p[0], p[1], x);
		return y;
	}

	// Piecewise-linear interpolation of (x0, y0) at x, clamped to the end values
	private double[] interpLinear(double[] x0, double[] y0, double[] x) {
		// x0 is expected in ascending order so that the end tests and the segment search hold, and
		// it must not be empty because x0[0] is read.
		int ncol = x0.length;
		double[] y = new double[x.length];

		for (int k = 0; k < y.length; k++) {
			// Targets outside [x0[0], x0[last]] take the nearest end value and are not
			// extrapolated.
			if (x[k] <= x0[0]) {
				y[k] = y0[0];
			} else if (x[k] >= x0[ncol - 1]) {
				y[k] = y0[ncol - 1];
			} else {
				// All segments are scanned without breaking, so a target sitting on a shared
				// breakpoint matches two segments and the later one writes last, which gives the
				// same value; e.g. x0={0,2}, y0={0,4}, x=1 gives 0 + (4-0)/(2-0)*(1-0) = 2.
				for (int i = 0; i < ncol - 1; i++) {
					if (x[k] >= x0[i] && x[k] <= x0[i + 1]) {
						y[k] = y0[i] + (y0[i + 1] - y0[i]) / (x0[i + 1] - x0[i]) * (x[k] - x0[i]);
					}
				}
			}
		}
		return y;
	}

	/**
	 * Binomial coefficient n choose k, built in double and rounded to int; for k of 0 or 1, n^k
	 * gives 1 or n directly.
	 */
	private int combinations(int n, int k) {
		double c = 1.0;

		if (k <= n) {
			if (k <= 1) {
				c = Math.pow(n, k);
			} else {
				// C(n,k) equals C(n,n-k), which shortens the loop; e.g. n=5, k=4 turns k into 1,
				// and one pass gives 1*5/1 = 5.
				if (k > n / 2) {
					k = n - k;
				}

				// Each pass multiplies by the next numerator and divides by the next denominator,
				// so every intermediate value is itself a binomial; e.g. n=4, k=2 gives 1*3/1 = 3,
				// then 3*4/2 = 6.
				for (int i = 0; i < k; i++) {
					c = c * (n - k + 1 + i) / (i + 1);
				}
			}
		}

		// Rounding absorbs floating error from the divisions before narrowing to int.
		return (int) Math.round(c);
	}

	// Samples n points of the Bezier curve defined by the control points (xc, yc)
	private double[][] bezier(double[] xc, double[] yc, int n) {
		// Row 0 holds the sampled X values and row 1 the sampled Y values, with n columns each.
		double[][] p = new double[2][n];
		// The degree comes from xc alone, so yc needs at least as many entries; checkCurveSize
		// reports when the two input sizes differ.
		int nord = xc.length - 1;

		for (int i = 1; i <= n; i++) {
			// t runs evenly from 0 at the first sample to 1 at the last; e.g. n=3 gives t = 0,
			// 0.5, 1.
			double t = (i - 1.) / (((double) n) - 1.);
			p[0][i - 1] = 0.;
			p[1][i - 1] = 0.;

			// Each control point is weighted by C(nord,j)(1-t)^(nord-j)t^j. Math.pow gives 1 for a
			// zero exponent, so at t=0 only j=0 counts and the first sample equals the first
			// control point, and at t=1 it equals the last.
			for (int j = 0; j <= nord; j++) {
				p[1][i - 1] = p[1][i - 1]
						+ yc[j] * Math.pow((1. - t), (nord - j)) * Math.pow(t, j) * this.combinations(nord, j);
				p[0][i - 1] = p[0][i - 1]
						+ xc[j] * Math.pow((1. - t), (nord - j)) * Math.pow(t, j) * this.combinations(nord, j);
			}
		}
		return p;
	}

	/**
	 * Accepts only a double[] and returns it as given; anything else throws, naming the key's
	 * label and the class that was found.
	 */
	private double[] getCurve(Object object, BezierCurveMethodKey parameterKey) throws Exception {
		if (object instanceof double[]) {
			return (double[]) object;
		} else {
			throw new Exception(
					ERROR_WRONG_BEZIER_CURVE_DATA_TYPE_LABEL + " " + parameterKey + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							+ VECTOR_EXPECTED_FOUND_LABEL + " " + object.getClass().getName()); //$NON-NLS-1$
		}
	}

	@Override
	public double[] getCurveMethodValue() {
		return curve;
	}

	/**
	 * Every check runs and adds to errorMessages without stopping early. The result is the
	 * first-dimension size of the data node feeding X, or -1 when that size cannot be found.
	 */
	@Override
	public int checkCurve(CurveFittingNode node, Collection<Port> portsForCurve,
			CurveFittingIntrospector.CurveFittingPortType type, ArrayList<String> errorMessages) {
		BezierCurveValidator validator = new BezierCurveValidator(errorMessages);
		validator.checkCurveExistance(portsForCurve, type);
		validator.checkTooManyCurves(portsForCurve, type);
		validator.checkCurveComponentExistance(portsForCurve, type);
		validator.checkCurveSize(node, portsForCurve, type);
		return validator.getYCurveSize(node, portsForCurve);
	}

	/**
	 * Holds the caller's errorMessages list, so all checks add to the same list that checkCurve
	 * received.
	 */
	private class BezierCurveValidator {

		private ArrayList<String> errorMessages;

		public BezierCurveValidator(ArrayList<String> errorMessages) {
			this.errorMessages = errorMessages;

		}

		public int getYCurveSize(CurveFittingNode node, Collection<Port> portsForCurve) {
			return getInputNodeSize(node, portsForCurve, BezierCurveMethodKey.X);
		}

		private void checkCurveComponentExistance(Collection<Port> portsForCurve,
				CurveFittingIntrospector.CurveFittingPortType type) {
			for (BezierCurveMethodKey key : BezierCurveMethodKey.values()) {
				checkComponent(portsForCurve, key, type);
			}
		}

		private void checkTooManyCurves(Collection<Port> portsForCurve,
				CurveFittingIntrospector.CurveFittingPortType type) {
			// One port per key, so three is the most allowed.
			if (portsForCurve.size() > 3) {
				errorMessages.add(TOO_MANY_INPUT_VECTOR_VARIABLES_LABEL + " " + type);
			}
		}

		private void checkCurveExistance(Collection<Port> portsForCurve,
				CurveFittingIntrospector.CurveFittingPortType type) {
			if (portsForCurve.isEmpty()) {
				errorMessages.add(MISSING_INPUT_VECTOR_VARIABLE_LABEL + " " + type);
			}
		}

		private void checkCurveSize(CurveFittingNode node, Collection<Port> portsForCurve,
				CurveFittingIntrospector.CurveFittingPortType type) {
			int sizeXC = getInputNodeSize(node, portsForCurve, BezierCurveMethodKey.XC);
			int sizeYC = getInputNodeSize(node, portsForCurve, BezierCurveMethodKey.YC);

			// -1 means unknown, so the sizes are compared only when both XC and YC report one;
			// e.g. sizes 4 and 5 add a mismatch message.
			if ((sizeXC != -1) && (sizeYC != -1) && (sizeXC != sizeYC)) {
				errorMessages.add(MISMATCH_SIZE_BETWEEN_INPUT_FOR_BEZIER_COMPONENT_LABEL + " " + BezierCurveMethodKey.XC + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ AND_LABEL + " " + BezierCurveMethodKey.YC + " " + OF_LABEL + " " + type);
			}
		}

		/**
		 * The first port whose parameter equals the key's name decides the result. It returns -1
		 * when that port does not have exactly one connected node, when that node is not a
		 * DataNode, when its first dimension size is null, or when no port matches.
		 */
		private int getInputNodeSize(CurveFittingNode node, Collection<Port> portsForCurve, BezierCurveMethodKey type) {
			for (Port port : portsForCurve) {
				CurveFittingPort cfPort = (CurveFittingPort) port;
				if (type.name().equals(cfPort.getParameterString())) {
					if (node.nodesFromPort(cfPort).size() == 1) {
						Node inputNode = node.nodesFromPort(cfPort).get(0);
						if (inputNode instanceof DataNode) {
							DataNode inputDataNode = (DataNode) inputNode;
							return (inputDataNode.getDimensionSize(0) == null) ? -1
									: inputDataNode.getDimensionSize(0);
						}
					}
					return -1;
				}
			}
			return -1;
		}

		/**
		 * A key counts as present if any port carries its name; the message shows the key's label.
		 */
		private void checkComponent(Collection<Port> portsForCurve, BezierCurveMethodKey key,
				CurveFittingIntrospector.CurveFittingPortType type) {
			boolean found = false;
			for (Port port : portsForCurve) {
				CurveFittingPort cfPort = (CurveFittingPort) port;
				if (key.name().equals(cfPort.getParameterString())) {
					found = true;
				}
			}
			if (!found) {
				errorMessages.add(MISSING_INPUT_VECTOR_FOR_BEZIER_COMPONENT_LABEL + " " + key + " " + OF_LABEL + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ type);
			}
		}
	}
}
