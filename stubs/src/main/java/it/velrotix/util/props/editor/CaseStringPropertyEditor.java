package it.velrotix.util.props.editor;

import it.velrotix.util.props.PropertyTextEditor;

import javax.swing.JTextField;

/** Host stand-in: CaseStringPropertyEditor of the workflow platform, edits a text property, turning it to upper or lower case. */
public class CaseStringPropertyEditor extends PropertyTextEditor
{
	private static final long serialVersionUID = 1L;

	private final boolean upperCase;

	/** @param upperCase true: the text is turned to upper case, false: to lower case */
	public CaseStringPropertyEditor(boolean upperCase)
	{
		super(new JTextField());
		this.upperCase = upperCase;
	}

	@Override
	public Object getCellEditorValue()
	{
		String text = (String) super.getCellEditorValue();
		return upperCase ? text.toUpperCase() : text.toLowerCase();
	}
}
