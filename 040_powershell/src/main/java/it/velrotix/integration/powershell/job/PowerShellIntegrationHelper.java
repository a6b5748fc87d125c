/*
 * Connects a PowerShellNode to the job system. It picks the execution mode, copies the node's
 * script, priority and variable-name settings into a new PowerShellJobBean, and names the two
 * tests the job offers.
 */
package it.velrotix.integration.powershell.job;

import it.velrotix.integration.powershell.workflow.PowerShellNode;
import it.velrotix.integration.powershell.workflow.library.PowerShellNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class PowerShellIntegrationHelper extends IntegrationHelper<PowerShellNode> {

	public PowerShellIntegrationHelper(PowerShellNode applicationNode) {
		super(applicationNode);
	}

	@Override
	public JobDispatcher.ExecutionMode getExecutionMode() {
		// Uses fork mode when the node asks for it; otherwise the base class decides.
		if (applicationNode.isFork()) {
			return JobDispatcher.ExecutionMode.FORK_MODE;
		}
		return super.getExecutionMode();
	}

	public IntegrationJobBean newBean() throws Exception {
		PowerShellJobBean jobBean = new PowerShellJobBean();
		// The script location is stored as a relativized URI, not as the node's own value.
		jobBean.setScriptFile(relativize(applicationNode.getScriptFile()));
        jobBean.setPriority(applicationNode.getPriority());
        jobBean.setIdVar(applicationNode.getIdVar());
        jobBean.setUserVar(applicationNode.getUserVar());
        jobBean.setPrjVar(applicationNode.getPrjVar());        
		return jobBean;
	}

	public String[] getTestSet() {
		// Two labels, in the same order as the steps 0 (existence) and 1 (version run) that
		// PowerShellIntegration.performTest accepts.
		String[] testSet = { PowerShellNodeManager.getString("powershell.test.shell.exist"), PowerShellNodeManager.getString("powershell.test.shell.version")};		
		return testSet;
	}
}
