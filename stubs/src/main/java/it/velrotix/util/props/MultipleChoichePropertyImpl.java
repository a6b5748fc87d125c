package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import java.util.Arrays;

import javax.swing.table.TableCellRenderer;

/**
 * Host stand-in: MultipleChoichePropertyImpl of the workflow platform, a property holding several
 * of its options; as text, the chosen options separated by commas.
 */
public class MultipleChoichePropertyImpl extends AbstractProperty
{
	private String[] options;
	private String[] value = new String[0];

	public MultipleChoichePropertyImpl(String id, String[] options, String label)
	{
		super(id, null, label);
		this.options = options.clone();
	}

	public String[] getOptions()
	{
		return options.clone();
	}

	public void setOptions(String[] options)
	{
		this.options = options.clone();
	}

	/** @return the chosen options */
	public String[] getValue()
	{
		return value.clone();
	}

	public void setValue(String[] value)
	{
		setValueAsObject(value);
	}

	public Object getValueAsObject()
	{
		return getValue();
	}

	public String getValueAsText()
	{
		return String.join(",", value);
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = value == null ? new String[0] : ((String[]) value).clone();
	}

	protected void innerSetValueAsText(String text)
	{
		value = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s*,\\s*");
	}

	/** Legal: an array of options only. */
	public boolean isLegalObject(Object value)
	{
		return value == null || value instanceof String[] && Arrays.asList(options).containsAll(Arrays.asList((String[]) value));
	}

	/** Legal: options separated by commas, or nothing. */
	public boolean isLegalText(String text)
	{
		return text.trim().isEmpty() || Arrays.asList(options).containsAll(Arrays.asList(text.trim().split("\\s*,\\s*")));
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
