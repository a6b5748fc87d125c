package it.velrotix.util.system;

import it.velrotix.util.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Host stand-in: ExtProcess of the workflow platform, an external process started by the jobs. */
public abstract class ExtProcess
{
	/** The running process, set once it is started. */
	protected Process process;

	private final List<Thread> pumps = new ArrayList<Thread>();

	/**
	 * Starts the process as the system does. On a system reported as Windows ({@link ShellEnvironment#isWindowsSystem()})
	 * a batch file (.bat, .cmd) named as the program is run by the command interpreter, as Windows starts one:
	 * {@code cmd /c FILE ARGS}, cmd found as the host finds programs ({@link Resources#getGlobalFile(String)}). The
	 * builder's command is left as given.
	 */
	protected static Process start(ProcessBuilder pb) throws IOException
	{
		List<String> command = pb.command();
		if (!ShellEnvironment.isWindowsSystem() || command.isEmpty() || !command.get(0).toLowerCase().matches(".*\\.(bat|cmd)"))
		{
			return pb.start();
		}
		File cmd = Resources.getGlobalFile("cmd");
		List<String> batch = new ArrayList<String>();
		batch.add(cmd == null ? "cmd" : cmd.getPath());
		batch.add("/c");
		batch.addAll(command);
		try
		{
			return pb.command(batch).start();
		}
		finally
		{
			pb.command(command);
		}
	}

	/** Copies the stream to the writer (flushing as it goes; discarded when the writer is null) in a thread. */
	protected void pump(final InputStream in, final Writer out)
	{
		Thread t = new Thread(() -> {
			char[] buf = new char[4096];
			try (Reader r = new InputStreamReader(in))
			{
				for (int n; (n = r.read(buf)) >= 0;)
				{
					if (out != null)
					{
						out.write(buf, 0, n);
						out.flush();
					}
				}
			}
			catch (IOException e)
			{
				// stream closed: nothing more to copy
			}
		}, "process-pump");
		t.setDaemon(true);
		t.start();
		pumps.add(t);
	}

	/** Waits for the process to end, checking every interval ms, then for its output to be copied. */
	public void monitor(long interval) throws InterruptedException
	{
		while (!process.waitFor(Math.max(1, interval), TimeUnit.MILLISECONDS))
		{
			// still running
		}
		for (Thread t : pumps)
		{
			t.join();
		}
	}

	/** Waits for the process to end, then for its output to be copied. @return its exit value */
	public int waitFor() throws InterruptedException
	{
		int exitValue = process.waitFor();
		for (Thread t : pumps)
		{
			t.join();
		}
		return exitValue;
	}

	/** @return true once the process has ended (or was never started) and its output has been copied */
	public boolean isDone()
	{
		if (process != null && process.isAlive())
		{
			return false;
		}
		for (Thread t : pumps)
		{
			if (t.isAlive())
			{
				return false;
			}
		}
		return true;
	}

	/** @return the exit value of the ended process */
	public int getExitValue()
	{
		return process.exitValue();
	}

	/** Kills the process. */
	public void kill()
	{
		if (process != null)
		{
			process.destroyForcibly();
		}
	}

	/** Ends the process and the processes it started (a launcher's children too). */
	public void destroy()
	{
		if (process != null)
		{
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
		}
	}

	/** Closes the process streams. */
	public void cleanUp()
	{
		if (process != null)
		{
			try
			{
				process.getInputStream().close();
				process.getErrorStream().close();
				process.getOutputStream().close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}
}
