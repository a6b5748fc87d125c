package it.velrotix.integration.mpi.job;

import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionPoint;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.MPIInjectionNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This bean contains all the information needed by the agent to execute
 * an MPI module.
 */
public class MPIJobBean extends IntegrationJobBean 
{
	// the project file
	@ZipTransfer
	@Introspectable
	private URI	projectFile;
	// project study name
	private String studyName;
	// macroBefore and After file
	@ZipTransfer
	private URI	macroBefore;
	@ZipTransfer
	private URI	macroAfter;
	// environment variables
	private ArrayList<String> envList;
	// must the agent delete the entire study folder?
	private boolean deleteStudy;
	
	/************************************************************************************
	 *  INJECTION STUFF
	 ************************************************************************************/
	private boolean injectionChooserIntroMode;
	/**
	 * MPIIntegrationHelper.configureBean sets this field and the other injection fields below only
	 * during introspection with the injection chooser.
	 */
	private HashMap<String, MPIInjectionPoint> injectionPoints;
	// maps a node with an injection point
	private HashMap<MPIInjectionNode, MPIInjectionPoint> connectionsMap;
	// inputNodes found when injection chooser was called
	private ArrayList<MPIInjectionNode> inputNodes;
	// GUId's object to which is connected the node
	private Object connectedObject;
	
	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Compares all eleven fields declared here and none of the superclass state. Any field added
	 * here must go into both equals and hashCode, or equal beans could hash differently.
	 */
	@Override
	public boolean equals(final Object o) 
	{
		if (this == o) return true;
		// Uses instanceof rather than getClass, so a subclass instance can compare equal to an
		// MPIJobBean.
		if (!(o instanceof MPIJobBean)) return false;
		
		final MPIJobBean that = (MPIJobBean) o;
		
		if (deleteStudy != that.deleteStudy) return false;
		if (injectionChooserIntroMode != that.injectionChooserIntroMode) return false;
		// connectedObject is a plain Object, so its equality is whatever its own class defines.
		if (connectedObject != null ? !connectedObject.equals(that.connectedObject)
									: that.connectedObject != null)
			return false;
		// HashMap and ArrayList compare by content, so separately built but identical maps or
		// lists are equal.
		if (connectionsMap != null ? !connectionsMap.equals(that.connectionsMap)
									: that.connectionsMap != null)
			return false;
		if (envList != null ? !envList.equals(that.envList) : that.envList != null) return false;
		if (injectionPoints != null	? !injectionPoints.equals(that.injectionPoints)
									: that.injectionPoints != null)
			return false;
		if (inputNodes != null ? !inputNodes.equals(that.inputNodes) : that.inputNodes != null)
			return false;
		if (macroAfter != null ? !macroAfter.equals(that.macroAfter)
								: that.macroAfter != null) return false;
		if (macroBefore != null	? !macroBefore.equals(that.macroBefore)
								: that.macroBefore != null)
			return false;
		if (projectFile != null	? !projectFile.equals(that.projectFile)
								: that.projectFile != null) return false;
		if (studyName != null ? !studyName.equals(that.studyName) : that.studyName != null)
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, counts nulls as 0 and booleans as 1 or 0, and folds with
		// 31; int overflow wraps. Example: projectFile null and studyName "a" give 0, then 31*0 +
		// 97 = 97, and a null macroBefore then gives 31*97 = 3007. Every field has a setter, so
		// the hash changes after any set call. A bean must not be mutated while it is a key in a
		// hashed collection.
		int result = projectFile != null? projectFile.hashCode(): 0;
		result = 31 * result + (studyName != null ? studyName.hashCode() : 0);
		result = 31 * result + (macroBefore != null ? macroBefore.hashCode() : 0);
		result = 31 * result + (macroAfter != null ? macroAfter.hashCode() : 0);
		result = 31 * result + (envList != null ? envList.hashCode() : 0);
		result = 31 * result + (deleteStudy ? 1 : 0);
		result = 31 * result + (injectionChooserIntroMode ? 1 : 0);
		result = 31 * result + (injectionPoints != null ? injectionPoints.hashCode() : 0);
		result = 31 * result + (connectionsMap != null ? connectionsMap.hashCode() : 0);
		result = 31 * result + (inputNodes != null ? inputNodes.hashCode() : 0);
		result = 31 * result + (connectedObject != null ? connectedObject.hashCode() : 0);
		return result;
	}

