package it.velrotix.util;

import java.util.logging.Logger;

/** Host stand-in: Debug, the host's console trace: a message is logged, and printed too when verbose. */
public final class Debug
{
	public static boolean verbose = false;

	private Debug()
	{
	}

	public static void printOut(String message)
	{
		Logger.getLogger(Debug.class.getName()).fine(message);
		if (verbose)
		{
			System.out.println(message);
		}
	}
}
