package it.velrotix.util;

import java.util.ResourceBundle;

/** Host stand-in: Utils of the workflow platform: its general strings. */
public class Utils
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("it.velrotix.util.utils");

	/** @return the string under key */
	public static String getString(String key)
	{
		return BUNDLE.getString(key);
	}
}
