/*
 * Options wrapper for frequency studies that reads the number of frequencies from the integer
 * property NoOfFrequencies.
 */
package it.velrotix.integration.solidworks.activex.study;

import it.velrotix.activex.Variant;

public class CWStudyFrequencyOptions extends CWStudyOptions {

	public CWStudyFrequencyOptions(Variant variant) {
		super(variant);
	}

	public int getNoOfFrequencies() throws Exception {
		return getIntProperty("NoOfFrequencies");
	}

}
