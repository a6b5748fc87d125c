package it.velrotix.util.swing;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.IllegalFormatException;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Host stand-in: FormatJTextField of the workflow platform, a text field for the format a number is written in. */
public class FormatJTextField extends JTextField
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param name the field's name
	 * @param format the format shown first (null for none)
	 * @param check true to show the text in red while it is no valid format
	 */
	public FormatJTextField(String name, String format, int columns, boolean check)
	{
		super(format, columns);
		setName(name);
		if (check)
		{
			final Color normal = getForeground();
			getDocument().addDocumentListener(new DocumentListener()
			{
				public void insertUpdate(DocumentEvent e)
				{
					setForeground(validate(getText()) ? normal : Color.RED);
				}

				public void removeUpdate(DocumentEvent e)
				{
					insertUpdate(e);
				}

				public void changedUpdate(DocumentEvent e)
				{
					insertUpdate(e);
				}
			});
		}
	}

	/** @return true when the format is a Java DecimalFormat pattern or a C (printf) format of one double */
	public static boolean validate(String format)
	{
		try
		{
			new DecimalFormat(format);
			return true;
		}
		catch (IllegalArgumentException ex)
		{
			// not a DecimalFormat pattern: try it as a C format
		}
		try
		{
			String.format(Locale.US, format, 1.0);
			return true;
		}
		catch (IllegalFormatException ex)
		{
			return false;
		}
	}
}
