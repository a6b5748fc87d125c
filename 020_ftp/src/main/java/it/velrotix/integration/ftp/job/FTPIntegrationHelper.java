/*
 * Creates the FTP job bean from a workflow node's settings and supplies the labels of the
 * connection test steps. newBean copies the host, port, user, stored password, directory options,
 * transfer rows and file size one to one. getTestSet lists three labels in the order
 * FTPIntegration.performTest dispatches steps 0, 1 and 2.
 */
package it.velrotix.integration.ftp.job;

import it.velrotix.integration.ftp.workflow.FTPNode;
import it.velrotix.integration.ftp.workflow.library.FTPNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class FTPIntegrationHelper extends IntegrationHelper<FTPNode> {

	public FTPIntegrationHelper(FTPNode applicationNode) {
		super(applicationNode);
	}

	public IntegrationJobBean newBean() throws Exception {
		FTPJobBean jobBean = new FTPJobBean();
		jobBean.setHostName(getApplicationNode().getHostname());
		jobBean.setPort(getApplicationNode().getPort());
		jobBean.setFtpUser(getApplicationNode().getFtpUser());
		jobBean.setPassword(getApplicationNode().getPassword());
		jobBean.setCreateDirs(getApplicationNode().isCreateDirs());
		jobBean.setFtpFiles(getApplicationNode().getFtpFiles());
		jobBean.setFileSize(getApplicationNode().getFileSizeBytes());
		jobBean.setUniqueRemoteDir(getApplicationNode().isUniqueRemoteDir());
		return jobBean;
	}

	public String[] getTestSet() {
		final String[] testSet = {
				FTPNodeManager.getString("ftp.test.connection"),
				FTPNodeManager.getString("ftp.test.list.files"),
				FTPNodeManager.getString("ftp.test.disconnect") };
		return testSet;
	}
}
