package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.table.TableCellRenderer;

/** Host stand-in: DatePropertyImpl of the workflow platform, a date property written in the default date-time format. */
public class DatePropertyImpl extends AbstractProperty
{
	private Date value;

	public DatePropertyImpl(String id, String label)
	{
		super(id, null, label);
	}

	public Date getValue()
	{
		return value;
	}

	public void setValue(Date value)
	{
		setValueAsObject(value);
	}

	public Object getValueAsObject()
	{
		return value;
	}

	public String getValueAsText()
	{
		return value == null ? "" : DateFormat.getDateTimeInstance().format(value);
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = (Date) value;
	}

	protected void innerSetValueAsText(String text)
	{
		try
		{
			this.value = DateFormat.getDateTimeInstance().parse(text.trim());
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public boolean isLegalObject(Object value)
	{
		return value == null || value instanceof Date;
	}

	public boolean isLegalText(String text)
	{
		try
		{
			DateFormat.getDateTimeInstance().parse(text.trim());
			return true;
		}
		catch (ParseException e)
		{
			return false;
		}
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
