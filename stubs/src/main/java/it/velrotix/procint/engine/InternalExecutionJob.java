package it.velrotix.procint.engine;

/** Host stand-in: InternalExecutionJob of the workflow platform, marks a job that always runs inside the calling VM. */
public interface InternalExecutionJob
{
}
