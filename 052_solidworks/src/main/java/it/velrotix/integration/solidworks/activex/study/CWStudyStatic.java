/*
 * Static-study specialization of CWStudy. It reports a single result step and builds a DOM output
 * tree with one step that holds displacement, stress and strain folders. It then resolves output
 * paths in that same shape into the min/max or array getters of the base class. The keys
 * "study_static" and "static_singlestep" appear both in the tree and in the paths getOutputResult
 * expects, so they must stay in sync.
 */
package it.velrotix.integration.solidworks.activex.study;

import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.activex.study.result.ReactionForceAndMomentResult;
import it.velrotix.integration.solidworks.activex.study.result.SimulationResult;
import it.velrotix.integration.solidworks.activex.study.result.StrainResult;
import it.velrotix.integration.solidworks.activex.study.result.StressResult;
import it.velrotix.integration.solidworks.activex.study.result.TransationalResult;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import org.w3c.dom.Element;

public class CWStudyStatic extends CWStudy {
	
	public CWStudyStatic(CWStudy _inputCwStudy) throws Exception {
		super(_inputCwStudy);
	}

	@Override
	public String getAnalysisTypeKey() {
		return "study_static";
	}

	@Override
	protected CWStudyOptions getStudyOption() throws Exception {
		// Each call wraps a freshly read "StaticStudyOptions" property in a new options object.
		return new CWStudyStaticOptions(getProperty("StaticStudyOptions"));
	}
	
	@Override
	public int getStepNumber() throws Exception {
		// Fixed at one; createOutputTree likewise hard-codes the step index "1".
		return 1;
	}

	@Override
	public Element createOutputTree() throws Exception {
		String name= getName();
		Element studyTree=getDocument().createElement("ELEMENT");
		studyTree.setAttribute("key", "study_static");
		studyTree.setAttribute("name", name);
		studyTree.setAttribute("label", name);
		studyTree.setAttribute("icon","study_static");
		Element step=getDocument().createElement("ELEMENT");
		step.setAttribute("key", "static_singlestep");
		step.setAttribute("icon", "result_step");
		step.setAttribute("index", "1");
		// Builds the key "solidworks.label.parameter.static_singlestep" for the localized step
		// text, which is used for both name and label.
		String labelKey= "solidworks.label.parameter." + "static_singlestep".toLowerCase();
		String tmpName = SolidWorksNodeManager.getString(labelKey.trim());
		step.setAttribute("name", tmpName);
		step.setAttribute("label", tmpName);
		// Each folder comes from subTreeFolder with -1 and 1, and importNode deep-copies it into
		// the study document before it is attached.
		step.appendChild(getDocument().importNode(subTreeFolder("displacement_folder",-1,1), true));
		step.appendChild(getDocument().importNode(subTreeFolder("stress_folder",-1,1), true));
		step.appendChild(getDocument().importNode(subTreeFolder("strain_folder",-1,1), true));
		studyTree.appendChild(getDocument().importNode(step,true));
		return studyTree;
	}

	

	@Override
	public Object getOutputResult(String[] outputPath) throws Exception {
		// last argument of the min/max getters: 1 = maximum, 2 = minimum
		if ("static_singlestep".equals(outputPath[2])){
			// A non-numeric step throws NumberFormatException, and a path too short for its branch
			// throws ArrayIndexOutOfBoundsException, before the fallback below is reached.
			int step=Integer.parseInt(outputPath[3]);
			if("displacement_folder".equals(outputPath[4])){
				if ("displacement_max".equals(outputPath[5])){			
					return getMinMaxDisplacement(step,outputPath[6],1);					
				}else if ("displacement_min".equals(outputPath[5])){
					return getMinMaxDisplacement(step,outputPath[6],2);										
				}else if("displacement".equals(outputPath[5])){
					return getArrayDisplacementByComponent(step,outputPath[6]);
				}		
			}
			if ("stress_folder".equals(outputPath[4])) {
				if ("stress_max".equals(outputPath[6])){			
					return getMinMaxStress(step,outputPath[5],outputPath[7],1);		
				}else if ("stress_min".equals(outputPath[6])){
					return getMinMaxStress(step,outputPath[5],outputPath[7],2);										
				}else if("stress".equals(outputPath[6])){
					return getArrayStress(step,outputPath[5],outputPath[7]);
				}
			}
			if ("strain_folder".equals(outputPath[4])) {
				if ("strain_max".equals(outputPath[6])){			
					return getMinMaxStrain(step,outputPath[5],outputPath[7],1);		
				}else if ("strain_min".equals(outputPath[6])){
					return getMinMaxStrain(step,outputPath[5],outputPath[7],2);										
				}else if("strain".equals(outputPath[6])){
					return getArrayStrain(step,outputPath[5],outputPath[7]);
				}
			}	
		}					
		// Reached for any unrecognized combination, including a known folder with an unknown
		// selector; the message names only index 2.
		throw new SolidWorksException(ERROR_PARSING_PARAMETER_PATH+" "+getName()+": "+outputPath[2]);
	}

	@Override
	public SimulationResult[] getComponentsToWrite() {
		// New instances on every call, in this order: TransationalResult,
		// ReactionForceAndMomentResult, StrainResult, StressResult.
		return new SimulationResult[] { new TransationalResult(),new ReactionForceAndMomentResult(), new StrainResult() , new StressResult()};
	}
}
