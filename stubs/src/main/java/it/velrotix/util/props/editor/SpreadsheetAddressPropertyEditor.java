package it.velrotix.util.props.editor;

import it.velrotix.util.props.PropertyTextEditor;

import javax.swing.JTextField;

/** Host stand-in: SpreadsheetAddressPropertyEditor of the workflow platform, edits a spreadsheet address as text. */
public class SpreadsheetAddressPropertyEditor extends PropertyTextEditor
{
	private static final long serialVersionUID = 1L;

	public SpreadsheetAddressPropertyEditor()
	{
		super(new JTextField());
	}
}
