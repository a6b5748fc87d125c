package it.velrotix.textfile.gui.swing;

import com.jidesoft.editor.CodeEditor;

import it.velrotix.util.LineSeparator;
import it.velrotix.util.swing.CharsetManager;
import it.velrotix.util.swing.FindDialog;
import it.velrotix.util.swing.SwingUtils;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultHighlighter;
import javax.swing.undo.UndoManager;

/**
 * Host stand-in: the text pane shared by the input and output template editors: a code editor with undo and redo,
 * cut, copy and paste, find (forward, backward, replace), a highlight-all toggle of the text found, its charset
 * manager and a status bar below it.
 */
public class TemplateTextPane extends CodeEditor
{
	private static final long serialVersionUID = 1L;

	private final UndoManager undo = new UndoManager();
	private final CharsetManager charsetManager = new CharsetManager();
	private final JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final FindDialog findDialog = new FindDialog();
	private final DefaultHighlighter.DefaultHighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);
	private ExecutorService executor;

	private final Action undoAction = action(SwingUtils.SCRIPTPAD_UNDO_LABEL, () -> {
		if (undo.canUndo())
			undo.undo();
	});
	private final Action redoAction = action(SwingUtils.SCRIPTPAD_REDO_LABEL, () -> {
		if (undo.canRedo())
			undo.redo();
	});
	private final Action cutAction = named(new DefaultEditorKit.CutAction(), SwingUtils.SCRIPTPAD_CUT_LABEL);
	private final Action copyAction = named(new DefaultEditorKit.CopyAction(), SwingUtils.SCRIPTPAD_COPY_LABEL);
	private final Action pasteAction = named(new DefaultEditorKit.PasteAction(), SwingUtils.SCRIPTPAD_PASTE_LABEL);
	private final Action findAction = action("Find", () -> {
		if (findDialog.showDialog(this) == 1)
			find(true);
	});
	private final Action findNextAction = action("Find next", () -> find(true));
	private final Action findPreviousAction = action("Find previous", () -> find(false));
	private final Action replaceAction = action("Replace", this::replaceFound);
	private final Action highlightAllAction = action("Highlight all", this::highlightAll);

	public TemplateTextPane()
	{
		getDocument().addUndoableEditListener(undo);
		highlightAllAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
		highlightAllAction.addPropertyChangeListener(e -> {
			if (Action.SELECTED_KEY.equals(e.getPropertyName()))
				highlightAll();
		});
	}

	private static Action action(String name, Runnable task)
	{
		return new AbstractAction(name)
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
			{
				task.run();
			}
		};
	}

	private static Action named(Action action, String name)
	{
		action.putValue(Action.NAME, name);
		return action;
	}

	/** Selects the next (or previous) place of the text to find from the caret; beeps where there is none. */
	private void find(boolean forward)
	{
		String text = getText();
		String found = findDialog.getTextToFind();
		if (found.isEmpty())
			return;
		if (!findDialog.isMatchCase())
		{
			text = text.toLowerCase();
			found = found.toLowerCase();
		}
		int at = forward ? text.indexOf(found, getSelectionEnd()) : text.lastIndexOf(found, getSelectionStart() - 1);
		if (at < 0)
			getToolkit().beep();
		else
			select(at, at + found.length());
	}

	/** Replaces the text selected by a find with the text the user gives. */
	private void replaceFound()
	{
		if (getSelectedText() == null && findDialog.showDialog(this) == 1)
			find(true);
		String with = getSelectedText() == null ? null : JOptionPane.showInputDialog(this, "Replace with");
		if (with != null)
			replaceSelection(with);
	}

	/** Highlights every place of the text to find while the action is selected. */
	private void highlightAll()
	{
		getHighlighter().removeAllHighlights();
		String found = findDialog.getTextToFind();
		if (!Boolean.TRUE.equals(highlightAllAction.getValue(Action.SELECTED_KEY)) || found.isEmpty())
			return;
		String text = getText();
		try
		{
			for (int at = text.indexOf(found); at >= 0; at = text.indexOf(found, at + found.length()))
				getHighlighter().addHighlight(at, at + found.length(), painter);
		}
		catch (BadLocationException ex)
		{
			// the text changed meanwhile
		}
	}

	/** Writes the text to the file now, each line ended by the separator. */
	protected void writeText(File file, Charset charset, LineSeparator lineSeparator) throws IOException
	{
		Files.write(file.toPath(), getText().replace("\n", lineSeparator.getSeparator()).getBytes(charset));
	}

	/** Forgets the edits done so far (after a template is loaded). */
	public void discardAllEdits()
	{
		undo.discardAllEdits();
	}

	/** @return this pane: the stand-in's text pane is its code editor */
	public CodeEditor getCodeEditor()
	{
		return this;
	}

	public CharsetManager getCharsetManager()
	{
		return charsetManager;
	}

	/** @return the bar below the text, where editors add their own fields */
	public JPanel getStatusBar()
	{
		return statusBar;
	}

	/** @return the executor that loads templates in the background, null where they load in the caller's thread */
	public ExecutorService getExecutor()
	{
		return executor;
	}

	public void setExecutor(ExecutorService executor)
	{
		this.executor = executor;
	}

	public Action getUndoAction()
	{
		return undoAction;
	}

	public Action getRedoAction()
	{
		return redoAction;
	}

	public Action getCutAction()
	{
		return cutAction;
	}

	public Action getCopyAction()
	{
		return copyAction;
	}

	public Action getPasteAction()
	{
		return pasteAction;
	}

	public Action getFindAction()
	{
		return findAction;
	}

	public Action getFindNextAction()
	{
		return findNextAction;
	}

	public Action getFindPreviousAction()
	{
		return findPreviousAction;
	}

	public Action getReplaceAction()
	{
		return replaceAction;
	}

	public Action getHighlightAllAction()
	{
		return highlightAllAction;
	}
}
