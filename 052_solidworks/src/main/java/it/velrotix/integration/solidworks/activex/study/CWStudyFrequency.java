/*
 * Models a frequency study whose results can be browsed through an XML output tree.
 * createOutputTree builds one all-steps folder plus one folder per frequency, and getOutputResult
 * maps a path of the same keys back to a value. The number of steps is the number of frequencies
 * set in the study options; each read fetches a fresh options wrapper and releases it. Resonant
 * frequencies come from the study results as one flat array holding FREQUENCY_COMPONENTS.length
 * values per frequency, and the getters pick entries out of it.
 */
package it.velrotix.integration.solidworks.activex.study;

import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWResults;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.activex.study.result.SimulationResult;
import it.velrotix.integration.solidworks.activex.study.result.TransationalResult;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class CWStudyFrequency extends CWStudy {
	
	// error messages
	private final static String ERROR_CANNOT_GET_FREQUENCIES_RESONANT = SolidWorksNodeManager.getString("solidworks.error.output.frequencies_resonant");
	
	public CWStudyFrequency(final CWStudy cwStudy) throws Exception {
		super(cwStudy);
	}

	/**
	 * Same key as the one set on the root node in createOutputTree.
	 */
	public String getAnalysisTypeKey() {
		return "study_frequency";
	}

	/**
	 * Wraps the study's "FrequencyStudyOptions" property in a new wrapper on every call; the
	 * caller owns the result and must call safeRelease on it.
	 */
	protected CWStudyOptions getStudyOption() throws Exception {
		return new CWStudyFrequencyOptions(getProperty("FrequencyStudyOptions", new Object[0]));
	}
	
	/**
	 * Returns the frequency count requested in the options. The finally block releases the wrapper
	 * even when the read throws. createOutputTree and getFrequencyResonant both call this, so each
	 * of those calls fetches and releases its own options object.
	 */
	public int getStepNumber() throws Exception {
		CWStudyFrequencyOptions options = (CWStudyFrequencyOptions)getStudyOption();
		try {
			return options.getNoOfFrequencies();
		} finally {
			if (options != null) {
				options.safeRelease();
			}
		}
	}
	
	/**
	 * The root node gets one all-steps folder, then one step folder for each frequency from 1 to
	 * stepNumber. For example, with 3 frequencies the root has 4 children: the all-steps folder
	 * followed by steps 1, 2 and 3.
	 */
	public Element createOutputTree() throws Exception {
		
		// reads the number of steps
		final int stepNumber = getStepNumber();			
		
		// creates the study node tree
		Element studyTree = getDocument().createElement("ELEMENT");
		studyTree.setAttribute("name", getName());
		studyTree.setAttribute("label", getName());
		studyTree.setAttribute("key", "study_frequency");
		studyTree.setAttribute("icon", "study_frequency");
			
		// creates the allsteps folder node tree
		Element allStep = getDocument().createElement("ELEMENT");
		
		// The label key is the fixed prefix plus the folder key, and the looked-up text becomes
		// both the name and the label of the folder.
		String labelKey = "solidworks.label.parameter." + "frequency_allsteps".toLowerCase();			
		String tmpName = SolidWorksNodeManager.getString(labelKey.trim());			
		allStep.setAttribute("key", "frequency_allsteps");
		allStep.setAttribute("icon", "all_steps");
		allStep.setAttribute("name", tmpName);
		allStep.setAttribute("label", tmpName);
	
		// allsteps folder: displacement_folder
		allStep.appendChild(getDocument().importNode(subTreeFolder("displacement_folder", -2, stepNumber), true));
		// allsteps folder: resonant frequencies
		allStep.appendChild(getDocument().importNode(subTreeFrequenciesResonant(stepNumber), true));
		
		studyTree.appendChild(getDocument().importNode(allStep, true));
			
		// adds each step folder node
		for (int i=1; i<=stepNumber; ++i){
				
			// creates the step folder node tree
			Element step = getDocument().createElement("ELEMENT");
				
			labelKey = "solidworks.label.parameter." + "frequency_singlestep".toLowerCase();			
			tmpName = SolidWorksNodeManager.getString(labelKey.trim());
			step.setAttribute("key", "frequency_singlestep");
			step.setAttribute("label", "frequency_singlestep");
			step.setAttribute("icon", "result_step");
			// The step index is appended to the looked-up label text, giving a distinct name for
			// each frequency.
			step.setAttribute("name", tmpName + i);
			step.setAttribute("label", tmpName + i);
			// getOutputResult reads the step number back with Integer.parseInt from outputPath[3].
			step.setAttribute("index", i+"");
				
			// singlestep folder: displacement_folder
			step.appendChild(getDocument().importNode(subTreeFolder("displacement_folder", -1, 1), true));
			// singlestep folder: resonant frequency
			step.appendChild(getDocument().importNode(subTreeFrequenciesResonant(-1), true));
				
			studyTree.appendChild(getDocument().importNode(step, true));
		}
		
		return studyTree;
	}
	
	/**
	 * Supplies the four displacement component keys (ux, uy, uz, ures) and delegates to the base
	 * overload that takes a key array.
	 */
	protected Element subTreeDisplacement(final int resultType, final String dataType, final int stepNumber) throws ParserConfigurationException {
		
		String[] displacementComponentKey = {"displacement_ux","displacement_uy","displacement_uz","displacement_ures"};
		
		return super.subTreeDisplacement(resultType, dataType, displacementComponentKey, stepNumber);
	}
	
	/**
	 * Builds a resonant-frequency folder with three PARAMETER children, for rad/s, Hz and period.
	 * A stepNumber of -1 marks the single-step form: its children get isscalar="true" and size
	 * "-1". Any other value gives isvector="true" with size set to that count.
	 */
	private Element subTreeFrequenciesResonant(final int stepNumber) throws ParserConfigurationException {
		
		// The dataType string is used as an attribute name on each parameter, not as an attribute
		// value.
		String dataType = "isvector"; 
		if (stepNumber == -1) { 
			dataType = "isscalar"; 
		}  
		
		String datatypeValue = ""; 
		if ("isscalar".equals(dataType)) {
			datatypeValue = "scalar";
		} else {
			datatypeValue = "scalar";
		}
		
		// creates the frequency resonant folder node tree
		Element frequencyResonant = getDocument().createElement("ELEMENT");
		
		String labelKey = "solidworks.label.parameter." + "frequency_resonant".toLowerCase();			
		String tmpName = SolidWorksNodeManager.getString(labelKey.trim());
		frequencyResonant.setAttribute("key", "frequency_resonant");
		frequencyResonant.setAttribute("icon", "frequency_resonant");
		frequencyResonant.setAttribute("label", tmpName);
		frequencyResonant.setAttribute("name", tmpName);
		
		// resonant frequency: frequency rads/s
		Element frequencyComponent = getDocument().createElement("PARAMETER"); 

		labelKey = "solidworks.label.parameter." + "frequency_rads".toLowerCase();
		tmpName = SolidWorksNodeManager.getString(labelKey.trim());
		frequencyComponent.setAttribute("key", "frequency_rads");
		frequencyComponent.setAttribute(dataType, "true");
		frequencyComponent.setAttribute("datatype", datatypeValue);
		frequencyComponent.setAttribute("icon", "frequency_rads");
		frequencyComponent.setAttribute("label", tmpName);
		frequencyComponent.setAttribute("name", tmpName);
		// The size attribute records stepNumber exactly as passed, so it is "-1" in the
		// single-step form.
		frequencyComponent.setAttribute("size", stepNumber+"");

		frequencyResonant.appendChild(getDocument().importNode(frequencyComponent, true));
		
		// resonant frequency: frequency hz/s
		frequencyComponent = getDocument().createElement("PARAMETER"); 
		
		labelKey = "solidworks.label.parameter." + "frequency_hzs".toLowerCase();
		tmpName = SolidWorksNodeManager.getString(labelKey.trim());
		frequencyComponent.setAttribute("key", "frequency_hzs");
		frequencyComponent.setAttribute("size", stepNumber+"");
		frequencyComponent.setAttribute(dataType, "true");
		frequencyComponent.setAttribute("datatype", datatypeValue);
		frequencyComponent.setAttribute("icon", "frequency_hzs");
		frequencyComponent.setAttribute("label", tmpName);
		frequencyComponent.setAttribute("name", tmpName);
		
		frequencyResonant.appendChild(getDocument().importNode(frequencyComponent, true));
		
		// resonant frequency: frequency period
		frequencyComponent = getDocument().createElement("PARAMETER"); 
		
		labelKey = "solidworks.label.parameter." + "frequency_period".toLowerCase();
		tmpName = SolidWorksNodeManager.getString(labelKey.trim());
		frequencyComponent.setAttribute("key", "frequency_period");
		frequencyComponent.setAttribute(dataType, "true");
		frequencyComponent.setAttribute("datatype", datatypeValue);
		frequencyComponent.setAttribute("icon", "frequency_period");
		frequencyComponent.setAttribute("label", tmpName);
		frequencyComponent.setAttribute("name", tmpName);
		frequencyComponent.setAttribute("size", stepNumber+"");

		frequencyResonant.appendChild(getDocument().importNode(frequencyComponent, true));

		return frequencyResonant;
	}
	
	/**
	 * Index 2 of the path selects the all-steps or single-step branch. In the all-steps branch,
	 * [3] is the folder, [4] is the component or max/min key, and [5] is the component. In the
	 * single-step branch, [3] is the step and everything after it shifts by one. For example, {..,
	 * .., "frequency_singlestep", "2", "frequency_resonant", "frequency_hzs"} returns the Hz value
	 * of the second frequency. A path that is too short throws ArrayIndexOutOfBoundsException, and
	 * a path that matches no branch reaches the exception at the end.
	 */
	public Object getOutputResult(String[] outputPath) throws Exception {
		if ("frequency_allsteps".equals(outputPath[2])) { // allsteps folder
			if ("frequency_resonant".equals(outputPath[3])) { 
				return getFrequenciesResonant(outputPath[4]);
			} else if ("displacement_folder".equals(outputPath[3])) {
				if ("displacement_max".equals(outputPath[4])) { 
					// The last argument is 1 for the displacement_max branch and 2 for the
					// displacement_min branch.
					return getMinMaxDisplacements(outputPath[5], 1); 
				} else if ("displacement_min".equals(outputPath[4])) { 
					return getMinMaxDisplacements(outputPath[5], 2); 
				}
			}
		} else if ("frequency_singlestep".equals(outputPath[2])) { // singlestep folder
			// A step segment that is not an integer throws NumberFormatException before any
			// results are read.
			int step = Integer.parseInt(outputPath[3]);
			if ("frequency_resonant".equals(outputPath[4])) {
				return getFrequencyResonant(outputPath[5], step);
			} else if ("displacement_folder".equals(outputPath[4])) {
				if ("displacement_max".equals(outputPath[5])) {
					return getMinMaxDisplacement(step, outputPath[6], 1);
				} else if ("displacement_min".equals(outputPath[5])) {
					return getMinMaxDisplacement(step, outputPath[6], 2);
				} else if ("displacement".equals(outputPath[5])) {
					return getArrayDisplacementByComponent(step, outputPath[6]);
				}
			}
		}
		// The message names only outputPath[2], even when a deeper segment is the one that failed
		// to match.
		throw new SolidWorksException(ERROR_PARSING_PARAMETER_PATH + " " + getName() + ": " + outputPath[2]);
	}
	
	/**
	 * A step of -1 asks getFrequencyResonant for the chosen component across all frequencies.
	 */
	private Object getFrequenciesResonant(final String frequencyResonantKey) throws Exception {
		return getFrequencyResonant(frequencyResonantKey, -1);
	}
	
	/**
	 * Reads the complete resonant array, checks the status code, then picks either one value or
	 * one value per frequency.
	 */
	private Object getFrequencyResonant(final String frequencyResonantKey, int step) throws Exception {
		
		CWResults cwResults = getResults();
		
		// The status array is an output slot for the results call; -1 is its value before the call
		// fills it.
		int[] status = new int[]{-1};
		double[] outputArray = cwResults.getResonantFrequencies(status);	
		// The results object is released before the status check, so it is released on the error
		// path as well.
		cwResults.safeRelease();
		
		// Any nonzero status throws, and the exit-code text is looked up under the key prefix
		// followed by the status number.
		String exitString = SolidWorksNodeManager.getString("solidworks.label.result_exitcode." + status[0]);
		if (status[0] != 0) {
			throw new SolidWorksException(ERROR_CANNOT_GET_FREQUENCIES_RESONANT + " " + getName() + ": " + exitString);
		}
		
		// The frequency count comes from the study options, not from the length of the returned
		// array.
		int frequencyNumber = getStepNumber();
		
		if (step != -1) {	
			// The index is (step - 1) * FREQUENCY_COMPONENTS.length + componentIndex. For example,
			// with 3 components, step 2 and component index 1 give index 4. The value is returned
			// boxed as a Double.
			return new Double(outputArray[(step - 1)*FREQUENCY_COMPONENTS.length + getComponentIndexFromKey(frequencyResonantKey, FREQUENCY_COMPONENTS)]);
		}

		// Fills one entry per frequency, using the same stride as the single-step index above.
		double[] result = new double[frequencyNumber];
		for (int i=0; i<frequencyNumber; ++i) {
			result[i] = outputArray[i*FREQUENCY_COMPONENTS.length + getComponentIndexFromKey(frequencyResonantKey, FREQUENCY_COMPONENTS)];
		}
		
		return result;
	}
	
	/**
	 * The frequency study writes only the translational result.
	 */
	public SimulationResult[] getComponentsToWrite() {
		return new SimulationResult[] {
			new TransationalResult()
		};
	}
}
