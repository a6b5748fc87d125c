package it.velrotix.integration.solidworks.activex.study;

import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWResults;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.activex.study.result.SimulationResult;
import it.velrotix.integration.solidworks.activex.study.result.TransationalResult;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * Buckling study. The number of modes comes from the study options, and output paths are routed on
 * outputPath[2]: either all modes together or one mode by its number.
 */
public class CWStudyBuckling extends CWStudy {

	protected static final String ERROR_CANNOT_GET_LOADFACTOR = SolidWorksNodeManager
			.getString("solidworks.error.output.load_factor");
	/**
	 * Constructor of the class CWStudyBuckling.
	 * @param cwStudy the CWStudy object associated to.
	 */
	public CWStudyBuckling(CWStudy cwStudy) throws Exception {
		super(cwStudy);
	}

	protected CWStudyOptions getStudyOption() throws Exception {
		// Each call wraps a fresh options object, so the caller owns it and must release it, as
		// getStepNumber does.
		return new CWStudyBucklingOptions(getProperty("BucklingStudyOptions", new Object[0]));
	}
	
	/**
	 * Method to get the Number of Buckling Modes requested in the
	 * SolidWorks node.
	 * @return the int of Buckling Modes requested.
	 */
    public int getStepNumber() throws Exception 
	{
    	// The cast holds because getStudyOption here always builds a CWStudyBucklingOptions. The
    	// finally block releases it even when reading the mode count throws.
    	CWStudyBucklingOptions options = (CWStudyBucklingOptions) this.getStudyOption();
        try 
    	{
        	return options.getBucklingModes();
    	} 
    	finally 
        {
    		if (options != null) 
    		{
    			options.safeRelease();
    		}
    	}
	}

    public String getAnalysisTypeKey()
    {
    	return "study_buckling";
    }
 
    /* (non-Javadoc)
     * @see it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy#getOutputResult(java.lang.String[])
     */
    public Object getOutputResult(String[] outputPath) throws Exception
	{
		// For all steps, [3] names the result, [4] says max or min, and [5] is the component. For
		// one step, [3] is the 1-based mode number and each later part moves one place right. Code
		// 1 asks for the maximum and 2 for the minimum.
		if ("buckling_allsteps".equals(outputPath[2]))
		{
			if ("buckling_loadfactor".equals(outputPath[3]))
				return getLoadFactors();
			if ("displacement_folder".equals(outputPath[3]))
			{
				if ("displacement_max".equals(outputPath[4]))
					return getMinMaxDisplacements(outputPath[5],1);
				if ("displacement_min".equals(outputPath[4]))
					return getMinMaxDisplacements(outputPath[5],2);
			}
		}
		else if ("buckling_singlestep".equals(outputPath[2]))
		{
			// A non-numeric step throws NumberFormatException before any result is read.
			int step = Integer.parseInt(outputPath[3])	;
			if ("buckling_loadfactor".equals(outputPath[4]))
				return getLoadFactor(step);
			if ("displacement_folder".equals(outputPath[4]))
			{
				if ("displacement_max".equals(outputPath[5]))
					return getMinMaxDisplacement(step, outputPath[6],1);
				if ("displacement_min".equals(outputPath[5]))
					return getMinMaxDisplacement(step, outputPath[6],2);
				if ("displacement".equals(outputPath[5]))
					return getArrayDisplacementByComponent(step,outputPath[6]);
			}
		}
		// Every path that matches no branch ends here, including a known folder with an unknown
		// leaf.
		throw new SolidWorksException(ERROR_PARSING_PARAMETER_PATH + " " + getName() + ": " + outputPath[2]);
	}

    /**
     * Method to get the array of Load Factor. 
     * @return an object containing the array of double
     * @throws Exception
     */
    private Object getLoadFactors() throws Exception
    {
    	// The value -1 asks getLoadFactor for the whole array instead of a single mode.
    	return getLoadFactor(-1);
    }
    
    /**
	 * Gets the Load Factor for the required buckling step or an array of results 
	 * for all buckling step.
	 * @param step the int representing the Buckling Step or -1 to get the array of 
	 * all buckling step.
	 * @return the object containing a Double or an array of double.
	 */
    private Object getLoadFactor(int step) throws Exception 
    {
		// The results are released right after the array is read, so the error thrown below does
		// not keep them open.
		CWResults cwResults = getResults();
		// This is an out-parameter. Its preset -1 is nonzero, so a call that never writes it is
		// treated as a failure.
		int[] status = { -1 };
		double[] outputArray = cwResults.getBucklingLoadFactors(status);
		cwResults.safeRelease();
		// The exit-code text is only used in the error message.
		String exitString = SolidWorksNodeManager
				.getString("solidworks.label.result_exitcode." + status[0]);
		if (status[0] != 0)
			throw new SolidWorksException(ERROR_CANNOT_GET_LOADFACTOR + " "
					+ getName() + ": " + exitString);
		// The output length comes from the option's mode count, not from the array, so a shorter
		// array throws out of bounds. With 3 modes the all-steps result reads indices 1, 3 and 5.
		// Mode 2 alone reads index 2*(2-1)+1 = 3.
		if (step == -1) {
			int modeNumber = this.getStepNumber();
			double[] result = new double[modeNumber];
			for(int i = 0; i < modeNumber; i++){
				result[i] = outputArray[i*2 + 1]; 
			}
			return result;
		} else {
			//The array holds two entries per mode; the load factor is
			//the second one of each pair.
			return new Double(outputArray[2 * (step - 1) + 1]);
		}
    }
    
