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
		pump(processOut, out);
		pump(processErr, err);
	}

	private static void pump(InputStream in, OutputStream to)
	{
		if (in != null)
		{
			Thread thread = new Thread(() -> {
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
	}
}
