package it.velrotix.procint.engine;

/**
 * Host stand-in: ScriptErrLog, where the error output of a job's program goes: each line it prints is added to
 * the job's log as an error.
 */
public class ScriptErrLog extends ScriptOutLog
{
	public ScriptErrLog(JobLog jobLog)
	{
		super(jobLog);
	}

	@Override
	protected void log(JobLog log, String text)
	{
		log.addErrorMessage(text);
	}
}
