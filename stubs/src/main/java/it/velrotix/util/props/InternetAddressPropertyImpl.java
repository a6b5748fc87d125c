package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.table.TableCellRenderer;

/** Host stand-in: InternetAddressPropertyImpl of the workflow platform, a list of internet addresses (or host names), written comma-separated. */
public class InternetAddressPropertyImpl extends AbstractProperty
{
	private InternetAddress[] value = new InternetAddress[0];

	public InternetAddressPropertyImpl(String id, String label)
	{
		super(id, null, label);
	}

	/** @return the addresses, an empty array for none */
	public InternetAddress[] getValue()
	{
		return value;
	}

	public void setValue(InternetAddress[] value)
	{
		setValueAsObject(value);
	}

	public Object getValueAsObject()
	{
		return value;
	}

	public String getValueAsText()
	{
		return value.length == 0 ? "" : InternetAddress.toString(value);
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = value == null ? new InternetAddress[0] : (InternetAddress[]) value;
	}

	protected void innerSetValueAsText(String text)
	{
		try
		{
			this.value = InternetAddress.parse(text);
		}
		catch (AddressException ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}

	public boolean isLegalObject(Object value)
	{
		return value == null || value instanceof InternetAddress[];
	}

	public boolean isLegalText(String text)
	{
		try
		{
			InternetAddress.parse(text);
			return true;
		}
		catch (AddressException ex)
		{
			return false;
		}
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
