/*
 * Adapts a Cygwin workflow node for the job engine. newBean copies the node's script, priority,
 * output file name and optional variable names into a new CygwinJobBean, storing the script
 * relativized. getExecutionMode lets the node force fork mode, and getTestSet supplies the labels
 * for the diagnostics CygwinIntegration.performTest runs.
 */
package it.velrotix.integration.cygwin.job;

import it.velrotix.integration.cygwin.workflow.CygwinNode;
import it.velrotix.integration.cygwin.workflow.library.CygwinNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class CygwinIntegrationHelper extends IntegrationHelper<CygwinNode> {
    public CygwinIntegrationHelper(CygwinNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        CygwinJobBean jobBean = new CygwinJobBean();
        // Stored relativized; CygwinIntegration later resolves it back to a file.
        jobBean.setScriptFile(relativize(applicationNode.getScriptFile()));
        jobBean.setPriority(applicationNode.getPriority());
        jobBean.setOutFilename(applicationNode.getOutFileName());
        jobBean.setPwdVar(applicationNode.getPwdVar());
        jobBean.setIdVar(applicationNode.getIdVar());
        jobBean.setUserVar(applicationNode.getUserVar());
        jobBean.setPrjVar(applicationNode.getPrjVar());
        return jobBean;
    }

    @Override
    public JobDispatcher.ExecutionMode getExecutionMode() {
        // A node marked fork always gets FORK_MODE; otherwise the superclass decides.
        if (applicationNode.isFork()) return JobDispatcher.ExecutionMode.FORK_MODE;
        return super.getExecutionMode();
    }

    /**
     * Label order must match the step numbers in CygwinIntegration.performTest, 0 to 3, or test
     * results would show under the wrong names.
     */
    public String[] getTestSet() {
            String [] testSet =   new String[]{CygwinNodeManager.getString("cygwin.test.shell.exist"),
                    CygwinNodeManager.getString("cygwin.test.shell.version"),
                    CygwinNodeManager.getString("cygwin.test.shell.environment"),
                    CygwinNodeManager.getString("cygwin.test.shell.architecture")};
        return testSet;
    }
}
