/*
 * Job run as a sub-engine whose constructor drops the standard-output log from its inherited logs.
 */
package it.velrotix.integration.trainer.job;

import it.velrotix.procint.engine.DefaultJob;
import it.velrotix.procint.engine.SubEngine;

public class PluginJob extends DefaultJob implements SubEngine {

    public PluginJob() {
        // remove the stdout log
        getJobLogs().remove(STDOUT_LABEL);
    }
}
