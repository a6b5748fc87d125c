package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.swing.table.TableCellRenderer;

/**
 * Host stand-in: TimerPropertyImpl of the workflow platform, a time span as an Integer[] {value, unit}, the unit being
 * its length in seconds (1, 60 or 3600); written as "value s", "value min" or "value h".
 */
public class TimerPropertyImpl extends AbstractProperty
{
	private static final int[] UNITS = { 1, 60, 3600 };
	private static final String[] UNIT_NAMES = { "s", "min", "h" };

	private Integer[] value = { 0, 1 };

	public TimerPropertyImpl(String id, String label)
	{
		super(id, null, label);
	}

	/** @return {value, unit} */
	public Object getValue()
	{
		return value;
	}

	/** @param value an array {Integer value, Integer unit} */
	public void setValue(Object value)
	{
		setValueAsObject(value);
	}

	public Object getValueAsObject()
	{
		return value;
	}

	public String getValueAsText()
	{
		for (int i = 0; i < UNITS.length; i++)
			if (UNITS[i] == value[1])
				return value[0] + " " + UNIT_NAMES[i];
		return value[0] * value[1] + " " + UNIT_NAMES[0];
	}

	protected void innerSetValueAsObject(Object value)
	{
		Object[] array = (Object[]) value;
		this.value = new Integer[] { (Integer) array[0], (Integer) array[1] };
	}

	/** A number without unit is in seconds. */
	protected void innerSetValueAsText(String text)
	{
		String[] parts = text.trim().split("\\s+");
		int unit = 1;
		for (int i = 0; parts.length > 1 && i < UNITS.length; i++)
			if (UNIT_NAMES[i].equals(parts[1]))
				unit = UNITS[i];
		this.value = new Integer[] { Integer.valueOf(parts[0]), unit };
	}

	public boolean isLegalObject(Object value)
	{
		return value instanceof Object[] && ((Object[]) value).length == 2 && ((Object[]) value)[0] instanceof Integer
				&& ((Object[]) value)[1] instanceof Integer;
	}

	public boolean isLegalText(String text)
	{
		return text.trim().matches("\\d+(\\s+(s|min|h))?");
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
