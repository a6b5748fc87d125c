package it.velrotix.workflow;

import nanoxml.XMLElement;

/** Host stand-in: NamePort, a data port with a name (the variable name a job uses). */
public class NamePort extends DataPort
{
	private static final long serialVersionUID = 1L;

	private final String name;

	public NamePort(Class<?> dataClass, String name)
	{
		super(dataClass);
		this.name = name;
	}

	/** Reads what {@link #toXMLElement()} writes. */
	public NamePort(XMLElement xml) throws ClassNotFoundException
	{
		this(Class.forName(xml.getStringAttribute("dataclassname")), xml.getStringAttribute("name"));
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String getLabel()
	{
		return name;
	}

	/** @return the PORT element with a "name" attribute too */
	@Override
	public XMLElement toXMLElement()
	{
		XMLElement xml = super.toXMLElement();
		xml.setStringAttribute("name", name);
		return xml;
	}
}
