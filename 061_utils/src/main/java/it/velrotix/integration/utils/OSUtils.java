package it.velrotix.integration.utils;

import it.velrotix.util.system.ShellEnvironment;

/**
 * Tells which operating system family the running JVM is on.
 */
public class OSUtils {

	/**
	 * The operating system families the integrations tell apart.
	 */
	public enum OSFamily {
		WIN, UNIX, MAC, UNKNOWN
	}

	private OSUtils() {
	}

	/**
	 * Reads the name of the operating system that the host reports ({@link ShellEnvironment#getOSName()}, the
	 * os.name system property unless the host is set otherwise): "Windows ..." is WIN, "Mac OS X" is MAC, Linux and the
	 * other Unix systems are UNIX, anything else is UNKNOWN.
	 *
	 * @return the family of the current operating system
	 */
	public static OSFamily getCurrentOS() {
		String name = ShellEnvironment.getOSName().toLowerCase();
		if (name.startsWith("windows")) {
			return OSFamily.WIN;
		}
		if (name.startsWith("mac") || name.startsWith("darwin")) {
			return OSFamily.MAC;
		}
		if (name.contains("nux") || name.contains("nix") || name.contains("bsd") || name.contains("sunos")
				|| name.contains("solaris") || name.contains("aix") || name.contains("hp-ux")) {
			return OSFamily.UNIX;
		}
		return OSFamily.UNKNOWN;
	}
}
