/*
 * Turns a workflow InputTemplateNode into the job bean that the agent runs. It copies the charset,
 * tab size and line separator, and stores the template file as a relative URI that the job
 * resolves again. It also picks fork mode when the node asks for it.
 */
package it.velrotix.integration.inputtemplate.job;

import it.velrotix.integration.inputtemplate.workflow.InputTemplateNode;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

/**
 * Helps workflow-side data to be compliant with job-side classes
 */
public class InputTemplateIntegrationHelper extends IntegrationHelper<InputTemplateNode> {

    /// CONSTRUCTOR ///
    public InputTemplateIntegrationHelper(InputTemplateNode applicationNode) {
        super(applicationNode);
    }

    /// PUBLIC METHODS ///
    public IntegrationJobBean newBean() throws Exception {
        InputTemplateJobBean jobBean = new InputTemplateJobBean();
        jobBean.setCharset(getApplicationNode().getCharset());
        jobBean.setTabSize(getApplicationNode().getTabSize());
        jobBean.setLineSeparator(getApplicationNode().getLineSeparator());
        jobBean.setTemplateFile(relativize(getApplicationNode().getTemplateFile()));

        return jobBean;
    }
    
	@Override
	public JobDispatcher.ExecutionMode getExecutionMode() {
		// FORK_MODE is forced only when the node's fork flag is set; otherwise the base class
		// chooses.
		if (applicationNode.isFork()) {
			return JobDispatcher.ExecutionMode.FORK_MODE;
		} else {
			return super.getExecutionMode();
		}
	}
}
