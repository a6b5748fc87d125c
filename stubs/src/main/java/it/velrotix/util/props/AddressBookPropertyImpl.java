package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.swing.table.TableCellRenderer;

import nanoxml.XMLElement;

/**
 * Host stand-in: AddressBookPropertyImpl of the workflow platform, an entry of the address book (a mail server, a
 * contact) as an XML element whose name is the entry type; kept as its XML text.
 */
public class AddressBookPropertyImpl extends AbstractProperty
{
	private final String type;
	private XMLElement value;

	/** @param type the entry type, the name of the value's element */
	public AddressBookPropertyImpl(String id, Storage storage, String label, String type)
	{
		super(id, storage, label);
		this.type = type;
		this.value = emptyEntry();
		load(false);
	}

	public XMLElement getValue()
	{
		return value;
	}

	public Object getValueAsObject()
	{
		return value;
	}

	public String getValueAsText()
	{
		return value.toString();
	}

	/** A value that is no entry (a storage's default) leaves an empty entry. */
	protected void innerSetValueAsObject(Object value)
	{
		this.value = value instanceof XMLElement ? (XMLElement) value : emptyEntry();
	}

	private XMLElement emptyEntry()
	{
		XMLElement entry = new XMLElement();
		entry.setName(type);
		return entry;
	}

	protected void innerSetValueAsText(String text)
	{
		XMLElement xml = new XMLElement();
		xml.parseString(text);
		this.value = xml;
	}

	public boolean isLegalObject(Object value)
	{
		return value instanceof XMLElement && type.equals(((XMLElement) value).getName());
	}

	public boolean isLegalText(String text)
	{
		try
		{
			XMLElement xml = new XMLElement();
			xml.parseString(text);
			return type.equals(xml.getName());
		}
		catch (RuntimeException ex)
		{
			return false;
		}
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