	/**
	 * @return the file of project
	 */
	public URI getProjectFile() {
		return projectFile;
	}

	/**
	 * @param projectFile the file of project
	 */
	public void setProjectFile(final URI projectFile) {
		this.projectFile = projectFile;
	}

	/**
	 * @return the study of analysis
	 */
	public String getStudyName() {
		return studyName;
	}

	/**
	 * @param studyName the study of analysis
	 */
	public void setStudyName(final String studyName) {
		this.studyName = studyName;
	}

	/**
	 * @return the macro to execute before
	 */
	public URI getMacroBefore() {
		return macroBefore;
	}

	/**
	 * @param macroBefore the macro to execute before
	 */
	public void setMacroBefore(final URI macroBefore) {
		this.macroBefore = macroBefore;
	}

	/**
	 * @return the macro to execute after
	 */
	public URI getMacroAfter() {
		return macroAfter;
	}

	/**
	 * @param macroAfter the macro to execute after
	 */
	public void setMacroAfter(final URI macroAfter) {
		this.macroAfter = macroAfter;
	}

	/**
	 * @return the environment list
	 */
	public ArrayList<String> getEnvList() {
		// Returns the stored list itself, so a caller's edits change the bean and its hash.
		return envList;
	}

	/**
	 * @param envList the environment list
	 */
	public void setEnvList(final ArrayList<String> envList) {
		this.envList = envList;
	}

	/**
	 * @return true if the study folder has to be deleted
	 */
	public boolean isDeleteStudy() {
		return deleteStudy;
	}

	/**
	 * @param deleteStudy true if the study folder has to be deleted
	 */
	public void setDeleteStudy(final boolean deleteStudy) {
		this.deleteStudy = deleteStudy;
	}

	/**
	 * @return true only if introspector need to fill injection points
	 */
	public boolean isInjectionChooserIntroMode() {
		return injectionChooserIntroMode;
	}

	/**
	 * @param injectionChooserIntroMode true if introspector needs to fill injection points
	 */
	public void setInjectionChooserIntroMode(final boolean injectionChooserIntroMode) {
		this.injectionChooserIntroMode = injectionChooserIntroMode;
	}

	/**
	 * @return the injection points
	 */
	public HashMap<String, MPIInjectionPoint> getInjectionPoints() {
		return injectionPoints;
	}

	/**
	 * @param injectionPoints the injection points
	 */
	public void setInjectionPoints(	final HashMap<String, MPIInjectionPoint> injectionPoints) {
		this.injectionPoints = injectionPoints;
	}

	/**
	 * @return a map with connections node <-> injection point
	 */
	public HashMap<MPIInjectionNode, MPIInjectionPoint> getConnectionsMap() {
		return connectionsMap;
	}

	/**
	 * @param connectionsMap a map with connections node <-> injection point
	 */
	public void setConnectionsMap(final HashMap<MPIInjectionNode, MPIInjectionPoint> connectionsMap) {
		this.connectionsMap = connectionsMap;
	}

	/**
	 * @return the input nodes found
	 */
	public ArrayList<MPIInjectionNode> getInputNodes() {
		return inputNodes;
	}

	/**
	 * @param inputNodes the input nodes found
	 */
	public void setInputNodes(final ArrayList<MPIInjectionNode> inputNodes) {
		this.inputNodes = inputNodes;
	}

	/**
	 * @return the GUId's object to which the node is connected
	 */
	public Object getConnectedObject() {
		return connectedObject;
	}

	/**
	 * @param connectedObject the GUId's object to which the node is connected
	 */
	public void setConnectedObject(final Object connectedObject) {
		this.connectedObject = connectedObject;
	}
	
}
