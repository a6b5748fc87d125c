package it.velrotix.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/** Host stand-in: PumpStreamHandler, which copies a process's output and error streams to two streams, each in its own thread. */
public class PumpStreamHandler
{
	private final OutputStream out;
	private final OutputStream err;
	private InputStream processOut;
	private InputStream processErr;
	private Thread outThread;
	private Thread errThread;

	public PumpStreamHandler(OutputStream out, OutputStream err)
	{
		this.out = out;
		this.err = err;
	}

	public void setProcessOutputStream(InputStream in)
	{
		processOut = in;
	}

	public void setProcessErrorStream(InputStream in)
	{
		processErr = in;
	}

	/** Starts copying. */
	public void start()
	{
		outThread = pump(processOut, out);
		errThread = pump(processErr, err);
	}

	/** Waits until both streams are copied to their end. */
	public void stop() throws InterruptedException
	{
		if (outThread != null)
		{
			outThread.join();
		}
		if (errThread != null)
		{
			errThread.join();
		}
	}

	private static Thread pump(InputStream in, OutputStream to)
	{
		Thread thread = null;
		if (in != null)
		{
			thread = new Thread(() -> {
				try
				{
					in.transferTo(to);
					to.flush();
				}
				catch (java.io.IOException ex)
				{
					// the process ended
				}
			});
			thread.setDaemon(true);
			thread.start();
		}
		return thread;
	}
}
