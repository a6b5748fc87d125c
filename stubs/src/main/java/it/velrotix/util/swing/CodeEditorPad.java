package it.velrotix.util.swing;

import it.velrotix.util.LineSeparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.jidesoft.editor.language.LanguageSpec;

/**
 * Host stand-in: CodeEditorPad of the workflow platform, a plain text editor for a script in a modal dialog, with the
 * file's charset and line separator to choose and a tree of variables whose names a double click inserts.
 */
public class CodeEditorPad
{
	/** What showScriptPad returns when the user pressed OK. */
	public static final int OK_OPTION = 1;
	public static final int CANCEL_OPTION = 0;

	private final LanguageSpec languageSpec;
	private final JTextArea textArea = new JTextArea(30, 80);
	private final JComboBox<Charset> charsetBox = new JComboBox<Charset>(
			Charset.availableCharsets().values().toArray(new Charset[0]));
	private final JComboBox<LineSeparator> separatorBox = new JComboBox<LineSeparator>(LineSeparator.values());
	private final JTree variables;
	private int result;

	public CodeEditorPad(LanguageSpec languageSpec, TreeModel variablesModel)
	{
		this.languageSpec = languageSpec;
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		charsetBox.setSelectedItem(StandardCharsets.UTF_8);
		// until set, the text is written with this platform's line separator
		separatorBox.setSelectedItem(LineSeparator.getLineSeparator(System.lineSeparator()));
		variables = new JTree(variablesModel);
		for (int row = 0; row < variables.getRowCount(); row++)
			variables.expandRow(row);
		variables.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				TreePath path = variables.getPathForLocation(e.getX(), e.getY());
				if (e.getClickCount() == 2 && path != null && variables.getModel().isLeaf(path.getLastPathComponent()))
					textArea.replaceSelection(path.getLastPathComponent().toString());
			}
		});
	}

	/** An editor of plain text, with no variables. */
	public CodeEditorPad()
	{
		this(new LanguageSpec("", null, null, null, null), null);
	}

	/** An editor for the language of this name. */
	public CodeEditorPad(String language, TreeModel variablesModel)
	{
		this(new LanguageSpec(language, null, null, null, null), variablesModel);
	}

	public void setLineSeparator(LineSeparator lineSeparator)
	{
		separatorBox.setSelectedItem(lineSeparator);
	}

	public LineSeparator getLineSeparator()
	{
		return (LineSeparator) separatorBox.getSelectedItem();
	}

	public Charset getCharset()
	{
		return (Charset) charsetBox.getSelectedItem();
	}

	/** Reads the file, in this charset, into the editor. */
	public void openFile(Component parent, File file, Charset charset) throws IOException
	{
		charsetBox.setSelectedItem(charset);
		textArea.setText(new String(Files.readAllBytes(file.toPath()), charset).replace("\r\n", "\n"));
		textArea.setCaretPosition(0);
	}

	/** Writes the text to the file in this charset, each line ended by this separator; makes the file's folder if missing. */
	public void saveFile(Component parent, File file, Charset charset, LineSeparator lineSeparator) throws IOException
	{
		Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
		Files.write(file.toPath(), textArea.getText().replace("\n", lineSeparator.getSeparator()).getBytes(charset));
	}

	/** Empties the editor. */
	public void clear()
	{
		textArea.setText("");
	}

	/**
	 * Shows the editor in a modal dialog.
	 *
	 * @param key names the dialog
	 * @return OK_OPTION when the user pressed OK, CANCEL_OPTION otherwise
	 */
	public int showScriptPad(Component parent, String title, String key)
	{
		Window owner = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		final JDialog dialog = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setName(key);
		result = CANCEL_OPTION;
		JButton ok = new JButton(SwingUtils.OK_LABEL);
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result = OK_OPTION;
				dialog.dispose();
			}
		});
		JButton cancel = new JButton(SwingUtils.CANCEL_LABEL);
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(new JLabel(languageSpec.getName()));
		south.add(charsetBox);
		south.add(separatorBox);
		south.add(ok);
		south.add(cancel);
		dialog.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(variables), new JScrollPane(textArea)),
				BorderLayout.CENTER);
		dialog.add(south, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return result;
	}
}
