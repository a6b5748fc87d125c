/*
 * Builds the job bean for a plug-in node from the node's preferences file, database file and
 * save-to-files flag. An introspection run differs from a normal one in two ways: it works in an
 * "intro" subfolder of the usual job directory, and it always forks.
 */
package it.velrotix.integration.trainer.remote;

import it.velrotix.integration.trainer.job.PluginJobBean;
import it.velrotix.integration.trainer.workflow.PluginNode;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

import java.io.File;

/**
 * Makes the bean of a trainer or classifier job, as DoeDesignerIntegrationHelper does for the DOE designer.
 */
public class PluginIntegrationHelper<T extends PluginNode> extends IntegrationHelper<T> {

    public PluginIntegrationHelper(T applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        PluginJobBean bean = new PluginJobBean();
        bean.setIntrospection(isIntrospection());
        // Both file paths go into the bean relativized, and PluginIntegration turns them back into
        // files through resolve.
        bean.setPluginPreferences(relativize(applicationNode.getPluginPropertiersFile()));
        bean.setDatabase(relativize(applicationNode.getDbTableFile()));
        bean.setSaveToFiles(applicationNode.isSaveToFiles());
        return bean;
    }

    @Override
    public File getJobDir() {
        if (isIntrospection()) {
            // The introspection files land in their own subfolder, apart from a normal run's
            // files.
            return new File(super.getJobDir(), "intro");
        }
        return super.getJobDir();
    }

    @Override
    public JobDispatcher.ExecutionMode getExecutionMode() {
        if (isIntrospection()) {
            // Introspection forks whatever mode the base helper would pick.
            return JobDispatcher.ExecutionMode.FORK_MODE;
        }
        return super.getExecutionMode();
    }
}
