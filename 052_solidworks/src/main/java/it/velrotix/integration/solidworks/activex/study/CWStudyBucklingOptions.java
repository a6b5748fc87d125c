package it.velrotix.integration.solidworks.activex.study;

import it.velrotix.activex.Variant;

public class CWStudyBucklingOptions extends CWStudyOptions {
	/**
	 * Constructor of the class CWStudyBucklingOptions.
	 * @param options the options defined for this Study.
	 */
	public CWStudyBucklingOptions(Variant options) {
		super(options);
	}
	/**
	 * This is the number of buckling modes. It sizes both the load-factor array and the number of
	 * step nodes in the output tree.
	 */
	public int getBucklingModes() throws Exception{
		return this.getIntProperty("BucklingModes");
	}
}
