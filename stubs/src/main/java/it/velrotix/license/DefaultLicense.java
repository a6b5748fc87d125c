package it.velrotix.license;

/**
 * Host stand-in: DefaultLicense of the workflow platform, the product's licence as its licence
 * server grants it. No licence server stands here: the stand-in is refused every licensed feature.
 */
public class DefaultLicense
{
	private static final DefaultLicense DEFAULT = new DefaultLicense();

	/** Reads the installation's licence from its licence server: none stands here, so nothing is granted. */
	public static void initialize()
	{
	}

	/** @return the licence of this installation */
	public static DefaultLicense getDefaultLicense()
	{
		return DEFAULT;
	}

	/** @return whether the licence grants that feature: none, without a licence server */
	public boolean isFeatureAvailable(String feature)
	{
		return false;
	}

	/** @return whether the licence grants the tool that makes custom (myNODE) nodes: never, without a licence server */
	public boolean isMyNodeToolAvailable()
	{
		return false;
	}
}
