package it.velrotix.util.system.windows;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Host stand-in: Registry of the workflow platform, which reads the Windows registry. This machine has none: its
 * registry is the Java properties file that the system property velrotix.registry names (none: an empty registry),
 * each line ROOT\\KEY\\VALUE=DATA (backslashes doubled, as a properties file wants), ROOT the root key's number (HKEY_CLASSES_ROOT is -2147483648) and VALUE empty for
 * the key's default value.
 */
public class Registry
{
	/** @return the string value of the key below the root key, or null where there is none */
	public static String readRegStr(int root, String key, String value)
	{
		String file = System.getProperty("velrotix.registry");
		if (file == null)
			return null;
		Properties registry = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			registry.load(in);
		}
		catch (IOException ex)
		{
			return null;
		}
		return registry.getProperty(root + "\\" + key + "\\" + value);
	}
}
