package it.velrotix.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Host stand-in: FindDialog of the workflow platform, asks the text to find in an editor and whether case must match. */
public class FindDialog
{
	private final JTextField textToFind = new JTextField(24);
	private final JCheckBox matchCase = new JCheckBox("Match case");

	/** @return 1 when the user asks to find a text, 0 when cancelled or the text is empty; the last answers are kept */
	public int showDialog(Component parent)
	{
		JPanel panel = new JPanel(new BorderLayout(4, 4));
		panel.add(textToFind, BorderLayout.CENTER);
		panel.add(matchCase, BorderLayout.SOUTH);
		int answer = JOptionPane.showConfirmDialog(parent, panel, "Find", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		return answer == JOptionPane.OK_OPTION && !textToFind.getText().isEmpty() ? 1 : 0;
	}

	public String getTextToFind()
	{
		return textToFind.getText();
	}

	public boolean isMatchCase()
	{
		return matchCase.isSelected();
	}
}
