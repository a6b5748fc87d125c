package it.velrotix.workflow.logic.engine;

/** Host stand-in: Log, a run log that other logs (the runs it starts) report into. */
public interface Log extends JobLog
{
}
