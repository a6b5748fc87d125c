package it.velrotix.integration.solidworks.activex.study;

import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWResults;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.activex.study.result.ReactionForceAndMomentResult;
import it.velrotix.integration.solidworks.activex.study.result.SimulationResult;
import it.velrotix.integration.solidworks.activex.study.result.StrainResult;
import it.velrotix.integration.solidworks.activex.study.result.StressResult;
import it.velrotix.integration.solidworks.activex.study.result.TransationalResult;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * Drop-test study. It has no study options, and its step count comes from the results.
 */
public class CWStudyDropTest extends CWStudy
{
    public CWStudyDropTest(CWStudy cwStudy) throws Exception
    {
        super(cwStudy);
    }

    /**
     * Always null, so nothing here may read options. getStepNumber uses the results instead.
     */
    protected CWStudyOptions getStudyOption() throws Exception
    {
        return null;
    }
    
    public String getAnalysisTypeKey()
    {
    	return "study_drop";
    }
    
    /**
     * Stress and strain paths have one more level than displacement. For all steps, [4] is the
     * mesh-type node, [5] is max/min and [6] is the component. For one step, [3] is the 1-based
     * step number and the rest move one place right.
     */
    public Object getOutputResult(String[] outputPath) throws Exception
	{
		if ("droptest_allsteps".equals(outputPath[2]))
		{
			if ("displacement_folder".equals(outputPath[3]))
			{
				if ("displacement_max".equals(outputPath[4]))
					return getMinMaxDisplacements(outputPath[5],1);
				if ("displacement_min".equals(outputPath[4]))
					return getMinMaxDisplacements(outputPath[5],2);
			}
			if ("stress_folder".equals(outputPath[3]))
			{
				if ("stress_max".equals(outputPath[5]))
					return getMinMaxStresses(outputPath[4],outputPath[6],1);
				if ("stress_min".equals(outputPath[5]))
					return getMinMaxStresses(outputPath[4],outputPath[6],2);
			}
			if ("strain_folder".equals(outputPath[3]))
			{
				if ("strain_max".equals(outputPath[5]))
					return getMinMaxStrains(outputPath[4],outputPath[6],1);
				if ("strain_min".equals(outputPath[5]))
					return getMinMaxStrains(outputPath[4],outputPath[6],2);
			}
		}
		else if ("droptest_singlestep".equals(outputPath[2]))
		{
			int step = Integer.parseInt(outputPath[3])	;
			if ("displacement_folder".equals(outputPath[4]))
			{
				if ("displacement_max".equals(outputPath[5]))
					return getMinMaxDisplacement(step, outputPath[6],1);
				if ("displacement_min".equals(outputPath[5]))
					return getMinMaxDisplacement(step,outputPath[6],2);
				if ("displacement".equals(outputPath[5]))
					return getArrayDisplacementByComponent(step,outputPath[6]);
			}
			if ("stress_folder".equals(outputPath[4]))
			{
				if ("stress_max".equals(outputPath[6]))
					return getMinMaxStress(step,outputPath[5],outputPath[7],1);
				if ("stress_min".equals(outputPath[6]))
					return getMinMaxStress(step,outputPath[5],outputPath[7],2);
				if ("stress".equals(outputPath[6]))
					return getArrayStress(step,outputPath[5],outputPath[7]);
			}
			if ("strain_folder".equals(outputPath[4]))
			{
				if ("strain_max".equals(outputPath[6]))
					return getMinMaxStrain(step,outputPath[5],outputPath[7],1);
				if ("strain_min".equals(outputPath[6]))
					return getMinMaxStrain(step,outputPath[5],outputPath[7],2);
				if ("strain".equals(outputPath[6]))
					return getArrayStrain(step,outputPath[5],outputPath[7]);
			}
		}
		throw new SolidWorksException(ERROR_PARSING_PARAMETER_PATH + " " + getName() + ": " + outputPath[2]);
	}

