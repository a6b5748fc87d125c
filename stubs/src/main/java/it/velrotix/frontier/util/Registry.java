package it.velrotix.frontier.util;

import java.util.Properties;

/** Host stand-in: Registry, the settings store a plug-in reads its defaults from and saves them to: plain properties. */
public class Registry extends Properties
{
	private static final long serialVersionUID = 1L;

	/** The host's store of user choices (the selected scheduler, ...), for this VM. */
	public static final Registry pregistry = new Registry();

	/** @return the value stored under that key, or null */
	public Object getRegistryObject(String key)
	{
		return get(key);
	}
}
