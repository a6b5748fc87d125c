package it.velrotix.procint.engine;

import java.io.Writer;

/**
 * Host stand-in: ScriptOutLog, where the output of a job's program goes: each line it prints is added to the
 * job's log, as it is.
 */
public class ScriptOutLog extends Writer
{
	private final JobLog jobLog;
	private final StringBuilder line = new StringBuilder();

	public ScriptOutLog(JobLog jobLog)
	{
		this.jobLog = jobLog;
	}

	/** Adds one line to the log. */
	protected void log(JobLog log, String text)
	{
		log.addOutputMessage(text);
	}

	@Override
	public synchronized void write(char[] buf, int off, int len)
	{
		for (int i = off; i < off + len; i++)
		{
			if (buf[i] == '\n')
			{
				log(jobLog, line.toString());
				line.setLength(0);
			}
			else if (buf[i] != '\r')
			{
				line.append(buf[i]);
			}
		}
	}

	@Override
	public void flush()
	{
	}

	/** Adds the last line, when it has no line end. */
	@Override
	public synchronized void close()
	{
		if (line.length() > 0)
		{
			log(jobLog, line.toString());
			line.setLength(0);
		}
	}
}
