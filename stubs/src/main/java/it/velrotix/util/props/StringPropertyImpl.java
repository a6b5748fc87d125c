package it.velrotix.util.props;

import it.velrotix.util.VelrotixPassport;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.swing.table.TableCellRenderer;

/** Host stand-in: StringPropertyImpl of the workflow platform, a text property. */
public class StringPropertyImpl extends AbstractProperty implements StringProperty
{
	private String value;

	public StringPropertyImpl(String id, String label)
	{
		super(id, null, label);
	}

	/** A property holding that value at first. */
	public StringPropertyImpl(String id, String value, String label)
	{
		this(id, label);
		this.value = value;
	}

	/** A property whose value is kept in the storage (and taken from it now). */
	public StringPropertyImpl(String id, Storage storage, String label)
	{
		super(id, storage, label);
		load(false);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		setValueAsObject(value);
	}

	/** @return the value ciphered by VelrotixPassport and Base64-encoded; "" for no or an empty value */
	public String getCipheredValue()
	{
		if (value == null || value.isEmpty())
			return "";
		return Base64.getEncoder().encodeToString(VelrotixPassport.encrypt(value.getBytes(StandardCharsets.UTF_8)));
	}

	/** Sets the value from its getCipheredValue form; "" or null set "". */
	public void setCipheredValue(String ciphered)
	{
		if (ciphered == null || ciphered.isEmpty())
			setValue("");
		else
			setValue(new String(VelrotixPassport.decrypt(Base64.getDecoder().decode(ciphered)), StandardCharsets.UTF_8));
	}

	public Object getValueAsObject()
	{
		return value;
	}

	public String getValueAsText()
	{
		return value == null ? "" : value;
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = (String) value;
	}

	protected void innerSetValueAsText(String text)
	{
		this.value = text;
	}

	public boolean isLegalObject(Object value)
	{
		return value == null || value instanceof String;
	}

	public boolean isLegalText(String text)
	{
		return true;
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}

	/** @return a renderer showing one '*' per character of the value */
	public static TableCellRenderer getPasswordRenderer()
	{
		return new DefaultPropertyRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected String getText(Property property)
			{
				return property.getValueAsText().replaceAll(".", "*");
			}
		};
	}

	/** @return a renderer showing a multi-line text on one line, with the whole text as tooltip */
	public static TableCellRenderer getTextRenderer()
	{
		return new DefaultPropertyRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected String getText(Property property)
			{
				String text = property.getValueAsText();
				setToolTipText(text.isEmpty() ? null : text);
				return text.replace('\n', ' ');
			}
		};
	}
}
