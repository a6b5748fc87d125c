/*
 * Builds the job bean for an output template node from that node's settings and chooses how the
 * job is dispatched.
 */
package it.velrotix.integration.outputtemplate.job;

import it.velrotix.integration.outputtemplate.workflow.OutputTemplateNode;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class OutputTemplateIntegrationHelper extends IntegrationHelper<OutputTemplateNode> {

    public OutputTemplateIntegrationHelper(OutputTemplateNode applicationNode) {
        super(applicationNode);
    }

    /**
     * Copies the node's template file as a relativized URI, together with its charset and tail,
     * into a new bean.
     */
    public IntegrationJobBean newBean() throws Exception {
        OutputTemplateJobBean jobBean = new OutputTemplateJobBean();
        jobBean.setTemplateFile(relativize(getApplicationNode().getTemplateFile()));
        jobBean.setCharset(getApplicationNode().getCharset());
        jobBean.setTail(getApplicationNode().getTail());
        
        return jobBean;
    }

    /**
     * A node with fork set runs in fork mode; otherwise the superclass decides.
     */
    @Override
    public JobDispatcher.ExecutionMode getExecutionMode() {
        if (applicationNode.isFork()) {
            return JobDispatcher.ExecutionMode.FORK_MODE;
        } else {
            return super.getExecutionMode();
        }
    }

}
