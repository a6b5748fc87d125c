package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.swing.JCheckBox;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/** Host stand-in: BooleanPropertyImpl of the workflow platform, a true/false property edited with a check box. */
public class BooleanPropertyImpl extends AbstractProperty implements BooleanProperty
{
	private boolean value;

	/** The value starts false. */
	public BooleanPropertyImpl(String id, String label)
	{
		this(id, false, label);
	}

	public BooleanPropertyImpl(String id, boolean value, String label)
	{
		super(id, null, label);
		this.value = value;
	}

	public BooleanPropertyImpl(String id, Storage storage, String label)
	{
		super(id, storage, label);
		load(false);
	}

	public BooleanPropertyImpl(String id, boolean value, String label, String description)
	{
		this(id, value, label);
		setDescription(description);
	}

	public BooleanPropertyImpl(String id, Storage storage, String label, String description)
	{
		this(id, storage, label);
		setDescription(description);
	}

	public boolean getValue()
	{
		return value;
	}

	public void setValue(boolean value)
	{
		setValueAsObject(value);
	}

	public Object getValueAsObject()
	{
		return value;
	}

	public String getValueAsText()
	{
		return Boolean.toString(value);
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = (Boolean) value;
	}

	protected void innerSetValueAsText(String text)
	{
		this.value = Boolean.parseBoolean(text.trim());
	}

	public boolean isLegalObject(Object value)
	{
		return value instanceof Boolean;
	}

	public boolean isLegalText(String text)
	{
		return "true".equalsIgnoreCase(text.trim()) || "false".equalsIgnoreCase(text.trim());
	}

	@Override
	public TableCellEditor getEditor()
	{
		return new PropertyTextEditor(new JCheckBox());
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
