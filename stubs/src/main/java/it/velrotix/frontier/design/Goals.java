package it.velrotix.frontier.design;

import nanoxml.XMLElement;

/** Host stand-in: Goals, the model (variables and objectives) of a design database, kept as its XML. */
public class Goals
{
	private final XMLElement model;

	/** An empty model. */
	public Goals()
	{
		this(null);
	}

	public Goals(XMLElement model)
	{
		this.model = model;
	}
}
