/*
 * Reads analysis results from a results object over ActiveX: displacements, reaction forces,
 * thermal values, strain, stress, their min/max values, buckling load factors and resonant
 * frequencies. Each array read follows one pattern. It creates a status out slot preset to -1,
 * calls the remote method, copies the status into status[0], then turns the returned Variant into
 * a SafeArray and that into a Java double array. The finally block releases each wrapper that was
 * created, so a failure at any step still frees what exists. Callers must pass a status array with
 * at least one element.
 */
package it.velrotix.integration.solidworks.activex.CosmosWorks.study;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;

public class CWResults extends ActiveXAdapter {

	public CWResults(final Variant object) {
		super(object);
	}

	public int getMaximumAvailableSteps() throws Exception {
		return getIntProperty("GetMaximumAvailableSteps");
	}

	public double[] getTranslationalDisplacement(final int nStepNumber,
			final int nUnits, final int[] status) throws Exception {

		// Each local starts as null so that finally can tell which wrappers were actually created
		// before any exception.
		Variant statusWrapper = null;
		Variant resultsWrapper = null;
		SafeArray resultsSAWrapper = null;
		Variant dispPlane = null;
		try {
			// Preset to -1, so if the remote call leaves the slot untouched status[0] reads -1, a
			// value distinct from the 0 and 1 codes described on getStrain and getStress.
			statusWrapper = newVariant(Integer.valueOf(-1), true);
			// An empty Variant fills the slot between the step number and the units; it is
			// released in finally like the other wrappers.
			dispPlane = newVariant(null);

			// Argument order: step number, empty placeholder, units, status out slot.
			resultsWrapper = callMethod("GetTranslationalDisplacement",
					new Object[] { nStepNumber, dispPlane, nUnits,
							statusWrapper });
			status[0] = statusWrapper.getIntRef();

			// The result Variant and its SafeArray view are separate wrappers, and finally
			// releases both.
			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			// Each release is guarded by a null check because an exception, for example from
			// newVariant or callMethod, can leave the later wrappers unassigned.
			if (dispPlane != null) {
				dispPlane.safeRelease();
			}
			if (statusWrapper != null) {
				statusWrapper.safeRelease();
			}
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
		}

	}

	public double[] getReactionForcesAndMoments(final int nStepNumber,
			final int nUnits, final int[] status) throws Exception {

		// Same argument layout, status handling and cleanup as the displacement read, only the
		// remote method name differs.
		Variant statusWrapper = null;
		Variant resultsWrapper = null;
		SafeArray resultsSAWrapper = null;
		Variant dispPlane = null;
		try {
			statusWrapper = newVariant(Integer.valueOf(-1), true);
			dispPlane = newVariant(null);

			resultsWrapper = callMethod("GetReactionForcesAndMoments",
					new Object[] { nStepNumber, dispPlane, nUnits,
							statusWrapper });
			status[0] = statusWrapper.getIntRef();

			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			if (dispPlane != null) {
				dispPlane.safeRelease();
			}
			if (statusWrapper != null) {
				statusWrapper.safeRelease();
			}
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
		}
	}

	public double[] getThermalValues(final int nStepNumber,
			final boolean dispPlane, final int nUnits, final int[] status)
			throws Exception {
		// Unlike the other reads, the second argument is the caller's boolean passed directly
		// rather than an empty Variant, so there is no placeholder to create or release.
		Variant statusWrapper = null;
		Variant resultsWrapper = null;
		SafeArray resultsSAWrapper = null;
		try {
			statusWrapper = newVariant(Integer.valueOf(-1), true);

			resultsWrapper = callMethod("GetThermalValues", new Object[] {
					nStepNumber, dispPlane, nUnits, statusWrapper });
			// Read back right after the call; -1 remains if the call did not set it.
			status[0] = statusWrapper.getIntRef();

			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			if (statusWrapper != null) {
				statusWrapper.safeRelease();
			}
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
		}
	}

