package it.velrotix.procint.engine;

import it.velrotix.workflow.logic.engine.Log;

/** Host stand-in: BPEngineLog, the run log of one process (workflow) run for one design. */
public interface BPEngineLog extends Log
{
	void addMessage(String message);

	void addErrorMessage(String message, Throwable ex);

	void close();
}
