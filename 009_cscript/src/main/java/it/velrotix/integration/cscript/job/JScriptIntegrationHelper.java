/*
 * Turns a configured JScript workflow node into a job bean and picks how the dispatcher runs it.
 * newBean copies the node's script, priority and variable names into a JScriptJobBean.
 * getExecutionMode switches to fork mode when the node asks for it, and getTestSet lists the
 * localized checks.
 */
package it.velrotix.integration.cscript.job;

import it.velrotix.integration.cscript.workflow.JScriptNode;
import it.velrotix.integration.cscript.workflow.library.JScriptNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class JScriptIntegrationHelper extends IntegrationHelper<JScriptNode> {

    public JScriptIntegrationHelper(JScriptNode applicationNode) {
        super(applicationNode);
    }

    /**
     * The script file is the only value that is transformed, since it goes through the inherited
     * relativize. All other values are copied from the node as they are.
     */
    public IntegrationJobBean newBean() throws Exception {

        final JScriptJobBean jobBean = new JScriptJobBean();
        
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
        // If the node's fork flag is set, FORK_MODE wins; otherwise the base helper decides.
        if (applicationNode.isFork()) {
             return JobDispatcher.ExecutionMode.FORK_MODE;
        }
        return super.getExecutionMode();
    }
    
    /**
     * Returns two localized entries, the shell existence check and then the version check, in that
     * order.
     */
    public String[] getTestSet() {
        return new String[] {
                JScriptNodeManager.getString("js.test.shell.exist"),
                JScriptNodeManager.getString("js.test.check.version")
        };
    }

}
