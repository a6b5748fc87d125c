package it.velrotix.util.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/** Host stand-in: AutoSelectJTextField of the workflow platform, a text field that selects its text on focus. */
public class AutoSelectJTextField extends JTextField
{
	private static final long serialVersionUID = 1L;

	public AutoSelectJTextField()
	{
		addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				selectAll();
			}
		});
	}
}
