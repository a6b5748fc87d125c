package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.swing.table.TableCellRenderer;

/**
 * Host stand-in: ComplexPropertyImpl of the workflow platform, one row holding a pair of properties (a kind and an
 * amount), written as the left one's text, a space, and the right one's text.
 */
public class ComplexPropertyImpl extends AbstractProperty
{
	private final AbstractProperty left;
	private final AbstractProperty right;

	public ComplexPropertyImpl(String id, String label, AbstractProperty left, AbstractProperty right)
	{
		super(id, null, label);
		this.left = left;
		this.right = right;
	}

	/** The preferred size of the cell: the table here sizes its cells itself. */
	public void setPreferredDimensions(int width, int height)
	{
	}

	/** Sets each part to its value where that value is legal for it. */
	public void setValue(Object leftValue, Object rightValue)
	{
		setValueAsObject(new Object[] { leftValue, rightValue });
	}

	public Object getValueLeft()
	{
		return left.getValueAsObject();
	}

	public Object getValueRight()
	{
		return right.getValueAsObject();
	}

	public Object getValueAsObject()
	{
		return new Object[] { getValueLeft(), getValueRight() };
	}

	public String getValueAsText()
	{
		return left.getValueAsText() + " " + right.getValueAsText();
	}

	protected void innerSetValueAsObject(Object value)
	{
		Object[] pair = (Object[]) value;
		left.setValueAsObject(pair[0]);
		right.setValueAsObject(pair[1]);
	}

	/** The first word is the left part's text, the rest the right part's. */
	protected void innerSetValueAsText(String text)
	{
		String[] pair = text.trim().split("\\s+", 2);
		left.setValueAsText(pair[0]);
		right.setValueAsText(pair[1]);
	}

	public boolean isLegalObject(Object value)
	{
		return value instanceof Object[] && ((Object[]) value).length == 2;
	}

	public boolean isLegalText(String text)
	{
		String[] pair = text.trim().split("\\s+", 2);
		return pair.length == 2 && left.isLegalText(pair[0]) && right.isLegalText(pair[1]);
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
