package it.velrotix.util;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Host stand-in: Resources of the workflow platform: the host's shared strings and icons, and the lookup of
 * the programs the jobs run.
 */
public class Resources
{
	/** The host's shared strings and icons. */
	public static final Resources shared = new Resources("it.velrotix.util.shared");

	private final ResourceBundle bundle;

	private Resources(String bundleName)
	{
		bundle = ResourceBundle.getBundle(bundleName);
	}

	/** @return the string under key */
	public String getString(String key)
	{
		return bundle.getString(key);
	}

	/** @return the number under key, or the default when the key is absent */
	public int getIntParameter(String key, int defaultValue)
	{
		return bundle.containsKey(key) ? Integer.parseInt(getString(key).trim()) : defaultValue;
	}

	/** @return the colour under key, written as hexadecimal AARRGGBB, or the default when the key is absent */
	public Color getColor(String key, Color defaultColor)
	{
		return bundle.containsKey(key) ? new Color((int) Long.parseLong(getString(key), 16), true) : defaultColor;
	}

	/** Binds the button to the help page: the stand-in has no help browser, so the page is only named in its tooltip. */
	public void bindHelpPage(JButton button, String helpPage)
	{
		button.setToolTipText(helpPage);
	}

	/**
	 * Sets the system properties of a host settings file (a properties resource on the class path).
	 * @param override whether a property already set takes the file's value
	 */
	public static void setSystemProperties(boolean override, String resource) throws java.io.IOException
	{
		java.util.Properties properties = new java.util.Properties();
		try (java.io.InputStream in = Resources.class.getClassLoader().getResourceAsStream(resource))
		{
			if (in == null)
			{
				throw new java.io.FileNotFoundException(resource);
			}
			properties.load(in);
		}
		for (String name : properties.stringPropertyNames())
		{
			if (override || System.getProperty(name) == null)
			{
				System.setProperty(name, properties.getProperty(name));
			}
		}
	}

	/** @return the host's installation folder: the system property velrotix.home, else the working directory */
	public static File getSystemHomeFile()
	{
		return new File(System.getProperty("velrotix.home", System.getProperty("user.dir")));
	}

	/** @return the icon whose resource the value under key names (relative to this class) */
	public ImageIcon getImageIcon(String key)
	{
		URL url = Resources.class.getResource(getString(key));
		return url == null ? null : new ImageIcon(url);
	}

	/**
	 * Finds the program that a label names. The system property {@code velrotix.program.<label>} may map the
	 * label to a path or program name; without it the label itself is used. An absolute path is returned as
	 * it is; a name is looked up in the directories of the system property {@code velrotix.bin} (where the
	 * stand-in programs are), then on the PATH.
	 * @return the program file, or null when the name is found nowhere
	 */
	public static File getGlobalFile(String label)
	{
		String name = System.getProperty("velrotix.program." + label, label);
		if (name == null)
		{
			return null;
		}
		File file = new File(name);
		if (file.isAbsolute())
		{
			return file;
		}
		String path = System.getProperty("velrotix.bin", "") + File.pathSeparator + System.getenv("PATH");
		for (String dir : path.split(File.pathSeparator))
		{
			File candidate = new File(dir, name);
			if (!dir.isEmpty() && candidate.isFile())
			{
				return candidate;
			}
		}
		return null;
	}
}
