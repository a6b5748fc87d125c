package it.velrotix.util.props.editor;

import it.velrotix.util.props.PropertyTextEditor;

import javax.swing.JPasswordField;

/** Host stand-in: PasswordPropertyEditor of the workflow platform, edits a text property in a password field. */
public class PasswordPropertyEditor extends PropertyTextEditor
{
	private static final long serialVersionUID = 1L;

	public PasswordPropertyEditor()
	{
		super(new JPasswordField());
	}
}
