/*
 * Options wrapper for nonlinear studies. It reads the time settings that
 * CWStudyNonLinear.getStepNumber combines into a step count: increment, fixed-increment flag,
 * start time and end time. It also writes the result folder path.
 */
package it.velrotix.integration.solidworks.activex.study;

import it.velrotix.activex.Variant;

import java.io.File;

public class CWStudyNonLinearOptions extends CWStudyOptions {

	public CWStudyNonLinearOptions(Variant variant) {
		super(variant);
	}
	
	public void setResultFolderPath(File resultDir) throws Exception {
		// getCanonicalPath may throw IOException before the property is written.
		putStringProperty("ResultFolderPath", resultDir.getCanonicalPath());
	}
	
	/**
	 * Read as an integer, so the step-count division uses a whole-number increment.
	 */
	public int getTimeIncrement() throws Exception {
		return getIntProperty("TimeIncrement");
	}
	
	public double getFixedTimeIncrement() throws Exception {
		return getDoubleProperty("FixedTimeIncrement");
	}
	
	public double getStartTime() throws Exception {
		return getDoubleProperty("StartTime");
	}
	
	public double getEndTime() throws Exception {
		return getDoubleProperty("EndTime");
	}
}