	/**
	 * Method inherited by CWStudy to get the number of analyzed Step.
	 * It gets the number of Steps from the CWResults, if possible,
	 * otherwise from the analysis run.
	 * @return the integer representing the number of steps.
	 */
    public int getStepNumber() throws Exception
    {
    	// Both paths below overwrite this default.
    	int result = 1;
    	// An exception from getResults itself propagates. Only a failure to read the step count
    	// falls back.
    	CWResults results = getResults();
    	try
    	{
    		// Any exception here, not only a missing value, switches to the step count of the
    		// analysis run.
    		result = results.getMaximumAvailableSteps();
    	}
    	catch(Exception e)
    	{
    		//Fall back to the step count of the analysis run.
    		result = getStepNumberFromAnalysisRun();
    	}
        return result;
    }
    
    /**
     * Overridden as a no-op so no working directory is set for drop tests.
     */
    protected void setWorkingDir() throws Exception 
	{
    	//Nothing to set for this study.
	}
    
	/* (non-Javadoc)
	 * @see it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy#createOutputTree()
	 */
	public Element createOutputTree() throws Exception 
	{
		String labelKey = "";
		String tmpName = "";
		// The step count is read once, so the all-steps folders and the per-step nodes agree.
		final int stepNumber = getStepNumber();
		
		Element studyTree = getDocument().createElement("ELEMENT");
		studyTree.setAttribute("name", getName());
		studyTree.setAttribute("label", getName());
		studyTree.setAttribute("icon", "study_drop");
		studyTree.setAttribute("key", "study_drop");
		
		//Creation of the Nodes that it belongs to StudyRoot and
		//represents "All Steps".
		Element allstep = getDocument().createElement("ELEMENT");
		labelKey = "solidworks.label.parameter." + "droptest_allsteps".toLowerCase(); 
		tmpName = SolidWorksNodeManager.getString(labelKey.trim());
		allstep.setAttribute("key", "droptest_allsteps");
		allstep.setAttribute("label", tmpName);
		allstep.setAttribute("name", tmpName);
		allstep.setAttribute("icon", "all_steps");
		
        allstep.appendChild(getDocument().importNode(subTreeFolder(
                "displacement_folder", -2, stepNumber), true));
        allstep.appendChild(getDocument().importNode(subTreeFolder(
                "stress_folder", -2, stepNumber), true));
        allstep.appendChild(getDocument().importNode(subTreeFolder(
                "strain_folder", -2, stepNumber), true));
		
		// This is appended without importNode. That works because it was created by the same
		// document.
		studyTree.appendChild(allstep);
		
		//Adding all the steps as child of StudyRoot node.
		for (int i = 1; i <= stepNumber; i++) 
		{
			//Creation of the Step nodes that it is child of StudyRoot node.
			//They represent just a Step from 1 to n, and the name is "Step N".
			Element step = getDocument().createElement("ELEMENT");
			step.setAttribute("key", "droptest_singlestep");
			labelKey = "solidworks.label.parameter." + "droptest_singlestep".toLowerCase(); 
			tmpName = SolidWorksNodeManager.getString(labelKey.trim());
			step.setAttribute("label", tmpName + i);
			step.setAttribute("name", tmpName + i);
			step.setAttribute("icon","result_step");
			step.setAttribute("index",i+"");
			
			//Adding of Output Tree children nodes as  :
			//- Displacement
			//- Stress
			//- Strain
			//The '1' means that this call it must create just one
			//node. It is used to handle the difference between
			//"All Steps" and just one step.
			step.appendChild(getDocument().importNode(subTreeFolder(
					"displacement_folder",-1,1),true));
			step.appendChild(getDocument().importNode(subTreeFolder(
					"stress_folder",-1,1),true));
			step.appendChild(getDocument().importNode(subTreeFolder(
					"strain_folder",-1,1),true));
			
			studyTree.appendChild(getDocument().importNode(step,true));
		}
		return studyTree;
	}
	
