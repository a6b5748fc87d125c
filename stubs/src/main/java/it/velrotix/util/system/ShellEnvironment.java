package it.velrotix.util.system;

/** Host stand-in: ShellEnvironment of the workflow platform, facts about the system this VM runs on. */
public class ShellEnvironment
{
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindowsSystem()
	{
		return OS.startsWith("windows");
	}

	public static boolean isMacSystem()
	{
		return OS.startsWith("mac");
	}

	/** @return true on the Unix family other than macOS (Linux, Solaris, AIX, BSD...) */
	public static boolean isUnixSystem()
	{
		return !isWindowsSystem() && !isMacSystem();
	}

	/** @return whether this Java runtime is a 64 bit one */
	public static boolean isJRE64bit()
	{
		return "64".equals(System.getProperty("sun.arch.data.model")) || System.getProperty("os.arch", "").contains("64");
	}
}
