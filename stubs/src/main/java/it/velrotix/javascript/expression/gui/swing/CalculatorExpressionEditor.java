package it.velrotix.javascript.expression.gui.swing;

import it.velrotix.util.LineSeparator;
import it.velrotix.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

/**
 * Host stand-in: CalculatorExpressionEditor, the script pad in which a JavaScript script or expression is edited: the
 * text beside the tree of the variables the node offers, in a modal dialog with OK and Cancel.
 */
public class CalculatorExpressionEditor
{
	public static final String TITLE = "Script Pad";

	private final TreeModel variables;
	private final JTextArea text = new JTextArea(20, 60);
	private Charset charset = Charset.defaultCharset();
	private LineSeparator lineSeparator = LineSeparator.getLineSeparator(System.lineSeparator());

	/** @param variables the tree of the variables shown beside the text; null for none */
	public CalculatorExpressionEditor(TreeModel variables)
	{
		this.variables = variables;
		text.setName("script");
	}

	public void setExpression(String expression)
	{
		text.setText(expression);
	}

	public String getExpression()
	{
		return text.getText();
	}

	/** Reads the file, in that charset, into the pad; its first line end gives the line separator. */
	public void openFile(Component parent, File file, Charset charset) throws IOException
	{
		String content = new String(Files.readAllBytes(file.toPath()), charset);
		int end = content.indexOf('\n');
		if (end >= 0)
		{
			lineSeparator = LineSeparator.getLineSeparator(end > 0 && content.charAt(end - 1) == '\r' ? "\r\n" : "\n");
		}
		this.charset = charset;
		text.setText(content.replace("\r\n", "\n"));
	}

	/** Writes the pad's text to the file in that charset, each line ended by the separator. */
	public void saveFile(Component parent, File file, Charset charset, LineSeparator separator) throws IOException
	{
		Files.write(file.toPath(), text.getText().replace("\n", separator.getSeparator()).getBytes(charset));
		this.charset = charset;
		this.lineSeparator = separator;
	}

	/** @return the charset of the file last opened or saved (the platform's before) */
	public Charset getCharset()
	{
		return charset;
	}

	public LineSeparator getLineSeparator()
	{
		return lineSeparator;
	}

	/** Empties the pad. */
	public void clear()
	{
		text.setText("");
	}

	/**
	 * Shows the pad in a modal dialog over the parent's window.
	 * @param key where the host keeps the pad's size, which this stand-in does not
	 * @return 1 when OK closed the pad, 0 otherwise
	 */
	public int showScriptPad(Component parent, String title, String key)
	{
		Window owner = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		final JDialog dialog = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
		final int[] result = { 0 };
		JButton ok = new JButton(SwingUtils.OK_LABEL);
		ok.addActionListener(e -> {
			result[0] = 1;
			dialog.dispose();
		});
		JButton cancel = new JButton(SwingUtils.CANCEL_LABEL);
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JScrollPane script = new JScrollPane(text);
		dialog.add(variables == null ? script
				: new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(new JTree(variables)), script), BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent e)
			{
				text.requestFocusInWindow();
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return result[0];
	}
}
