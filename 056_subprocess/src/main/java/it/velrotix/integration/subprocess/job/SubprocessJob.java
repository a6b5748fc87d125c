/*
 * Runs a subprocess as a sub-engine, reporting its nesting depth from the process context and
 * choosing the stop or normal exit port from the loop job's exit value.
 */
package it.velrotix.integration.subprocess.job;

import it.velrotix.integration.subprocess.job.loopjob.SubprocessLoopJob;
import it.velrotix.procint.engine.DefaultJob;
import it.velrotix.procint.engine.SubEngine;
import it.velrotix.workflow.Port;

public class SubprocessJob extends DefaultJob implements SubEngine {

    public int getNestedLevel() {
        return getBPContext().getNestedLevel();
    }

    protected Port getExitPort() {
        SubprocessIntegration process = (SubprocessIntegration) getProcess();

        // Needs the process to be a SubprocessIntegration whose loop job exists; any exit value
        // other than STOP_EXIT_VALUE, including null, leads to the normal exit port.
        if (SubprocessLoopJob.STOP_EXIT_VALUE.equals(process.getSubprocessLoopJob().getExitValue()))
            return Port.STOP_PORT;
        return Port.EXIT_PORT;
    }
}
