package it.velrotix.util.system;

import java.io.IOException;
import java.io.Writer;

/** Host stand-in: NativeProcess of the workflow platform, a started process whose output goes to writers. */
public class NativeProcess extends ExtProcess
{
	/**
	 * Starts the process; its standard output and error are copied to out and err (discarded when null).
	 * Its standard input is closed.
	 */
	public NativeProcess(ProcessBuilder pb, Writer out, Writer err) throws IOException
	{
		process = start(pb);
		process.getOutputStream().close();
		pump(process.getInputStream(), out);
		pump(process.getErrorStream(), err);
	}

	/**
	 * Runs the process to its end.
	 * @param interval ms between checks for the end
	 * @return the exit value
	 */
	public static int exec(ProcessBuilder pb, Writer out, Writer err, long interval) throws IOException, InterruptedException
	{
		NativeProcess p = new NativeProcess(pb, out, err);
		try
		{
			p.monitor(interval);
			return p.getExitValue();
		}
		finally
		{
			p.cleanUp();
		}
	}
}
