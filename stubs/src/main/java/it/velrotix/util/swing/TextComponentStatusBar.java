package it.velrotix.util.swing;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.event.ChangeListener;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * Host stand-in: TextComponentStatusBar of the workflow platform, the line below a text editor telling where the caret
 * is, the character set and the line separator of the text.
 */
public class TextComponentStatusBar extends JLabel
{
	private static final long serialVersionUID = 1L;

	private final JTextComponent text;
	private final CharsetManager charsetManager;
	private final LineSeparatorManager lineSeparatorManager;

	public TextComponentStatusBar(JTextComponent text, CharsetManager charsetManager, LineSeparatorManager lineSeparatorManager)
	{
		this.text = text;
		this.charsetManager = charsetManager;
		this.lineSeparatorManager = lineSeparatorManager;
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		ChangeListener refresher = e -> refresh();
		charsetManager.addChangeListener(refresher);
		lineSeparatorManager.addChangeListener(refresher);
		text.addCaretListener(e -> refresh());
		refresh();
	}

	/** Shows "Line l, Column c   charset   separator" for the caret's place (both counted from 1). */
	private void refresh()
	{
		int dot = text.getCaretPosition();
		Element root = text.getDocument().getDefaultRootElement();
		int line = root.getElementIndex(dot);
		int column = dot - root.getElement(line).getStartOffset();
		setText("Line " + (line + 1) + ", Column " + (column + 1) + "   " + charsetManager.getSelectedCharset().name() + "   "
				+ lineSeparatorManager.getLineSeparator().getLabel());
	}
}
