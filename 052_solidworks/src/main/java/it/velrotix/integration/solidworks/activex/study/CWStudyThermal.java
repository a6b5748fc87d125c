/*
 * Thermal-study specialization of CWStudy. It reads the thermal options to decide the step count:
 * solution type 0 gives round(TotalTime / TimeIncrement) steps, and any other type gives one.
 * createOutputTree builds an optional all-steps node plus one node per step. getOutputResult
 * parses paths in that same shape and calls the base class's thermal min/max or array getters.
 * Each options lookup creates a new wrapper that is released in a finally block, so options are
 * fetched per query rather than held.
 */
package it.velrotix.integration.solidworks.activex.study;

import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.activex.study.result.SimulationResult;
import it.velrotix.integration.solidworks.activex.study.result.ThermalResult;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

public class CWStudyThermal extends CWStudy {


	public CWStudyThermal(CWStudy _inputCwStudy)
			throws Exception {
		super(_inputCwStudy);
	}

	@Override
	public String getAnalysisTypeKey() {
		return "study_thermal";
	}

	@Override
	protected CWStudyOptions getStudyOption() throws Exception {
		return  new CWStudyThermalOptions(
				getProperty("ThermalStudyOptions"));
	}
	
	protected int getThermalSolutionType() throws Exception{
		int solution_type;
		// Reads the options anew and releases them even if reading SolutionType throws; the cast
		// relies on getStudyOption returning CWStudyThermalOptions, as it does above.
		CWStudyThermalOptions cwThermalOption= (CWStudyThermalOptions) getStudyOption();
		try{
			solution_type= cwThermalOption.getSolutionType();		
		}finally{
			if(cwThermalOption!=null){
				cwThermalOption.safeRelease();
			}
		}
		return solution_type;
	}

	@Override
	public int getStepNumber() throws Exception {
		// solution type 0: one result step per time increment
		if (getThermalSolutionType() == 0) {
			// A second options wrapper is fetched because getThermalSolutionType already released
			// its own.
			CWStudyThermalOptions cwThermalOption = (CWStudyThermalOptions) getStudyOption();
			try {
				double TotalTime = cwThermalOption.getTotalTime();
				double TimeIncrement = cwThermalOption.getTimeIncrement();
				// E.g. TotalTime 10 and TimeIncrement 0.4 give 25 steps; 10 / 0.3 = 33.33 rounds
				// to 33.
				return (int) Math.round(TotalTime/TimeIncrement);
			} finally {
				if (cwThermalOption != null) {
					cwThermalOption.safeRelease();
				}
			}
		}else{
			return 1;
		}
	}

	@Override
	public Object getOutputResult(String[] outputPath) throws Exception {
		// last argument of the min/max getters: 1 = maximum, 2 = minimum
		if("thermal_allsteps".equals(outputPath[2])){
			if("thermal_folder".equals(outputPath[3])){
				if ("thermal_max".equals(outputPath[4])){			
					return getMinMaxThermals(outputPath[5],1);		
				}else if ("thermal_min".equals(outputPath[4])){
					return getMinMaxThermals(outputPath[5],2);										
				}
			}
		}else if ("thermal_singlestep".equals(outputPath[2])){
			// A non-numeric step throws NumberFormatException before the fallback exception below.
			int step=Integer.parseInt(outputPath[3]);
			if("thermal_folder".equals(outputPath[4])){
				if ("thermal_max".equals(outputPath[5])){			
					return getMinMaxThermal(step,outputPath[6],1);		
				}else if ("thermal_min".equals(outputPath[5])){
					return getMinMaxThermal(step,outputPath[6],2);										
				}else if("thermal".equals(outputPath[5])){
					return getArrayThermal(step,outputPath[6]);
				}
			}
		}
		throw new SolidWorksException(ERROR_PARSING_PARAMETER_PATH+" "+getName()+": "+outputPath[2]);
	}

	@Override
	public Element createOutputTree() throws Exception {
		Element studyTree= getDocument().createElement("ELEMENT"); 
		studyTree.setAttribute("name",getName());
		studyTree.setAttribute("label", getName());
		studyTree.setAttribute("key", "study_thermal");
		studyTree.setAttribute("icon", "study_thermal");
		// Computed before the loop; the solution type is then read again, so the options are
		// fetched and released several times while building the tree.
		int stepNumber = getStepNumber();
		if (getThermalSolutionType() == 0)
		{
			Element allStep = getDocument().createElement("ELEMENT");
			String labelKey= "solidworks.label.parameter." + "thermal_allsteps".toLowerCase();
			String tmpName = SolidWorksNodeManager.getString(labelKey.trim());
			allStep.setAttribute("label", tmpName);
			allStep.setAttribute("name", tmpName);
			allStep.setAttribute("icon", "all_steps");
			allStep.setAttribute("key", "thermal_allsteps");
			// The all-steps folder passes -2 and the step count to subTreeFolder, unlike the
			// per-step folders, which pass -1 and 1.
			allStep.appendChild(getDocument().importNode(subTreeFolder("thermal_folder",-2, stepNumber), true));			
			studyTree.appendChild(getDocument().importNode(allStep, true));
		}		
		// Steps are numbered from 1. Each node's label and name append the index to the localized
		// text, and its "index" attribute matches the numeric step getOutputResult expects at
		// position 3.
		for (int i=1;i<=stepNumber;++i){		
			Element step= getDocument().createElement("ELEMENT");
			String labelKey= "solidworks.label.parameter." + "thermal_singlestep".toLowerCase();
			String tmpName = SolidWorksNodeManager.getString(labelKey.trim());
			step.setAttribute("label", tmpName+i);
			step.setAttribute("name", tmpName+i);
			step.setAttribute("icon", "result_step");
			step.setAttribute("index", i+"");
			step.setAttribute("key", "thermal_singlestep");
			step.appendChild(getDocument().importNode(subTreeFolder("thermal_folder",-1, 1), true));
			studyTree.appendChild(getDocument().importNode(step, true));
		}
		return studyTree;
	}

	@Override
	public SimulationResult[] getComponentsToWrite() {
		return new SimulationResult[] { new ThermalResult() };
	}

}
