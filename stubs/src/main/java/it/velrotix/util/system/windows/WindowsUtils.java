package it.velrotix.util.system.windows;

import java.util.Optional;

/** Host stand-in: WindowsUtils of the workflow platform, Windows processes by their id; here through the JDK's ProcessHandle. */
public class WindowsUtils
{
	/** @return whether a process with this id runs */
	public static boolean isAliveByPid(int pid) throws Exception
	{
		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	/** As isAliveByPid, false where the question fails. */
	public static boolean safeIsAliveByPid(int pid)
	{
		try
		{
			return isAliveByPid(pid);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/** Ends the process with this id, if it runs. */
	public static void killPid(int pid) throws Exception
	{
		Optional<ProcessHandle> process = ProcessHandle.of(pid);
		if (process.isPresent() && !process.get().destroyForcibly())
			throw new IllegalStateException("cannot end process " + pid);
	}
}
