/*
 * Typed accessors for the thermal study options, each reading or writing one named property
 * through inherited helpers; CWStudyThermal uses SolutionType, TotalTime and TimeIncrement to
 * count result steps.
 */
package it.velrotix.integration.solidworks.activex.study;

import it.velrotix.activex.Variant;

import java.io.File;

public class CWStudyThermalOptions extends CWStudyOptions {

	public CWStudyThermalOptions(Variant swStudyOption) {
		super(swStudyOption);
	}

	public int getSolutionType() throws Exception {
		return getIntProperty("SolutionType");
	}

	public void setResultFolderPath(File resultDir) throws Exception {
		// getCanonicalPath yields an absolute, normalized path and may throw IOException.
		putStringProperty("ResultFolderPath", resultDir.getCanonicalPath());		
	}

	public double getTotalTime() throws Exception {
		return getDoubleProperty("TotalTime");
	}
	
	public double getTimeIncrement() throws Exception {
		return getDoubleProperty("TimeIncrement");
	}

}
