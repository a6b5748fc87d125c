package it.velrotix.util;

/** Host stand-in: ProductUtils of the workflow platform, what the product says of itself. */
public class ProductUtils
{
	/** @return the product's name and version, as the logs show it */
	public static String getProductInfo()
	{
		return "Velrotix host stand-in 1.0";
	}

	/** @return the folder of the product's preferences and plug-ins: the system property velrotix.prefs, else ~/.velrotix */
	public static java.io.File getProductPrefsDir()
	{
		return new java.io.File(System.getProperty("velrotix.prefs", System.getProperty("user.home") + "/.velrotix"));
	}

	/** @return the product's folder of temporary project files (made when missing) */
	public static java.io.File getProjectTmpDir()
	{
		java.io.File dir = new java.io.File(System.getProperty("java.io.tmpdir"), "velrotix-projects");
		dir.mkdirs();
		return dir;
	}
}
