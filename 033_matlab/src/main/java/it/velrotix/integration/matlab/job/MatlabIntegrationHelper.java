/*
 * Builds the job bean for a MATLAB node and supplies the self-test labels. newBean copies the
 * node's script file, relativized, and its debug, init command, variable-name and shared-workspace
 * settings into a fresh MatlabJobBean, which MatlabIntegration reads during start.
 */
package it.velrotix.integration.matlab.job;

import it.velrotix.integration.matlab.workflow.MatlabNode;
import it.velrotix.integration.matlab.workflow.library.MatlabNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class MatlabIntegrationHelper extends IntegrationHelper<MatlabNode> {

	public MatlabIntegrationHelper(MatlabNode applicationNode) {
		super(applicationNode);
	}

	public IntegrationJobBean newBean() throws Exception {
		MatlabJobBean jobBean = new MatlabJobBean();
		jobBean.setMFile(relativize(applicationNode.getMFile()));
		jobBean.setDebugMode(applicationNode.isDebugMode());
		jobBean.setInitCommand(applicationNode.getInitCommand());
		jobBean.setIdVar(applicationNode.getIdVar());
		jobBean.setUserVar(applicationNode.getUserVar());
		jobBean.setPrjVar(applicationNode.getPrjVar());
		jobBean.setExitVar(applicationNode.getExitVar());
		jobBean.setSharedWorkspace(applicationNode.isShareWorkspace());
		return jobBean;
	}

	/**
	 * Label order must match the step numbers of MatlabIntegration.performTest, where step 0
	 * checks the executable and step 5 the matrix type.
	 */
	public String[] getTestSet() {
		return new String[] { MatlabNodeManager.getString("matlab.test.executable"), //$NON-NLS-1$
				MatlabNodeManager.getString("matlab.test.version"), //$NON-NLS-1$
				MatlabNodeManager.getString("matlab.test.double.type"), //$NON-NLS-1$
				MatlabNodeManager.getString("matlab.test.string.type"), //$NON-NLS-1$
				MatlabNodeManager.getString("matlab.test.array.type"), //$NON-NLS-1$
				MatlabNodeManager.getString("matlab.test.matrix.type") }; //$NON-NLS-1$
	}
}
