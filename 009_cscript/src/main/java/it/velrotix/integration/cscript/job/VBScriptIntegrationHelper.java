/*
 * Builds the job bean for a VBScript node by copying the node's script location, priority and
 * variable names. It picks fork execution when the node asks for it, and lists test labels whose
 * order matches the step numbers of VBScriptIntegration.performTest.
 */
package it.velrotix.integration.cscript.job;

import it.velrotix.integration.cscript.workflow.VBScriptNode;
import it.velrotix.integration.cscript.workflow.library.VBScriptNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class VBScriptIntegrationHelper extends IntegrationHelper<VBScriptNode> {

  public VBScriptIntegrationHelper(VBScriptNode applicationNode) {
    super(applicationNode);
  }

  @Override
  public IntegrationJobBean newBean() throws Exception {
    VBScriptJobBean jobBean = new VBScriptJobBean();

    // The script location is stored relativized; the job turns it back into a file with resolve.
    jobBean.setScriptFile(relativize(getApplicationNode().getScriptFile()));
    jobBean.setPriority(getApplicationNode().getPriority());

    jobBean.setCwdVar(getApplicationNode().getCwdVar());
    jobBean.setIdVar(getApplicationNode().getIdVar());
    jobBean.setUserVar(getApplicationNode().getUserVar());
    jobBean.setPrjVar(getApplicationNode().getPrjVar());
    jobBean.setExitVar(getApplicationNode().getExitVar());

    return jobBean;
  }

  @Override
  public JobDispatcher.ExecutionMode getExecutionMode() {
    return applicationNode.isFork() ? JobDispatcher.ExecutionMode.FORK_MODE : super.getExecutionMode();
  }

  @Override
  public String[] getTestSet() {
    return new String[] {
            VBScriptNodeManager.getString("vbs.test.shell.exist"),
            VBScriptNodeManager.getString("vbs.test.check.version")
    };
  }

}
