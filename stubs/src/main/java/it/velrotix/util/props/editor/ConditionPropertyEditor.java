package it.velrotix.util.props.editor;

import it.velrotix.util.props.PropertyTextEditor;

import javax.swing.JTextField;

/** Host stand-in: ConditionPropertyEditor of the workflow platform, edits an exit condition as a line of text. */
public class ConditionPropertyEditor extends PropertyTextEditor
{
	private static final long serialVersionUID = 1L;

	public ConditionPropertyEditor()
	{
		super(new JTextField());
	}
}
