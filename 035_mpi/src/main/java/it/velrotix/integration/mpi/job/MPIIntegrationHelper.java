package it.velrotix.integration.mpi.job;

import it.velrotix.integration.mpi.workflow.MPIIntrospector;
import it.velrotix.integration.mpi.workflow.MPINode;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import java.util.ArrayList;

/**
 * This helper is created on the MPI node
 * in order to generate all the information needed by the agent to run the
 * solution. In order to do that, you have to implement
 * newBean() method to create a new empty bean, and initialize it with the
 * introspector information. You have to implement {@link #configureBean} method
 * either to pick some information from the GUId and put it in the bean.
 */
public class MPIIntegrationHelper extends IntegrationHelper<MPINode> 
{
	
	//---------------------------------------------------------------------
	
	/**
	 * Constructor for this class.
	 * @param applicationNode the node (e.g. MPINode) 
	 */
	public MPIIntegrationHelper(final MPINode applicationNode)
	{
	    super(applicationNode);
	}
	
	/**
	 * This method create a new {@link it.velrotix.jobagent.integration.IntegrationJobBean} for
	 * this integration.
	 */
	public IntegrationJobBean newBean() throws Exception
	{
		MPIJobBean bean = new MPIJobBean();
		// In introspection a relative project URI is first made absolute and then relativized by
		// uriHandler. In every other case the node's URI is relativized as it is.
		if (isIntrospection() && RelativeFileURIResolver.isRelativeURI(applicationNode.getProjectFile()))  {
            bean.setProjectFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getProjectFile())));
	    } else {
	        bean.setProjectFile(uriHandler.relativize(applicationNode.getProjectFile()));
	    }
		bean.setMacroAfter(uriHandler.relativize(applicationNode.getMacroAfter()));
		bean.setMacroBefore(uriHandler.relativize(applicationNode.getMacroBefore()));
		bean.setStudyName(applicationNode.getStudy());
		bean.setDeleteStudy(applicationNode.isDeleteStudy());
		
		// getEnvVariablesList reads the design ID and project name from job, so without a job the
		// bean's env list stays null.
		if ((job != null)) {
		    bean.setEnvList(getEnvVariablesList());
		}
	    
        return bean;
	}
	
	/**
	 * In intro mode, executes the preprocessing of the node.
	 */
	public JobDispatcher.ExecutionMode getExecutionMode()
	{
		// Introspection with the injection chooser always runs locally. Every other case defers to
		// the superclass.
		if (isIntrospection() && ((MPIIntrospector) introspector).isInjectionChooser())
			return JobDispatcher.ExecutionMode.LOCAL_MODE;
		else
			return super.getExecutionMode();
	}
	
	/**
	 * Fills the bean.
	 * @param jobBean The bean to be filled
	 */
	public void configureBean(final IntegrationJobBean jobBean) throws Exception
	{
	    // Superclass fields are filled first. The cast holds for beans made by newBean, which
	    // always returns an MPIJobBean.
	    super.configureBean(jobBean);
		MPIJobBean mpiBean = (MPIJobBean) jobBean;
	    
		if (isIntrospection())
		{
			final MPIIntrospector mpiIntro = (MPIIntrospector) introspector;
			// introspection done
			mpiBean.setInjectionChooserIntroMode(mpiIntro.isInjectionChooser());
			// Without the chooser the four injection fields are left unset, so they stay null on a
			// new bean.
			if (mpiIntro.isInjectionChooser())
			{
			    mpiBean.setConnectionsMap(mpiIntro.getConnectionsMap());
				mpiBean.setInjectionPoints(mpiIntro.getInjectionPoints());
				mpiBean.setInputNodes(mpiIntro.getInputNodes());
				mpiBean.setConnectedObject(mpiIntro.getConnectedObject());
			}
		}
	}

	/**
	 * This method is called when building the environment variable list for the job.
	 * @return the environment variable assignments
	 */
	private ArrayList<String> getEnvVariablesList() {
		// Builds lines of the form NAME = value in a fixed order: cwd, design ID, user, project,
		// study. A name that is null or blank skips its entry, so the list can be empty. Example:
		// cwd var WD and job dir C:\jobs\12 give WD = "C:\jobs\12". The design ID is the only
		// value written without quotes.
		final ArrayList<String> envVarList = new ArrayList<>();

		final String cwdVar = applicationNode.getCwdVar();
		if (cwdVar != null && !cwdVar.trim().equals("")) {
			envVarList.add(cwdVar + " = \"" + getJobDir().getAbsolutePath() + "\"");
		}

		final String idVar = applicationNode.getIdVar();
		if (idVar != null && !idVar.trim().equals("")) {
			envVarList.add(idVar + " = " + job.getDesignID());
		}

		final String userVar = applicationNode.getUserVar();
		// The user entry is also skipped when the user.name system property is unset.
		if (System.getProperty("user.name") != null && userVar != null && !userVar.trim().equals("")) {
			envVarList.add(userVar + " = \"" + System.getProperty("user.name") + "\"");
		}

		final String prjVar = applicationNode.getPrjVar();
		if (prjVar != null && !prjVar.trim().equals("")) {
			envVarList.add(prjVar + " = \"" + job.getProjectName() + "\"");
		}

		final String studyVar = applicationNode.getStudyVar();
		if (studyVar != null && !studyVar.trim().equals("")) {
			envVarList.add(studyVar + " = \"" + applicationNode.getStudy() + "\"");
		}

		return envVarList;
	}
	
}
