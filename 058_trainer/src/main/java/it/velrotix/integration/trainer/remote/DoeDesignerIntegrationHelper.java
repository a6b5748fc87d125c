/*
 * Builds the job bean for a DOE designer node and picks where and how its job runs. Introspection
 * changes both: the job goes to an intro subfolder and is forked.
 */
package it.velrotix.integration.trainer.remote;

import it.velrotix.integration.trainer.job.PluginJobBean;
import it.velrotix.integration.trainer.workflow.DoeDesignerNode;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

import java.io.File;

public class DoeDesignerIntegrationHelper
        extends IntegrationHelper<DoeDesignerNode> {

    public DoeDesignerIntegrationHelper(DoeDesignerNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        PluginJobBean bean = new PluginJobBean();
        bean.setIntrospection(isIntrospection());
        // Both files are stored in the bean as relativized URIs.
        bean.setPluginPreferences(relativize(applicationNode.getPluginPropertiersFile()));
        bean.setDatabase(relativize(applicationNode.getDbTableFile()));
        bean.setSaveToFiles(applicationNode.isSaveToFiles());
        return bean;
    }

    @Override
    public File getJobDir() {
        if (isIntrospection()){
            // For a job directory of jobs/j1, introspection uses jobs/j1/intro.
            return new File(super.getJobDir(),"intro");
        } else {
            return super.getJobDir();
        }
    }

    @Override
    public JobDispatcher.ExecutionMode getExecutionMode() {
        if (isIntrospection()){
            return JobDispatcher.ExecutionMode.FORK_MODE;
        } else {
            // Outside introspection the base class chooses the mode.
            return super.getExecutionMode();
        }
    }

}