	/**
	 * 
	 * Get strain data
	 * 
	 * @param componentIndx
	 *            <table>
	 *            <tr>
	 *            <td>1</td>
	 *            <td>Equivalent Strain - ESTRN
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>2</td>
	 *            <td>Max Principal Strain - E1
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>3</td>
	 *            <td>Middle Principal Strain - E2
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>4</td>
	 *            <td>Min Principal Strain - E3
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>5</td>
	 *            <td>Strain XX - SN1
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>6</td>
	 *            <td>Strain YY - SN2
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>7</td>
	 *            <td>Strain ZZ - SN3
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>8</td>
	 *            <td>Strain XY - SO12
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>9</td>
	 *            <td>Strain XZ - SO13
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>10</td>
	 *            <td>Strain YZ - SO23
	 *            <td>
	 *            </tr>
	 *            </table>
	 * 
	 * @param nStepNumber
	 *            step number of desired result
	 * @param status
	 *            Return value indicating the success of the method: <br>
	 *            0 : The value returned contains invalid results data.<br>
	 *            1 : The value returned contains valid data.
	 */
	public double[] getStrain(final int componentIndx, final int nStepNumber,
			final int[] status) throws Exception {
		// Same wrapper pattern as the reads above, with the component index from the table above
		// as the first argument.
		Variant statusWrapper = null;
		Variant resultsWrapper = null;
		SafeArray resultsSAWrapper = null;
		Variant dispPlane = null;
		try {
			statusWrapper = newVariant(Integer.valueOf(-1), true);
			dispPlane = newVariant(null);

			// GetStrain takes no units argument: the order is component index, step number, empty
			// placeholder, status out slot.
			resultsWrapper = callMethod("GetStrain", new Object[] {
					componentIndx, nStepNumber, dispPlane, statusWrapper });
			status[0] = statusWrapper.getIntRef();

			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			if (dispPlane != null) {
				dispPlane.safeRelease();
			}
			if (statusWrapper != null) {
				statusWrapper.safeRelease();
			}
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
		}
	}

	/**
	 * 
	 * @param componentIndx
	 *            <table>
	 *            <tr>
	 *            <td>1</td>
	 *            <td>Equivalent Stress - VON
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>2</td>
	 *            <td>First Principal Stress - S1
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>3</td>
	 *            <td>Second Principal Stress - S2
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>4</td>
	 *            <td>Third Principal Stress - S3
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>5</td>
	 *            <td>X Normal Stress - SX
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>6</td>
	 *            <td>Y Normal Stress - SY
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>7</td>
	 *            <td>Z Normal Stress - SZ
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>8</td>
	 *            <td>XY Shear Stress - TXY
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>9</td>
	 *            <td>XZ Shear Stress - TXZ
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>10</td>
	 *            <td>YZ Shear Stress - TYZ
	 *            <td>
	 *            </tr>
	 *            </table>
	 * @param status
	 *            <table>
	 *            <tr>
	 *            <td>0</td>
	 *            <td>The value returned contains invalid results data
	 *            <td>
	 *            </tr>
	 *            <tr>
	 *            <td>1</td>
	 *            <td>The value returned contains valid data
	 *            <td>
	 *            </tr>
	 *            </table>
	 */
	public double[] getStress(final int componentIndx, final int nStepNumber,
			final int nUnits, final int[] status) throws Exception {
		// Same wrapper pattern, with both a component index and a units argument.
		Variant statusWrapper = null;
		Variant resultsWrapper = null;
		SafeArray resultsSAWrapper = null;
		Variant dispPlane = null;
		try {
			statusWrapper = newVariant(Integer.valueOf(-1), true);
			dispPlane = newVariant(null);

			// Five arguments: component index, step number, empty placeholder, units, status out
			// slot.
			resultsWrapper = callMethod("GetStress", new Object[] {
					componentIndx, nStepNumber, dispPlane, nUnits,
					statusWrapper });
			status[0] = statusWrapper.getIntRef();

			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			if (dispPlane != null) {
				dispPlane.safeRelease();
			}
			if (statusWrapper != null) {
				statusWrapper.safeRelease();
			}
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
		}
	}

	public double[] getMinMaxDisplacement(final int componentIndex,
			final int nStepNumber, final int nUnits, final int[] status)
			throws Exception {
		// Min/max reads keep the same call pattern; only the release order in finally differs from
		// the reads above.
		Variant resultsWrapper = null;
		SafeArray resultsSAWrapper = null;
		Variant statusWrapper = null;
		Variant dispPlane = null;
		try {
			statusWrapper = newVariant(Integer.valueOf(-1), true);
			dispPlane = newVariant(null);
			// Argument order: component index, step number, empty placeholder, units, status out
			// slot.
			resultsWrapper = callMethod("GetMinMaxDisplacement", new Object[] {
					componentIndex, nStepNumber, dispPlane, nUnits,
					statusWrapper });
			status[0] = statusWrapper.getIntRef();

			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			// Here the placeholder, result and array wrappers are released before the status slot;
			// each created wrapper is still released once.
			if (dispPlane != null) {
				dispPlane.safeRelease();
			}
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
			if (statusWrapper != null) {
				statusWrapper.safeRelease();
			}
		}
	}

