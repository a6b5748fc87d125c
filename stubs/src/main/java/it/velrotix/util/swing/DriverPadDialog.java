package it.velrotix.util.swing;

import it.velrotix.util.LineSeparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Host stand-in: DriverPadDialog of the workflow platform, a modal text editor for a node's driver script with its
 * charset and line separator; showDialog answers SAVE_OPTION, CANCEL_OPTION or DEFAULT_OPTION (restore the default driver).
 */
public class DriverPadDialog extends JideCodeEditorPad
{
	private static final long serialVersionUID = 1L;

	public static final int SAVE_OPTION = 1;
	public static final int CANCEL_OPTION = 2;
	public static final int DEFAULT_OPTION = 3;

	private final String title;
	private int result;

	public DriverPadDialog(String title, String charset, LineSeparator lineSeparator)
	{
		this.title = title;
		setCharset(charset);
		setLineSeparator(lineSeparator);
	}

	/** Reads the file, in this charset, into the editor. */
	public void openFile(Component parent, File file, Charset charset) throws IOException
	{
		setCharset(charset.name());
		getEditor().setText(new String(Files.readAllBytes(file.toPath()), charset).replace("\r\n", "\n"));
		getEditor().setCaretPosition(0);
	}

	/** Writes the text to the file in this charset, each line ended by this separator. */
	public void saveFile(Component parent, File file, Charset charset, LineSeparator lineSeparator) throws IOException
	{
		Files.write(file.toPath(), getEditor().getText().replace("\n", lineSeparator.getSeparator()).getBytes(charset));
	}

	/** Shows the editor in a modal dialog; @return the option of the button pressed (CANCEL_OPTION when closed) */
	public int showDialog(Component parent)
	{
		Window owner = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		dialog = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
		result = CANCEL_OPTION;
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(getToolBar());
		String[] labels = { SwingUtils.OK_LABEL, SwingUtils.CANCEL_LABEL, "Default" };
		for (int i = 0; i < labels.length; i++)
		{
			final int option = i + 1;
			JButton button = new JButton(labels[i]);
			button.addActionListener(e -> {
				result = option;
				dialog.dispose();
			});
			south.add(button);
		}
		dialog.setJMenuBar(getMenuBar());
		dialog.add(this, BorderLayout.CENTER);
		dialog.add(south, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return result;
	}
}
