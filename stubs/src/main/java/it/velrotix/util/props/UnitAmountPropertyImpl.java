package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.swing.table.TableCellRenderer;

/**
 * Host stand-in helper: what the host's amount properties (a file size, a time span) share, an Integer[] {value, unit}
 * whose unit is one of the given multiples of the first, written as "value unit-name".
 */
public abstract class UnitAmountPropertyImpl extends AbstractProperty
{
	private final int[] units;
	private final String[] unitNames;

	private Integer[] value = { 0, 1 };

	protected UnitAmountPropertyImpl(String id, String label, int[] units, String[] unitNames)
	{
		super(id, null, label);
		this.units = units;
		this.unitNames = unitNames;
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
		for (int i = 0; i < units.length; i++)
			if (units[i] == value[1])
				return value[0] + " " + unitNames[i];
		return (long) value[0] * value[1] + " " + unitNames[0];
	}

	protected void innerSetValueAsObject(Object value)
	{
		Object[] array = (Object[]) value;
		this.value = new Integer[] { (Integer) array[0], (Integer) array[1] };
	}

	/** A number without unit is in the first unit. */
	protected void innerSetValueAsText(String text)
	{
		String[] parts = text.trim().split("\\s+");
		int unit = 1;
		for (int i = 0; parts.length > 1 && i < units.length; i++)
			if (unitNames[i].equals(parts[1]))
				unit = units[i];
		this.value = new Integer[] { Integer.valueOf(parts[0]), unit };
	}

	public boolean isLegalObject(Object value)
	{
		return value instanceof Object[] && ((Object[]) value).length == 2 && ((Object[]) value)[0] instanceof Integer
				&& ((Object[]) value)[1] instanceof Integer;
	}

	public boolean isLegalText(String text)
	{
		return text.trim().matches("\\d+(\\s+(" + String.join("|", unitNames) + "))?");
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
