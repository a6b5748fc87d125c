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
	 * Starts the command with the environment ("NAME=value" entries; null: this process's), writes the input
	 * lines (if any) to its standard input; its output and error are copied to out and err (discarded when null).
	 */
	public NativeProcess(String[] command, String[] environment, String[] input, Writer out, Writer err) throws IOException
	{
		ProcessBuilder pb = new ProcessBuilder(command);
		if (environment != null)
		{
			pb.environment().clear();
			for (String entry : environment)
				pb.environment().put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
		}
		process = pb.start();
		try (java.io.PrintWriter stdin = new java.io.PrintWriter(process.getOutputStream()))
		{
			for (String line : input == null ? new String[0] : input)
				stdin.println(line);
		}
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
