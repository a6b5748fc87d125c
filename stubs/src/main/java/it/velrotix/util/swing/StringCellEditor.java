package it.velrotix.util.swing;

import javax.swing.DefaultCellEditor;

/** Host stand-in: StringCellEditor of the workflow platform, edits a text cell in a field that selects its text. */
public class StringCellEditor extends DefaultCellEditor
{
	private static final long serialVersionUID = 1L;

	public StringCellEditor()
	{
		super(new AutoSelectJTextField());
	}

	/** @param clickToEdit whether one click starts editing (else two) */
	public StringCellEditor(boolean clickToEdit)
	{
		this();
		setClickCountToStart(clickToEdit ? 1 : 2);
	}
}
