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

	/** @return whether a process of this program (its file name, without case) runs */
	public static boolean isAliveByName(String name) throws Exception
	{
		return ProcessHandle.allProcesses().anyMatch(p -> isNamed(p, name));
	}

	/** Ends the processes of this program (file name, without case) whose parent is a process of the program parentName. */
	public static void killByName(String parentName, String name) throws Exception
	{
		ProcessHandle.allProcesses().filter(p -> isNamed(p, name) && p.parent().map(q -> isNamed(q, parentName)).orElse(false))
			.forEach(ProcessHandle::destroyForcibly);
	}

	/** Ends the processes of this program (file name, without case). */
	public static void killByName(String name) throws Exception
	{
		ProcessHandle.allProcesses().filter(p -> isNamed(p, name)).forEach(ProcessHandle::destroyForcibly);
	}

	/** Ends the processes whose command line holds this text. */
	public static void killByCommandLine(String text) throws Exception
	{
		ProcessHandle.allProcesses().filter(p -> p.info().commandLine().map(c -> c.contains(text)).orElse(false))
			.forEach(ProcessHandle::destroyForcibly);
	}

	private static boolean isNamed(ProcessHandle process, String name)
	{
		return process.info().command().map(c -> new java.io.File(c).getName().equalsIgnoreCase(name)).orElse(false);
	}

	/** Ends the process with this id, if it runs. */
	public static void killPid(int pid) throws Exception
	{
		Optional<ProcessHandle> process = ProcessHandle.of(pid);
		if (process.isPresent() && !process.get().destroyForcibly())
			throw new IllegalStateException("cannot end process " + pid);
	}
}
