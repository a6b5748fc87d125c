package it.velrotix.util.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** Host stand-in: IntegerJTextField of the workflow platform, a text field taking digits only. */
public class IntegerJTextField extends JTextField
{
	private static final long serialVersionUID = 1L;

	public IntegerJTextField(String text, int columns)
	{
		super(new PlainDocument()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void insertString(int offset, String string, AttributeSet attributes) throws BadLocationException
			{
				if (string != null && string.chars().allMatch(Character::isDigit))
				{
					super.insertString(offset, string, attributes);
				}
			}
		}, text, columns);
	}
}
