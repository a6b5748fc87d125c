package it.velrotix.procint;

import java.util.ResourceBundle;

/** Host stand-in: ProcIntUtils of the workflow platform: the strings of its process integration. */
public class ProcIntUtils
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("it.velrotix.procint.procint");

	/** @return the string under key */
	public static String getString(String key)
	{
		return BUNDLE.getString(key);
	}
}
