package it.velrotix.util.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.KeyStroke;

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

	/** Public, so that a panel holding the field can hand its key strokes on to it. */
	@Override
	public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
	{
		return super.processKeyBinding(ks, e, condition, pressed);
	}
}
