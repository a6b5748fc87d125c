package it.velrotix.frontier.plugins;

/** Host stand-in: ArgField, one argument of a plug-in: its key, label, value and whether it may be set. */
public class ArgField
{
	private final String key;
	private final String label;
	private Object arg;
	private boolean enabled = true;

	public ArgField(String key, String label, Object arg)
	{
		this.key = key;
		this.label = label;
		this.arg = arg;
	}

	public String getKey()
	{
		return key;
	}

	public String getLabel()
	{
		return label;
	}

	public Object getArg()
	{
		return arg;
	}

	public void setArg(Object arg)
	{
		this.arg = arg;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
