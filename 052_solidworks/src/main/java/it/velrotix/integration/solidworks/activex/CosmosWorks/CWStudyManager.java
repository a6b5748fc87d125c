/*
 * Wraps the simulation study manager: it reports the study count, sets the active study by index,
 * and turns each study into a typed wrapper chosen by its analysis type code, stamping on it the
 * study's index and this manager's unit system.
 */
package it.velrotix.integration.solidworks.activex.CosmosWorks;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.activex.study.CWStudyBuckling;
import it.velrotix.integration.solidworks.activex.study.CWStudyDropTest;
import it.velrotix.integration.solidworks.activex.study.CWStudyFrequency;
import it.velrotix.integration.solidworks.activex.study.CWStudyNonLinear;
import it.velrotix.integration.solidworks.activex.study.CWStudyStatic;
import it.velrotix.integration.solidworks.activex.study.CWStudyThermal;

public class CWStudyManager extends ActiveXAdapter{
	private final int unitSystem;

	public CWStudyManager(Variant callResult, int unitSystem) {
		super(callResult);
		this.unitSystem = unitSystem;
	}

	public int getStudyCount() throws Exception {
		return getIntProperty("StudyCount");
	}

	public CWStudy getStudy(int i) throws Exception {
		// The index and unit system are set on the base study before its type is read and before
		// it is wrapped, so each typed wrapper is built from an already configured study.
		CWStudy cwStudy = new CWStudy(callMethod("GetStudy", new Object[] { i }));
		cwStudy.setIndexOfStudy(i);
		cwStudy.setUnitSystem(unitSystem);
		int analysisType = cwStudy.getAnalysisType();
		switch(analysisType) {
		case 0:
			return new CWStudyStatic(cwStudy);
		case 1:
			return new CWStudyFrequency(cwStudy);
		case 2:
			return new CWStudyBuckling(cwStudy);
		case 3:
			return new CWStudyThermal(cwStudy);
		case 5:
			return new CWStudyNonLinear(cwStudy);
		case 6:
			return new CWStudyDropTest(cwStudy);
		default:
			// Unsupported analysis type
			cwStudy.safeRelease();
			return null;
		}
	}
	
	public void setActiveStudy(int studyIndex) throws Exception {
		putIntProperty("ActiveStudy", studyIndex); 
	}
}
