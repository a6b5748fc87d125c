/*
 * Bridges a Python workflow node to the job system: newBean copies the node's script path, library
 * path, charset and the names of the built-in and exit variables into a new PythonJobBean, which
 * PythonIntegration later reads. Execution forks when the node asks for it and otherwise follows
 * the superclass, and getTestSet names the two checks that performTest runs by index.
 */
package it.velrotix.integration.python.job;

import it.velrotix.integration.python.workflow.PythonNode;
import it.velrotix.integration.python.workflow.library.PythonNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class PythonIntegrationHelper extends IntegrationHelper<PythonNode> {

	public PythonIntegrationHelper(PythonNode applicationNode) {
		super(applicationNode);
	}

	public IntegrationJobBean newBean() throws Exception {
		PythonJobBean jobBean = new PythonJobBean();

		// The script path is stored relative, and PythonIntegration resolves it again before
		// building the wrapper.
		jobBean.setScriptFile(relativize(getApplicationNode().getScriptFile()));
        jobBean.setPythonPath(getApplicationNode().getPythonPath());
        jobBean.setCharset(getApplicationNode().getCharset());

        jobBean.setCwdVar(getApplicationNode().getCwdVar());
		jobBean.setIdVar(getApplicationNode().getIdVar());
		jobBean.setUserVar(getApplicationNode().getUserVar());
		jobBean.setPrjVar(getApplicationNode().getPrjVar());
		jobBean.setExitVar(getApplicationNode().getExitVar());

		return jobBean;
	}

	@Override
	public JobDispatcher.ExecutionMode getExecutionMode() {
		if (applicationNode.isFork()) {
			return JobDispatcher.ExecutionMode.FORK_MODE;
		}
		
		return super.getExecutionMode();
	}

	public String[] getTestSet() {
		String[] testSet = new String[] {
				PythonNodeManager.getString("python.test.shell.exist"),
        PythonNodeManager.getString("python.test.shell.version") };
		return testSet;
	}
}
