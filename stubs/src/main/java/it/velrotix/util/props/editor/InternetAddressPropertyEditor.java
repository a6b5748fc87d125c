package it.velrotix.util.props.editor;

import it.velrotix.util.props.PropertyTextEditor;

import javax.swing.JTextField;

/** Host stand-in: InternetAddressPropertyEditor of the workflow platform, edits the comma-separated addresses as text. */
public class InternetAddressPropertyEditor extends PropertyTextEditor
{
	private static final long serialVersionUID = 1L;

	public InternetAddressPropertyEditor()
	{
		super(new JTextField());
	}
}
