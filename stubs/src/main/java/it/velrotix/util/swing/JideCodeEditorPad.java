package it.velrotix.util.swing;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.language.LanguageSpec;

import it.velrotix.util.LineSeparator;

import java.awt.BorderLayout;
import java.nio.charset.Charset;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;

/**
 * Host stand-in: JideCodeEditorPad of the workflow platform, a panel editing a script in a code editor, with its
 * charset and line separator, a menu bar (Edit: cut, copy, paste; Options: line separator) and a tool bar.
 */
public class JideCodeEditorPad extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** The editor kit that writes a document with the line separator that its EndOfLineStringProperty names. */
	public static class CustomEditorKit extends DefaultEditorKit
	{
		private static final long serialVersionUID = 1L;
	}

	private final CodeEditor editor = new CodeEditor();
	private final CharsetManager charsetManager = new CharsetManager();
	private final JComboBox<LineSeparator> separatorBox = new JComboBox<LineSeparator>(LineSeparator.values());
	private final JMenuBar menuBar = new JMenuBar();
	private final JToolBar toolBar = new JToolBar();
	private LanguageSpec languageSpec;
	/** The dialog the pad is shown in, null when it is shown inside another window. */
	protected JDialog dialog;

	public JideCodeEditorPad()
	{
		super(new BorderLayout());
		add(new JScrollPane(editor), BorderLayout.CENTER);
		JMenu edit = new JMenu(SwingUtils.SCRIPTPAD_EDIT_LABEL);
		edit.add(new DefaultEditorKit.CutAction()).setText(SwingUtils.SCRIPTPAD_CUT_LABEL);
		edit.add(new DefaultEditorKit.CopyAction()).setText(SwingUtils.SCRIPTPAD_COPY_LABEL);
		edit.add(new DefaultEditorKit.PasteAction()).setText(SwingUtils.SCRIPTPAD_PASTE_LABEL);
		JMenu options = new JMenu(SwingUtils.SCRIPTPAD_OPTIONS_LABEL);
		options.add(charsetManager.getCharsetMenu());
		menuBar.add(edit);
		menuBar.add(options);
		toolBar.setFloatable(false);
		toolBar.add(separatorBox);
	}

	public CodeEditor getEditor()
	{
		return editor;
	}

	/** @return the language the editor is set up for, null for plain text */
	public LanguageSpec getLanguageSpec()
	{
		return languageSpec;
	}

	public void setLanguageSpec(LanguageSpec languageSpec)
	{
		this.languageSpec = languageSpec;
	}

	public JMenuBar getMenuBar()
	{
		return menuBar;
	}

	public JToolBar getToolBar()
	{
		return toolBar;
	}

	public Charset getCharset()
	{
		return charsetManager.getSelectedCharset();
	}

	public void setCharset(String charset)
	{
		charsetManager.setSelectedCharset(Charset.forName(charset));
	}

	public LineSeparator getLineSeparator()
	{
		return (LineSeparator) separatorBox.getSelectedItem();
	}

	public void setLineSeparator(LineSeparator lineSeparator)
	{
		separatorBox.setSelectedItem(lineSeparator);
	}

	/** @return the text edited */
	public String getText()
	{
		return editor.getText();
	}

	/** Sets the dialog the pad is shown in, which okAction closes. */
	public void setDialog(JDialog dialog)
	{
		this.dialog = dialog;
	}

	/** Ends the editing with OK: closes the pad's dialog, if any. */
	public void okAction()
	{
		if (dialog != null)
		{
			dialog.dispose();
		}
	}

	/** Empties the editor. */
	public void clear()
	{
		editor.setText("");
	}

	public int getSelectionStart()
	{
		return editor.getSelectionStart();
	}

	public int getSelectionEnd()
	{
		return editor.getSelectionEnd();
	}

	/** Replaces length characters from offset with the text. */
	public void replace(int offset, int length, String text) throws BadLocationException
	{
		editor.getDocument().remove(offset, length);
		editor.getDocument().insertString(offset, text, null);
	}

	/** Puts the caret at the offset. */
	public void setOffset(int offset)
	{
		editor.setCaretPosition(offset);
	}
}
