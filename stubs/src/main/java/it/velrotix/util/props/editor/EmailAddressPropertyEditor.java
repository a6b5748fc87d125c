package it.velrotix.util.props.editor;

import it.velrotix.util.props.PropertyTextEditor;

import javax.swing.JTextField;

/** Host stand-in: EmailAddressPropertyEditor of the workflow platform, edits the e-mail addresses (comma-separated) as text. */
public class EmailAddressPropertyEditor extends PropertyTextEditor
{
	private static final long serialVersionUID = 1L;

	public EmailAddressPropertyEditor()
	{
		super(new JTextField());
	}
}
