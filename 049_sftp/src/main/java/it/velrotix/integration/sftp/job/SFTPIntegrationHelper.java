/*
 * Builds an SFTP job bean from the configuration node, copying the connection, authentication,
 * transfer-list and option settings, and supplies the labels of the three connection test steps.
 */
package it.velrotix.integration.sftp.job;

import it.velrotix.integration.sftp.workflow.SFTPNode;
import it.velrotix.integration.sftp.workflow.library.SFTPNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class SFTPIntegrationHelper extends IntegrationHelper<SFTPNode> {

  public SFTPIntegrationHelper(SFTPNode applicationNode) {
    super(applicationNode);
  }

  @Override
  public IntegrationJobBean newBean() throws Exception {
    SFTPJobBean jobBean = new SFTPJobBean();
    jobBean.setVerboseType(getApplicationNode().getVerboseType());
    jobBean.setHostName(getApplicationNode().getHostname());
    jobBean.setPort(getApplicationNode().getPort());
    jobBean.setSftpUser(getApplicationNode().getSftpUser());
    jobBean.setAuthType(getApplicationNode().getAuthType());
    jobBean.setPassword(getApplicationNode().getPassword());
    jobBean.setPassPhrase(getApplicationNode().getPassPhrase());
    // A missing key file leaves the bean's key file null instead of being relativized.
    if(getApplicationNode().getKeyfile()!= null)
      jobBean.setKeyFile(relativize(getApplicationNode().getKeyfile()));
    jobBean.setCreateDirs(getApplicationNode().isCreateDirs());
    jobBean.setSftpFiles(getApplicationNode().getSftpFiles());
    // The node's size in bytes becomes the file size that the job passes to every transfer.
    jobBean.setFileSize(getApplicationNode().getFileSizeBytes());
    jobBean.setUniqueRemoteDir(getApplicationNode().isUniqueRemoteDir());
    return jobBean;
  }
  
  /**
   * The order must match the step numbers handled by SFTPIntegration.performTest: connect, list
   * files, disconnect.
   */
  public String[] getTestSet() {
    String[] testSet = {
	SFTPNodeManager.getString("sftp.test.connection"),
	SFTPNodeManager.getString("sftp.test.list.files"),
	SFTPNodeManager.getString("sftp.test.disconnect")
	};
    return testSet;
  }
  

}
