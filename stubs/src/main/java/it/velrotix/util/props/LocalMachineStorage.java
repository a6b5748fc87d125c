package it.velrotix.util.props;

import java.util.prefs.Preferences;

/** Host stand-in: LocalMachineStorage of the workflow platform, keeps property values as text in this machine's user preferences. */
public class LocalMachineStorage<T> implements Storage
{
	private final Preferences preferences;
	private final Object defaultValue;

	/**
	 * @param owner the class whose package names the preferences node
	 * @param defaultValue the value of a property nothing was stored for
	 */
	public LocalMachineStorage(Class<?> owner, T defaultValue)
	{
		this.preferences = Preferences.userNodeForPackage(owner);
		this.defaultValue = defaultValue;
	}

	/** @return the text stored under the id, else the default value */
	public Object load(String id)
	{
		String text = preferences.get(id, null);
		return text != null ? text : defaultValue;
	}

	/** @return the text stored under the key, else the default value's text (null where there is none) */
	public String getString(String key)
	{
		Object value = load(key);
		return value == null ? null : value.toString();
	}

	/** Stores the text under the id; a null text removes it. */
	public void store(String id, Object value, String text)
	{
		if (text == null)
			preferences.remove(id);
		else
			preferences.put(id, text);
	}
}
