/*
 * Turns a DOSBatchNode into job settings. newBean copies the node's script, priority, output file
 * name and variable names into a DOSBatchJobBean, getExecutionMode picks fork mode when the node
 * asks for it, and getTestSet names the diagnostic steps.
 */
package it.velrotix.integration.dosbatch.job;

import it.velrotix.integration.dosbatch.workflow.DOSBatchNode;
import it.velrotix.integration.dosbatch.workflow.library.DOSBatchNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class DOSBatchIntegrationHelper
		extends IntegrationHelper<DOSBatchNode>
{
	public DOSBatchIntegrationHelper(DOSBatchNode applicationNode)
	{
		super(applicationNode);
	}

	public IntegrationJobBean newBean() throws Exception
	{
		DOSBatchJobBean jobBean = new DOSBatchJobBean();
		// The script path is stored relativized, and the job resolves it back to a file before
		// launching.
		jobBean.setScriptFile(relativize(getApplicationNode().getScriptFile()));
                jobBean.setPriority(getApplicationNode().getPriority());
                jobBean.setOutFilename(getApplicationNode().getOutFileName());
                jobBean.setPwdVar(getApplicationNode().getPwdVar());
                jobBean.setIdVar(getApplicationNode().getIdVar());
                jobBean.setUserVar(getApplicationNode().getUserVar());
                jobBean.setPrjVar(getApplicationNode().getPrjVar());
		return jobBean;
	}

	@Override
	public JobDispatcher.ExecutionMode getExecutionMode()
	{
		if(applicationNode.isFork())
		{
			return JobDispatcher.ExecutionMode.FORK_MODE;
		}
		else
		{
			return super.getExecutionMode();
		}
	}

	public String[] getTestSet()
	{
		// Order matters: the label at index i names step i of DOSBatchIntegration.performTest.
		String[] testSet =
		{
			DOSBatchNodeManager.getString("dosbatch.label.test.shell.exist"),
			DOSBatchNodeManager.getString("dosbatch.label.test.shell.version"),
			DOSBatchNodeManager.getString("dosbatch.label.test.shell.environment")
		};
		return testSet;
	}
}