	/* (non-Javadoc)
	 * @see it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy#createOutputTree()
	 */
	public Element createOutputTree() throws Exception 
	{
		// The root gets one all-steps node, holding the displacement folder and the load-factor
		// vector, then one node per mode, each with a displacement folder and a scalar load
		// factor.
		Element studyTree = getDocument().createElement("ELEMENT");
		studyTree.setAttribute("name", getName());
		studyTree.setAttribute("key", "study_buckling");
		studyTree.setAttribute("icon", "study_buckling");
		
		Element alSteps = getDocument().createElement("ELEMENT");
		
		// The tree is sized to the mode count read at build time.
		int stepNumber = getStepNumber();
		
		Element subTreeFolder0 = null;
		Element subTreeFolder1 = null;

		//Creation of the Nodes that represents al the 'Buckling' and
		//it belongs to StudyRoot.
		String labelKey = "solidworks.label.parameter." + "buckling_allsteps".toLowerCase(); 
		String tmpName = SolidWorksNodeManager.getString(labelKey.trim());
		alSteps.setAttribute("key", "buckling_allsteps");
		alSteps.setAttribute("icon","all_steps");
		alSteps.setAttribute("name", tmpName);
		alSteps.setAttribute("label", tmpName);
		// The all-steps folder is built with -2 and the full mode count. Each single-step folder
		// below uses -1 and a count of 1.
		subTreeFolder0 = subTreeFolder("displacement_folder", -2, stepNumber);
		alSteps.appendChild(getDocument().importNode(subTreeFolder0, true));

		//Creation of the node that represent the Buckling Load Factor 
		//array. It is a child of 'Buckling All Steps' node.
		//Here it is created and used on fly.
		subTreeFolder0 = getDocument().createElement("ELEMENT"); 
		
		labelKey = "solidworks.label.parameter." + "buckling_loadfactor".toLowerCase(); 
		tmpName = SolidWorksNodeManager.getString(labelKey.trim());
		subTreeFolder0.setAttribute("key", "buckling_loadfactor");
		// It is marked as a vector because getLoadFactors returns a double array.
		subTreeFolder0.setAttribute("isvector", "true");
		subTreeFolder0.setAttribute("datatype", "vector");
		subTreeFolder0.setAttribute("name", tmpName);
		subTreeFolder0.setAttribute("label", tmpName);
		subTreeFolder0.setAttribute("icon","buckling_loadfactor");
		
		//Addition of the node that represents the buckling_loadfactor 
		//parameter as child of "All Steps".
		alSteps.appendChild(getDocument().importNode(subTreeFolder0, true));
		
		//Addition of "All Steps" to the StudyRoot node.
		studyTree.appendChild(getDocument().importNode(alSteps,true));
		
		// Modes are numbered from 1, the same base getLoadFactor expects for a single step.
		for (int i = 1; i <= stepNumber; i++) 
		{
			labelKey = "solidworks.label.parameter." + "buckling_singlestep".toLowerCase(); 
			tmpName = SolidWorksNodeManager.getString(labelKey.trim());
			
			Element step = getDocument().createElement("ELEMENT");
			step.setAttribute("key", "buckling_singlestep");
			step.setAttribute("icon","result_step");
			step.setAttribute("name", tmpName + i);
			step.setAttribute("label", tmpName + i);
			// The index holds the 1-based mode number also shown in the name.
			step.setAttribute("index", i + "");
			
			subTreeFolder1 = subTreeFolder("displacement_folder", -1, 1);
			
			step.appendChild(getDocument().importNode(subTreeFolder1, true));
			
			//Creation of the node that represent the Buckling Load Factor 
			//scalar. It is a child of 'Buckling Step N' node.
			//Here it is created and used on fly.
			subTreeFolder0 = getDocument().createElement("PARAMETER"); 
			
			labelKey = "solidworks.label.parameter." + "buckling_loadfactor".toLowerCase(); 
			tmpName = SolidWorksNodeManager.getString(labelKey.trim());
			subTreeFolder0.setAttribute("key", "buckling_loadfactor");
			subTreeFolder0.setAttribute("isscalar", "true");
			subTreeFolder0.setAttribute("datatype", "scalar");
			subTreeFolder0.setAttribute("name", tmpName);
			subTreeFolder0.setAttribute("label", tmpName);
			subTreeFolder0.setAttribute("icon","buckling_loadfactor");
			
			//Addition of the node that represents the buckling_loadfactor 
			//parameter as child of "Step".
			step.appendChild(getDocument().importNode(subTreeFolder0, true));

			//Addition of "Step" to the StudyRoot node.
			studyTree.appendChild(getDocument().importNode(step, true));
		}
		return studyTree;
	}
	
	/**
	 * Creates the output tree sub structure for result of type displacement.
	 * It will create the displacement components.
	 * @param resultType the integer representing the result type.
	 * @param dataType the String representing the data type.
	 * @param stepNumber the integer representing the number of steps
	 * @return the Element node created.
	 * @throws ParserConfigurationException
	 */
	protected Element subTreeDisplacement(final int resultType,
			final String dataType, final int stepNumber)
			throws ParserConfigurationException {
		// These keys become the component part of displacement output paths.
		final String[] displacementComponentKey = {
				"displacement_ux",
				"displacement_uy",
				"displacement_uz",
				"displacement_ures" };
		return super.subTreeDisplacement(resultType, dataType,
				displacementComponentKey, stepNumber);
	}
	
	/*
     * (non-Javadoc)
     * 
     * @see
     * it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy#
     * getComponentsToWrite()
     */
    public SimulationResult[] getComponentsToWrite() {
        // Buckling writes only translational results.
        return new SimulationResult[] { new TransationalResult() };
    }
}
