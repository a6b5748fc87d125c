package it.velrotix.util;

import java.util.prefs.Preferences;

/** Host stand-in: PrefUtils of the workflow platform, where a class keeps its user preferences. */
public class PrefUtils
{
	/** @return the user preferences node of the class's package */
	public static Preferences getUserNode(Class<?> owner)
	{
		return Preferences.userNodeForPackage(owner);
	}
}
