package it.velrotix.util.system;

/**
 * Host stand-in: ShellEnvironment of the workflow platform, facts about the system this VM runs on. The OS family it
 * reports is the one the system property {@value #OS_FAMILY_PROPERTY} names (an os.name value such as "Windows",
 * "Linux", "Mac OS X"), the real one when it is unset: set to "Windows", a Windows-only node runs here.
 */
public class ShellEnvironment
{
	/** The stand-in's setting: the OS family it reports. */
	public static final String OS_FAMILY_PROPERTY = "velrotix.os.family";

	/** @return the name of the operating system reported: the setting, else the real os.name */
	public static String getOSName()
	{
		return System.getProperty(OS_FAMILY_PROPERTY, System.getProperty("os.name", ""));
	}

	public static boolean isWindowsSystem()
	{
		return getOSName().toLowerCase().startsWith("windows");
	}

	public static boolean isMacSystem()
	{
		return getOSName().toLowerCase().startsWith("mac");
	}

	/** @return true on the Unix family other than macOS (Linux, Solaris, AIX, BSD...) */
	public static boolean isUnixSystem()
	{
		return !isWindowsSystem() && !isMacSystem();
	}

	/** @return whether this Java runtime is a 64 bit one */
	/** @return this process's environment as "NAME=value" entries */
	public static String[] getEnvironment()
	{
		java.util.List<String> entries = new java.util.ArrayList<String>();
		for (java.util.Map.Entry<String, String> entry : System.getenv().entrySet())
			entries.add(entry.getKey() + "=" + entry.getValue());
		return entries.toArray(new String[0]);
	}

	public static boolean isJRE64bit()
	{
		return "64".equals(System.getProperty("sun.arch.data.model")) || System.getProperty("os.arch", "").contains("64");
	}
}
