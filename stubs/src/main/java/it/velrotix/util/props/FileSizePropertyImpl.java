package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.swing.table.TableCellRenderer;

/**
 * Host stand-in: FileSizePropertyImpl of the workflow platform, a file size as an Integer[] {value, unit}, the unit
 * being its size in bytes (1, 1024, 1024^2 or 1024^3); written as "value B", "value KB", "value MB" or "value GB".
 */
public class FileSizePropertyImpl extends AbstractProperty
{
	private static final int[] UNITS = { 1, 1024, 1024 * 1024, 1024 * 1024 * 1024 };
	private static final String[] UNIT_NAMES = { "B", "KB", "MB", "GB" };

	private Integer[] value = { 0, 1 };

	public FileSizePropertyImpl(String id, String label)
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
		return (long) value[0] * value[1] + " " + UNIT_NAMES[0];
	}

	protected void innerSetValueAsObject(Object value)
	{
		Object[] array = (Object[]) value;
		this.value = new Integer[] { (Integer) array[0], (Integer) array[1] };
	}

	/** A number without unit is in bytes. */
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
		return text.trim().matches("\\d+(\\s+(B|KB|MB|GB))?");
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
