package it.velrotix.util;

import javax.swing.Icon;

/** Host stand-in: VariablePort of the workflow platform, a variable offered in a script pad: name, direction, icon, value and data class. */
public class VariablePort
{
	/** Whether the script reads or writes the variable. */
	public enum PortType
	{
		INPUT, OUTPUT, PROCESS, EXIT
	}

	private final String name;
	private final PortType portType;
	private final Icon icon;
	private Object value;
	private Class<?> dataClass;

	public VariablePort(String name, PortType portType, Icon icon, Object value, Class<?> dataClass)
	{
		this.name = name;
		this.portType = portType;
		this.icon = icon;
		this.value = value;
		this.dataClass = dataClass;
	}

	public VariablePort(String name, PortType portType, Icon icon, Class<?> dataClass)
	{
		this(name, portType, icon, null, dataClass);
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public void setDataClass(Class<?> dataClass)
	{
		this.dataClass = dataClass;
	}

	/** @return the name, as a tree shows it */
	@Override
	public String toString()
	{
		return name;
	}
}
