package it.velrotix.util.props;

import java.util.HashMap;
import java.util.Map;

/** Host stand-in: DefaultStorage of the workflow platform, keeps property values in memory, starting from a default. */
public class DefaultStorage implements Storage
{
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final Object defaultValue;

	public DefaultStorage(Object defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	/** @return the value stored for the id, else the default */
	public Object load(String id)
	{
		return values.containsKey(id) ? values.get(id) : defaultValue;
	}

	public void store(String id, Object value, String text)
	{
		values.put(id, value);
	}
}
