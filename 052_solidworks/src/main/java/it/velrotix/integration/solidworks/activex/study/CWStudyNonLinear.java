/*
 * Models a nonlinear study whose results can be browsed through an XML output tree. That tree has
 * an all-steps folder and one folder per step, each holding displacement, stress and strain
 * folders, and getOutputResult resolves key paths from it. The step count comes from the nonlinear
 * options: with a fixed time increment it is derived from start time, end time and increment,
 * otherwise it comes from the analysis run. Options wrappers are fetched on each call and released
 * in finally blocks. Stress folders hold both node and element subtrees, strain folders hold
 * elements only, and displacement folders hold max/min entries only.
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

import java.io.File;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class CWStudyNonLinear extends CWStudy {

	public CWStudyNonLinear(final CWStudy cwStudy) throws Exception {
		super(cwStudy);
	}

	public String getAnalysisTypeKey() {
		return "study_nonlinear";
	}

	/**
	 * Wraps the study's "NonLinearStudyOptions" property in a new wrapper on every call; the
	 * caller must call safeRelease on it.
	 */
	protected CWStudyOptions getStudyOption() throws Exception {
		return new CWStudyNonLinearOptions(getProperty("NonLinearStudyOptions", new Object[0]));
	}
	
	/**
	 * Writes the directory under the options key ResultFolderPath, not the ResultFolder key used
	 * by the base options class, and releases the wrapper afterwards.
	 */
	public void setResultDir(File resultDir) throws Exception {
		CWStudyNonLinearOptions options = (CWStudyNonLinearOptions)getStudyOption();
		try {
			options.setResultFolderPath(resultDir);
		} finally {
			if (options != null) {
				options.safeRelease();
			}
		}
	}
	
	/**
	 * Fixed mode applies only when FixedTimeIncrement equals exactly 1. In that mode the result is
	 * round((end - start) / increment); for example, start 0, end 10 and increment 2 give 5 steps.
	 */
	public int getStepNumber() throws Exception {
		CWStudyNonLinearOptions options = (CWStudyNonLinearOptions)getStudyOption();
		try {
			double timeIncrement = options.getTimeIncrement();	
			double fixedTimeIncrement = options.getFixedTimeIncrement();
			
			boolean useFixedTimeIncrement = fixedTimeIncrement == 1d;		
			if (useFixedTimeIncrement) {
				double endTime = options.getEndTime();
				double startTime = options.getStartTime();
			    return (int)Math.round((endTime-startTime)/timeIncrement);
			} else {
				// Without a fixed increment, the count comes from the inherited
				// getStepNumberFromAnalysisRun.
				return getStepNumberFromAnalysisRun();
			}
		} finally {
			if (options != null) {
				options.safeRelease();
			}
		}
	}
	
	/**
	 * The root node gets the all-steps folder with displacement, stress and strain subfolders,
	 * then one step folder for each step from 1 to stepNumber.
	 */
	public Element createOutputTree() throws Exception {
		
		// reads the number of steps
		final int stepNumber = getStepNumber();			
		
		// creates the study node tree
		Element studyTree = getDocument().createElement("ELEMENT");
		studyTree.setAttribute("name", getName());
		studyTree.setAttribute("label", getName());
		studyTree.setAttribute("key", "study_nonlinear");
		studyTree.setAttribute("icon", "study_nonlinear");
			
		// creates the allsteps folder node tree
		Element allStep = getDocument().createElement("ELEMENT");
		
		String labelKey = "solidworks.label.parameter." + "nonlinear_allsteps".toLowerCase();			
		String tmpName = SolidWorksNodeManager.getString(labelKey.trim());
		allStep.setAttribute("key", "nonlinear_allsteps");
		allStep.setAttribute("label", "nonlinear_allsteps");
		allStep.setAttribute("icon", "all_steps");
		allStep.setAttribute("name", tmpName);
		allStep.setAttribute("label", tmpName);
	
		// allsteps folder: displacement_folder
		allStep.appendChild(getDocument().importNode(subTreeFolder("displacement_folder", -2, stepNumber), true));
		// allsteps folder: stress_folder
		allStep.appendChild(getDocument().importNode(subTreeFolder("stress_folder", -2, stepNumber), true));
		// allsteps folder: strain_folder
		allStep.appendChild(getDocument().importNode(subTreeFolder("strain_folder", -2, stepNumber), true));
		
		studyTree.appendChild(getDocument().importNode(allStep, true));
			
		// adds each step folder node
		for (int i=1; i<=stepNumber; ++i){
			
			// The label lookup uses the same key on every iteration; only the appended index
			// differs between steps.
			labelKey = "solidworks.label.parameter." + "nonlinear_singlestep".toLowerCase();			
			tmpName = SolidWorksNodeManager.getString(labelKey.trim());
			
			// step folder node tree
			Element step = getDocument().createElement("ELEMENT");
			step.setAttribute("key", "nonlinear_singlestep");
			step.setAttribute("label", tmpName + i);
			step.setAttribute("name", tmpName + i);
			step.setAttribute("icon", "result_step");
			// getOutputResult parses the step back from outputPath[3], so indices are 1-based.
			step.setAttribute("index", i+"");
				
			// singlestep folder: displacement_folder
			step.appendChild(getDocument().importNode(subTreeFolder("displacement_folder", -1, 1), true));
			// singlestep folder: stress_folder
			step.appendChild(getDocument().importNode(subTreeFolder("stress_folder", -1, 1), true));
			// singlestep folder: strain_folder
			step.appendChild(getDocument().importNode(subTreeFolder("strain_folder", -1, 1), true));
			
			studyTree.appendChild(getDocument().importNode(step, true));
		}
		
		return studyTree;
	}

	/**
	 * A meshType of 1 yields seven strain components; any other value adds strain_sedens, for
	 * eight in total.
	 */
	protected Element subTreeStrain(int resultType, String dataType, int stepNumber, int meshType) throws ParserConfigurationException {
		if (meshType == 1) {
			String[] strainComponentKeys = {"strain_epsx","strain_epsy","strain_epsz","strain_gmxy","strain_gmxz","strain_gmyz", "strain_estrn"};
			return subTreeStrain(resultType, dataType, strainComponentKeys, stepNumber);
		} else {
			String[] strainComponentKeys = {"strain_epsx","strain_epsy","strain_epsz","strain_gmxy","strain_gmxz","strain_gmyz", "strain_estrn", "strain_sedens"};
			return subTreeStrain(resultType, dataType, strainComponentKeys, stepNumber);
		}
	}
	
	/**
	 * Overrides the folder builder per folder key. "stress_folder" gets subtrees for mesh type 1
	 * (nodes) and 0 (elements), and "strain_folder" gets the mesh type 0 (elements) subtree only.
	 * Every other key, displacement included, gets only max/min entries.
	 */
	protected Element subTreeFolder(final String subTreeFolderKey, int stepType, int stepNumber) throws Exception {
		
		// singlestep/allsteps model result folder
		Element folder = getDocument().createElement("ELEMENT");
		
		String labelKey = "solidworks.label.parameter." + subTreeFolderKey.toLowerCase();
		String tmpName = SolidWorksNodeManager.getString(labelKey.trim());
		folder.setAttribute("key", subTreeFolderKey);
		folder.setAttribute("icon", subTreeFolderKey);
		
		folder.setAttribute("name", tmpName);
		folder.setAttribute("label", tmpName);
		
		if (subTreeFolderKey.equals("stress_folder")) { // Node and Element
			
			// mesh elements
			Element meshElementsTree = subTreeMeshType(subTreeFolderKey, stepType, stepNumber, 0);
			
			// mesh nodes
			Element meshNodesTree = subTreeMeshType(subTreeFolderKey, stepType, stepNumber, 1);

			// The nodes subtree is appended before the elements subtree, although it is built
			// second.
			folder.appendChild(getDocument().importNode(meshNodesTree, true));	
			folder.appendChild(getDocument().importNode(meshElementsTree, true));
			
		} else if (subTreeFolderKey.equals("strain_folder")) {// Elements only
			
			// mesh elements
			Element meshElementsTree = subTreeMeshType(subTreeFolderKey, stepType, stepNumber, 0);

			folder.appendChild(getDocument().importNode(meshElementsTree, true));	
			
		} else { // max and min only
			// Adds max/min entries to this folder in place; nothing else is appended for such
			// keys.
			subTreeAddMinMaxAllResults(folder, subTreeFolderKey, stepType, stepNumber, -1);
		}
		
		return folder;
	}
	
	/**
	 * Path layouts differ by folder. Displacement uses [4] for max/min and [5] for the component.
	 * Stress and strain use [4] for the mesh-type key, [5] for max/min or the array kind, and [6]
	 * for the component. In single-step paths, [3] is the step and everything after it shifts by
	 * one. For example, {.., .., "nonlinear_singlestep", "3", "stress_folder", m, "stress", c}
	 * returns getArrayStress(3, m, c).
	 */
	public Object getOutputResult(String[] outputPath) throws Exception {
		if ("nonlinear_allsteps".equals(outputPath[2])) { // nonlinear_allsteps folder
			if ("displacement_folder".equals(outputPath[3])) { // nonlinear_allsteps folder: displacement_folder
				if ("displacement_max".equals(outputPath[4])) {		
					return getMinMaxDisplacements(outputPath[5], 1);
				} else if ("displacement_min".equals(outputPath[4])) {
					return getMinMaxDisplacements(outputPath[5], 2);
				}
			}
			// These are separate ifs, so a folder key whose inner segment matches nothing falls
			// through the remaining checks to the exception.
			if ("stress_folder".equals(outputPath[3])) { // nonlinear_allsteps folder: stress_folder
				if ("stress_max".equals(outputPath[5])) {
					return getMinMaxStresses(outputPath[4], outputPath[6], 1);
				} else if ("stress_min".equals(outputPath[5])) {
					return getMinMaxStresses(outputPath[4], outputPath[6], 2);
				}
			} 
			if ("strain_folder".equals(outputPath[3])) { // nonlinear_allsteps folder: strain_folder
				if ("strain_max".equals(outputPath[5])) {
					return getMinMaxStrains(outputPath[4], outputPath[6], 1);
				} else if ("strain_min".equals(outputPath[5])) {
					return getMinMaxStrains(outputPath[4], outputPath[6], 2);
				}
			}
		} else if ("nonlinear_singlestep".equals(outputPath[2])) { // singlestep folder
			int step = Integer.parseInt(outputPath[3]);
			if ("displacement_folder".equals(outputPath[4])) { // singlestep folder: displacement_folder
				if ("displacement_max".equals(outputPath[5])) {
					return getMinMaxDisplacement(step, outputPath[6], 1);
				} else if ("displacement_min".equals(outputPath[5])) {
					return getMinMaxDisplacement(step, outputPath[6], 2);
				} else if ("displacement".equals(outputPath[5])) {
					return getArrayDisplacementByComponent(step, outputPath[6]);
				}
			} 
			if ("stress_folder".equals(outputPath[4])) { // singlestep folder: stress_folder
				if ("stress_max".equals(outputPath[6])) {
					return getMinMaxStress(step, outputPath[5], outputPath[7], 1);
				} else if ("stress_min".equals(outputPath[6])) {
					return getMinMaxStress(step, outputPath[5], outputPath[7], 2);
				} else if ("stress".equals(outputPath[6])) {
					return getArrayStress(step, outputPath[5], outputPath[7]);
				} 
			} 
			if ("strain_folder".equals(outputPath[4])) { // singlestep folder: strain_folder
				if ("strain_max".equals(outputPath[6])) {
					return getMinMaxStrain(step, outputPath[5], outputPath[7], 1);
				} else if ("strain_min".equals(outputPath[6])) {
					return getMinMaxStrain(step, outputPath[5], outputPath[7], 2);
				} else if ("strain".equals(outputPath[6])) {
					return getArrayStrain(step, outputPath[5], outputPath[7]);
				} 
			} 
		}
			
		// Thrown for any unmatched path; the message cites only outputPath[2].
		throw new SolidWorksException(ERROR_PARSING_PARAMETER_PATH + " " + getName() + ": " + outputPath[2]);
	}
	
	/**
	 * The nonlinear study writes translational, reaction force/moment, strain and stress results.
	 */
	public SimulationResult[] getComponentsToWrite() {
		return new SimulationResult[] {
			new TransationalResult(), 
			new ReactionForceAndMomentResult(),
			new StrainResult(),
			new StressResult()
		};
	}
}
