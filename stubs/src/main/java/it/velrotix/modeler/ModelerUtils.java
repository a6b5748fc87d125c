package it.velrotix.modeler;

import it.velrotix.util.Resources;

import javax.swing.ImageIcon;

/** Host stand-in: ModelerUtils of the workflow editor (the modeler): its icons, from the host's shared resources. */
public final class ModelerUtils
{
	private ModelerUtils()
	{
	}

	/**
	 * @return the icon whose image the shared resource key names
	 * @throws java.util.MissingResourceException when the key is absent
	 * @throws IllegalArgumentException when the image is not found
	 */
	public static ImageIcon getImageIcon(String key)
	{
		ImageIcon icon = Resources.shared.getImageIcon(key);
		if (icon == null)
		{
			throw new IllegalArgumentException(key);
		}
		return icon;
	}
}
