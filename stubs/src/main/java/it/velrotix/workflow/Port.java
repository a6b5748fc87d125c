package it.velrotix.workflow;

import java.io.Serializable;

import nanoxml.XMLElement;

/** Host stand-in: Port, what an application node maps on a connector for one data node; written as a PORT element. */
public abstract class Port implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Flow ports: the process output an engine job ends on. */
	public static final Port EXIT_PORT = new ExitPort();
	public static final Port EXCEPTION_PORT = new ExceptionPort();
	/** The flow port of a job that stops the process. */
	public static final Port STOP_PORT = new StopPort();
	public static final Port FILE_EXIT_PORT = new NamePort(Void.class, "fileexit");
	/** The process output a data node computed by a job ends on. */
	public static final Port BUFFER_EXIT_PORT = new NamePort(Void.class, "bufferexit");
	/** The port of a job that ends without going on: no node follows it. */
	public static final Port NULL_PORT = new NamePort(Void.class, "null");

	/** @return the class of the data the port carries */
	public abstract Class<?> getDataClass();

	public abstract XMLElement toXMLElement();

	/** @return the text shown for the port; {@link NamePort} shows its name */
	public String getLabel()
	{
		return getClass().getSimpleName();
	}

	/**
	 * @return the port a PORT element describes: an instance of its "classname", made by that
	 *         class's constructor taking the element
	 */
	public static Port fromXMLElement(XMLElement xml, ClassLoader loader) throws ReflectiveOperationException
	{
		return (Port) Class.forName(xml.getStringAttribute("classname"), true, loader)
			.getConstructor(XMLElement.class).newInstance(xml);
	}
}
