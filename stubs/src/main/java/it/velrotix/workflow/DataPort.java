package it.velrotix.workflow;

import nanoxml.XMLElement;

/** Host stand-in: DataPort, a port carrying data of one class. */
public abstract class DataPort extends Port
{
	private static final long serialVersionUID = 1L;

	private final Class<?> dataClass;

	protected DataPort(Class<?> dataClass)
	{
		this.dataClass = dataClass;
	}

	@Override
	public Class<?> getDataClass()
	{
		return dataClass;
	}

	/** @return &lt;PORT classname="port class" dataclassname="data class"/&gt; */
	@Override
	public XMLElement toXMLElement()
	{
		XMLElement xml = new XMLElement();
		xml.setName("PORT");
		xml.setStringAttribute("classname", getClass().getName());
		xml.setStringAttribute("dataclassname", dataClass.getName());
		return xml;
	}
}