	/**
	 * Method to create the Sub-tree that represents a folder.
	 * It can be a folder of single group of results.
	 * It contains information about the Max and Min values,
	 * whether the stepType is not a Single Step.
	 * @param subTreeFolderKey the String key for the parent folder.
	 * @param stepType the integer representing the Step Type.
	 * @param stepNumber the integer representing the Number of Step.
	 * @return the subtree with the right children.
	 */
	protected Element subTreeFolder(final String subTreeFolderKey, final int stepType,
			final int stepNumber) throws Exception 
	{
		// Builds one result folder. stepType and stepNumber are passed on unchanged to the
		// children.
		Element folder = getDocument().createElement("ELEMENT");
		final String labelKey = "solidworks.label.parameter." + subTreeFolderKey.toLowerCase(); 
		
		String tmpName = "";
		
		tmpName = SolidWorksNodeManager.getString(labelKey.trim());
		folder.setAttribute("key", subTreeFolderKey);
		folder.setAttribute("icon", subTreeFolderKey);
		folder.setAttribute("name", tmpName);
		folder.setAttribute("label", tmpName);
			
		//Creation of the children. In this case the children
		//represents the subTreeComponents.
		//The folder with key 'stress_folder' will be broken into two Folders
		//representing the two different MeshType.
		Element meshElementsTree;
		Element meshNodesTree;
		// Stress is split by mesh type: elements are 0 and nodes are 1.
		if("stress_folder".equals(subTreeFolderKey)){
			//stress are associated to both elements and nodes.
			//As workaround Stress subtree is divided in two different subtree,
			//elements (mesh type 0) and nodes (mesh type 1).
			meshElementsTree = this.subTreeMeshType(subTreeFolderKey, stepType, stepNumber, 0); 
			meshNodesTree = this.subTreeMeshType(subTreeFolderKey, stepType, stepNumber, 1);
			
			// The nodes subtree is appended before the elements subtree, so nodes come first in
			// the tree.
			folder.appendChild(getDocument().
				importNode(meshNodesTree,true));
			folder.appendChild(getDocument().
				importNode(meshElementsTree,true));
			
		}
		else if("strain_folder".equals(subTreeFolderKey)){
			//Just the Strain Elements are considered. 
			//As workaround Strain subtree will be according to Mesh Types, that
			//in this case can only represent elements.
			meshElementsTree = this.subTreeMeshType(subTreeFolderKey, stepType, stepNumber, 0); 
			// Strain is only built for mesh type 0 from this method.
			folder.appendChild(getDocument().
				importNode(meshElementsTree,true));
			
		}else{
			//Max/Min values are added to the folder itself.
			this.subTreeAddMinMaxAllResults(folder,subTreeFolderKey, stepType, stepNumber,
					-1);
		}
		return folder;
	}
	
	
	/**
	 * Creates the output tree sub structure for results of type strain. It will
	 * create the strain components according to the MeshType.
	 * @param resultType
	 *            the integer representing the result type.
	 * @param dataType
	 *            the String representing the data type.
	 * @param stepNumber
	 *            the integer representing the number of steps
	 * @param meshType
	 *            the integer representing the Mesh Type: 1 for nodes,
	 *            otherwise elements.
	 * @return the Element node created.
	 * @throws ParserConfigurationException
	 */
	protected Element subTreeStrain(final int resultType,
			final String dataType, final int stepNumber, final int meshType)
			throws ParserConfigurationException {
		// Node strain has seven components. Element strain adds strain_sedens as an eighth.
		// subTreeFolder here only asks strain for mesh type 0.
		if(meshType == 1){
			final String[] strainComponentKeys = {
					"strain_epsx",
					"strain_epsy",
					"strain_epsz",
					"strain_gmxy",
					"strain_gmxz",
					"strain_gmyz",
					"strain_estrn"
					};
			return super.subTreeStrain(resultType, dataType,
					strainComponentKeys, stepNumber);
		}
		final String[] strainComponentKeys = {
				"strain_epsx",
				"strain_epsy",
				"strain_epsz",
				"strain_gmxy",
				"strain_gmxz",
				"strain_gmyz",
				"strain_estrn", 
				"strain_sedens"
				};
		return super.subTreeStrain(resultType, dataType,
				strainComponentKeys, stepNumber);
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
        // Drop tests write translational, reaction force and moment, strain and stress results.
        return new SimulationResult[] {new TransationalResult(),
        		new ReactionForceAndMomentResult(),
                new StrainResult(),
                new StressResult() };
    }
}
