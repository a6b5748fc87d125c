package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.swing.table.TableCellRenderer;

/** Host stand-in: IntPropertyImpl of the workflow platform, an integer property bounded by a minimum and a maximum. */
public class IntPropertyImpl extends AbstractProperty implements IntProperty
{
	private final int min;
	private final int max;
	private int value;

	/** The value starts at the minimum. */
	public IntPropertyImpl(String id, int min, int max, String label)
	{
		this(id, null, min, max, label);
	}

	/** The value starts at the given default. */
	public IntPropertyImpl(String id, int value, int min, int max, String label)
	{
		this(id, null, min, max, label);
		this.value = value;
	}

	/** The value starts at the given default, unless the storage keeps a text for it. */
	public IntPropertyImpl(String id, Storage storage, int value, int min, int max, String label, String description)
	{
		super(id, storage, label);
		this.min = min;
		this.max = max;
		this.value = value;
		setDescription(description);
		Object kept = storage == null ? null : storage.load(id);
		if (kept instanceof String)
		{
			innerSetValueAsText((String) kept);
		}
	}

	public IntPropertyImpl(String id, Storage storage, int min, int max, String label)
	{
		super(id, storage, label);
		this.min = min;
		this.max = max;
		this.value = min;
		load(false);
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		setValueAsObject(value);
	}

	public Object getValueAsObject()
	{
		return value;
	}

	public String getValueAsText()
	{
		return Integer.toString(value);
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = (Integer) value;
	}

	protected void innerSetValueAsText(String text)
	{
		this.value = Integer.parseInt(text.trim());
	}

	public boolean isLegalObject(Object value)
	{
		return value instanceof Integer && (Integer) value >= min && (Integer) value <= max;
	}

	public boolean isLegalText(String text)
	{
		try
		{
			return isLegalObject(Integer.valueOf(text.trim()));
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
