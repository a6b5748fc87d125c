package it.velrotix.frontier.project;

import nanoxml.XMLElement;

/** Host stand-in: ProjectXML, the XML of the open project (one per host), whose top elements its parts keep. */
public final class ProjectXML extends XMLElement
{
	private static final ProjectXML INSTANCE = new ProjectXML();

	private final XMLElement root = this;

	private ProjectXML()
	{
		super("PROJECT");
	}

	public static ProjectXML getInstance()
	{
		return INSTANCE;
	}

	/** Removes the project's top elements of that tag. */
	public void removeChildrenFromParent(String tag)
	{
		for (XMLElement child : root.getChildrenByTagName(tag))
		{
			root.removeChild(child);
		}
	}
}
