package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.table.TableCellRenderer;

/** Host stand-in: URLPropertyImpl of the workflow platform, a URL property; an empty text is no URL. */
public class URLPropertyImpl extends AbstractProperty
{
	private URL value;

	public URLPropertyImpl(String id, String label)
	{
		super(id, null, label);
	}

	public URL getValue()
	{
		return value;
	}

	public void setValue(URL value)
	{
		setValueAsObject(value);
	}

	public Object getValueAsObject()
	{
		return value;
	}

	public String getValueAsText()
	{
		return value == null ? "" : value.toString();
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = (URL) value;
	}

	protected void innerSetValueAsText(String text)
	{
		try
		{
			this.value = text.trim().isEmpty() ? null : new URL(text.trim());
		}
		catch (MalformedURLException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public boolean isLegalObject(Object value)
	{
		return value == null || value instanceof URL;
	}

	public boolean isLegalText(String text)
	{
		try
		{
			if (!text.trim().isEmpty())
				new URL(text.trim());
			return true;
		}
		catch (MalformedURLException e)
		{
			return false;
		}
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
