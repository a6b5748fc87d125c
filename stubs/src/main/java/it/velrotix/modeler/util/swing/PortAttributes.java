package it.velrotix.modeler.util.swing;

import javax.swing.Icon;

/** Host stand-in: PortAttributes, what the modeler shows of one variable of a project: its icon and its value. */
public class PortAttributes
{
	private final Icon icon;
	private final Object value;

	public PortAttributes(Icon icon, Object value)
	{
		this.icon = icon;
		this.value = value;
	}

	public Icon getIcon()
	{
		return icon;
	}

	public Object getValue()
	{
		return value;
	}
}