	public double[] getMinMaxStrain(final int componentIndex,
			final int meshIndex, final int nStepNumber, final int[] status)
			throws Exception {
		// Adds a mesh index after the component index and, like getStrain, sends no units.
		Variant resultsWrapper = null;
		SafeArray resultsSAWrapper = null;
		Variant statusWrapper = null;
		Variant dispPlane = null;
		try {
			statusWrapper = newVariant(Integer.valueOf(-1), true);
			dispPlane = newVariant(null);
			// Five arguments: component index, mesh index, step number, empty placeholder, status
			// out slot.
			resultsWrapper = callMethod("GetMinMaxStrain", new Object[] {
					componentIndex, meshIndex, nStepNumber, dispPlane,
					statusWrapper });
			status[0] = statusWrapper.getIntRef();

			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			if (dispPlane != null) {
				dispPlane.safeRelease();
			}
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
			if (statusWrapper != null) {
				statusWrapper.safeRelease();
			}
		}
	}

	public double[] getMinMaxStress(final int componentIndex,
			final int meshIndex, final int nStepNumber, final int nUnits,
			final int[] status) throws Exception {
		// The widest call in this class: a mesh index and a units argument are both sent.
		Variant resultsWrapper = null;
		SafeArray resultsSAWrapper = null;
		Variant statusWrapper = null;
		Variant dispPlane = null;
		try {
			statusWrapper = newVariant(Integer.valueOf(-1), true);
			// The placeholder is built with the two-argument newVariant(null, false), where the
			// other reads use the one-argument form.
			dispPlane = newVariant(null, false);
			// Six arguments: component index, mesh index, step number, placeholder, units, status
			// out slot.
			resultsWrapper = callMethod("GetMinMaxStress", new Object[] {
					componentIndex, meshIndex, nStepNumber, dispPlane, nUnits,
					statusWrapper });
			status[0] = statusWrapper.getIntRef();

			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			if (dispPlane != null) {
				dispPlane.safeRelease();
			}
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
			if (statusWrapper != null) {
				statusWrapper.safeRelease();
			}
		}
	}

	protected double[] getMinMaxThermal(final int componentIndex,
			final int nStepNumber, final int nUnits, final int[] status)
			throws Exception {
		// Protected, so only this package and subclasses reach it; no placeholder Variant is
		// created because the third argument is a fixed value.
		Variant resultsWrapper = null;
		SafeArray resultsSAWrapper = null;
		Variant statusWrapper = null;

		try {
			statusWrapper = newVariant(Integer.valueOf(-1), true);
			// The third argument is the literal true, where getThermalValues lets the caller
			// choose it.
			resultsWrapper = callMethod("GetMinMaxThermal", new Object[] {
					componentIndex, nStepNumber, true, nUnits, statusWrapper });
			status[0] = statusWrapper.getIntRef();
			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
			if (statusWrapper != null) {
				statusWrapper.safeRelease();
			}
		}
	}

	public double[] getBucklingLoadFactors(final int[] status) throws Exception {
		SafeArray resultsSAWrapper = null;
		Variant statusWrapper = null;
		Variant resultsWrapper = null;
		try {
			// The status slot is the only argument; the result is converted the same way as in the
			// other reads.
			statusWrapper = newVariant(Integer.valueOf(-1), true);
			resultsWrapper = callMethod("GetBucklingLoadFactors",
					new Object[] { statusWrapper });
			status[0] = statusWrapper.getIntRef();
			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
			if (statusWrapper != null) {
				statusWrapper.safeRelease();
			}
		}
	}

	public double[] getResonantFrequencies(int[] status) throws Exception {
		SafeArray resultsSAWrapper = null;
		Variant statusWrapper = null;
		Variant resultsWrapper = null;
		try {
			// Same single-argument call as the buckling read; status[0] again holds -1 if the
			// remote call leaves the slot untouched.
			statusWrapper = newVariant(Integer.valueOf(-1), true);
			resultsWrapper = callMethod("GetResonantFrequencies",
					new Object[] { statusWrapper });
			status[0] = statusWrapper.getIntRef();
			resultsSAWrapper = resultsWrapper.toSafeArray();
			return resultsSAWrapper.toDoubleArray();
		} finally {
			if (resultsWrapper != null) {
				resultsWrapper.safeRelease();
			}
			if (resultsSAWrapper != null) {
				resultsSAWrapper.safeRelease();
			}
			if (statusWrapper != null) {
				statusWrapper.safeRelease();
			}
		}
	}

}
