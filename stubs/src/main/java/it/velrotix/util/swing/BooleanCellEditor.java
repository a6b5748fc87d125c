package it.velrotix.util.swing;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/** Host stand-in: BooleanCellEditor of the workflow platform, edits a Boolean cell with a centred check box. */
public class BooleanCellEditor extends DefaultCellEditor
{
	private static final long serialVersionUID = 1L;

	public BooleanCellEditor()
	{
		super(new JCheckBox());
		((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
	}
}
