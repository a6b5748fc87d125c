package it.velrotix.somo;

import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/** Host stand-in: SomoUtils, the strings and icons of the host's SOMO dialogs (bundle it.velrotix.somo.resources.somo). */
public class SomoUtils
{
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.somo.resources.somo");

	private SomoUtils()
	{
	}

	/** @return the string of the key, the key itself when the bundle lacks it */
	public static String getString(String key)
	{
		return RESOURCES.containsKey(key) ? RESOURCES.getString(key) : key;
	}

	/** @return the icon whose classpath resource the key names, null when there is none */
	public static ImageIcon getImageIcon(String key)
	{
		URL url = RESOURCES.containsKey(key) ? SomoUtils.class.getClassLoader().getResource(RESOURCES.getString(key)) : null;
		return url == null ? null : new ImageIcon(url);
	}
}
