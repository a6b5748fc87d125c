package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.swing.table.TableCellRenderer;

/** Host stand-in: StringPropertyImpl of the workflow platform, a text property. */
public class StringPropertyImpl extends AbstractProperty
{
	private String value;

	public StringPropertyImpl(String id, String label)
	{
		super(id, null, label);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		setValueAsObject(value);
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
