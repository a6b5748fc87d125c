package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.swing.table.TableCellRenderer;

/** Host stand-in: DoublePropertyImpl of the workflow platform, a real-number property bounded by a minimum and a maximum. */
public class DoublePropertyImpl extends AbstractProperty implements DoubleProperty
{
	private final double min;
	private final double max;
	private double value;

	/** The value starts at the minimum. */
	public DoublePropertyImpl(String id, double min, double max, String label)
	{
		super(id, null, label);
		this.min = min;
		this.max = max;
		this.value = min;
	}

	/** The value starts at value. */
	public DoublePropertyImpl(String id, double value, double min, double max, String label)
	{
		this(id, min, max, label);
		this.value = value;
	}

	/** @return the property's id */
	public String getKey()
	{
		return getId();
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(Double value)
	{
		setValueAsObject(value);
	}

	public Object getValueAsObject()
	{
		return value;
	}

	public String getValueAsText()
	{
		return Double.toString(value);
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = (Double) value;
	}

	protected void innerSetValueAsText(String text)
	{
		this.value = Double.parseDouble(text.trim());
	}

	public boolean isLegalObject(Object value)
	{
		return value instanceof Double && (Double) value >= min && (Double) value <= max;
	}

	public boolean isLegalText(String text)
	{
		try
		{
			return isLegalObject(Double.valueOf(text.trim()));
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
