package it.velrotix.procint.engine;

/** Host stand-in: EngineInfo, what an engine tells the host's monitor about itself: its name. */
public class EngineInfo
{
	private final String name;

	public EngineInfo(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
