package it.velrotix.textfile.replacerule.gui.swing;

import it.velrotix.textfile.anchor.Anchor;
import it.velrotix.textfile.gui.swing.TemplateTextPane;
import it.velrotix.util.LineSeparator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.swing.JLabel;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Host stand-in: the text pane of the input template editor, a template text pane whose scanner (a caret listener)
 * shows in its position label the line, column and token of the caret.
 */
public class InputTemplateTextPane extends TemplateTextPane
{
	private static final long serialVersionUID = 1L;

	private final JLabel positionLabel = new JLabel(" ");
	private final CaretListener scanner = e -> positionLabel.setText(describe(e.getDot()));

	public InputTemplateTextPane()
	{
		addCaretListener(scanner);
	}

	/**
	 * @return {line, index of the token that the offset is in or touches (else the next one), count of tokens of
	 * the line} of an offset, from 0
	 */
	public int[] tokenPlace(int offset) throws BadLocationException
	{
		int line = getLineOfOffset(offset);
		int start = getLineStartOffset(line);
		String text = getText(start, getLineEndOffset(line) - start);
		return new int[] { line, Anchor.tokenIndex(text, Math.max(0, offset - start - 1)), Anchor.tokens(text).size() };
	}

	private String describe(int offset)
	{
		try
		{
			int[] place = tokenPlace(offset);
			return (place[0] + 1) + ":" + (offset - getLineStartOffset(place[0]) + 1) + "  #" + (place[1] + 1);
		}
		catch (BadLocationException ex)
		{
			return " ";
		}
	}

	/** Writes the template now, each line ended by the separator, in the charset (the last argument is not used). */
	public void saveTemplateSync(File file, LineSeparator lineSeparator, Charset charset, Object progress) throws IOException
	{
		writeText(file, charset, lineSeparator);
	}

	public JLabel getPositionLabel()
	{
		return positionLabel;
	}

	public void removeScannerListener()
	{
		removeCaretListener(scanner);
	}

	/** Drops the text, with its document. */
	public void nullify()
	{
		setDocument(new PlainDocument());
	}
}
