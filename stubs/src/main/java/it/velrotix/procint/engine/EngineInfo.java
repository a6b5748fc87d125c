package it.velrotix.procint.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: EngineInfo, what an engine tells the host's monitor about itself: its name and, for an
 * engine seen from outside, its id, kind, directory and start time, with the infos of the engines it runs.
 */
public class EngineInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private String id;
	private String description;
	private String directory;
	private long startTime;
	private int design = -1;
	private final List<EngineInfo> children = new ArrayList<EngineInfo>();

	public EngineInfo(String name)
	{
		this.name = name;
	}

	/** An engine's info: its id, name (kind), description, directory, start time and design (-1: none). */
	public EngineInfo(String id, String name, String description, String directory, long startTime, int design)
	{
		this(name);
		this.id = id;
		this.description = description;
		this.directory = directory;
		this.startTime = startTime;
		this.design = design;
	}

	public String getName()
	{
		return name;
	}

	public String getId()
	{
		return id;
	}

	public String getDirectory()
	{
		return directory;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public List<EngineInfo> getChildren()
	{
		return children;
	}

	public void addChild(EngineInfo child)
	{
		children.add(child);
	}

	/** Forgets the infos of the engines this one runs. */
	public void clear()
	{
		children.clear();
	}
}
