/*
 * Wraps a mesh object reached through ActiveX and reads its sizing, failure flag, state code, node
 * count and node data. Scalar values come straight from properties. The two multi-value reads use
 * temporary Variant and SafeArray wrappers, and finally blocks release them even when the remote
 * call throws.
 */
package it.velrotix.integration.solidworks.activex.CosmosWorks.study;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;

public class CWMesh extends ActiveXAdapter {

	/**
	 * Unit code sent as the first argument of GetDefaultElementSizeAndTolerance, ahead of the two
	 * out slots.
	 */
	private static final int UNIT_METER = 2;

	public CWMesh(final Variant object) {
		super(object);
	}

	public void getDefaultElementSizeAndTolerance(final double[] elementSize,
			final double[] tolerance) throws Exception {

		Variant elementSizeWrapper = null;
		Variant toleranceWrapper = null;
		try {
			// Both out slots start at 0.0 and are read back with getDoubleRef after the call, so
			// each caller array needs at least one element.
			elementSizeWrapper = newVariant(new Double(0.0), true);
			toleranceWrapper = newVariant(new Double(0.0), true);
			// The method's own return Variant is not used, so it is released at once.
			callMethod(
					"GetDefaultElementSizeAndTolerance",
					new Object[] { UNIT_METER, elementSizeWrapper,
							toleranceWrapper }).safeRelease();
			elementSize[0] = elementSizeWrapper.getDoubleRef();
			tolerance[0] = toleranceWrapper.getDoubleRef();
		} finally {
			if (elementSizeWrapper != null) {
				elementSizeWrapper.safeRelease();
			}
			if (toleranceWrapper != null) {
				toleranceWrapper.safeRelease();
			}
		}
	}

	public double getElementSize() throws Exception {
		return getDoubleProperty("ElementSize");
	}

	public double getTolerance() throws Exception {
		return getDoubleProperty("Tolerance");
	}

	public boolean isMeshFailed() throws Exception {
		return getBooleanProperty("IsMeshFailed");
	}

	public int getMeshState() throws Exception {
		return getIntProperty("MeshState");
	}

	public double[] getNodes() throws Exception {
		Variant resultsWrapper = null;
		SafeArray resultsSAWrapper = null;
		try {
			resultsWrapper = callMethod("GetNodes", new Object[] {});
			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
		}

	}

	public int getNodeCount() throws Exception {
		return getIntProperty("NodeCount");
	}

}
