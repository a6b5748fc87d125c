/*
 * Logging callbacks for a subprocess run: info, warning and error messages, start and completion
 * of the subprocess itself, and start, completion, stop or failure of each inner process, the last
 * three with a time value.
 */
package it.velrotix.integration.subprocess.job;

import it.velrotix.procint.engine.BPEngineLog;
import it.velrotix.workflow.logic.engine.Log;

public interface SubprocessJobLog extends Log {

    long getElapsedTime();

    void addMessage(String message);

    void addErrorMessage(String message);

    void addErrorMessage(String message, Throwable ex);

    void addWarningMessage(String message);

    void addSubprocessStarted();

    void addSubprocessCompleted();

    void addProcessStarted(BPEngineLog log);

    void addProcessCompleted(BPEngineLog log, long time);

    void addProcessStopped(BPEngineLog log, long time);

    void addProcessFailed(BPEngineLog log, long time);

    void close();
}
