package it.velrotix.util.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/** Host stand-in: TextRowHeader of the workflow platform, the line numbers (1, 2, ...) beside the lines of a text. */
public class TextRowHeader extends JComponent
{
	private static final long serialVersionUID = 1L;

	private final JTextComponent text;

	public TextRowHeader(JTextComponent text)
	{
		this.text = text;
		setFont(text.getFont());
		// lines added or removed change the text's height
		text.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				revalidate();
				repaint();
			}
		});
	}

	/** As wide as the largest line number, as high as the text. */
	@Override
	public Dimension getPreferredSize()
	{
		int lines = text.getDocument().getDefaultRootElement().getElementCount();
		return new Dimension(getFontMetrics(getFont()).stringWidth(String.valueOf(lines)) + 8, text.getHeight());
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Rectangle clip = g.getClipBounds();
		FontMetrics metrics = g.getFontMetrics(getFont());
		Element root = text.getDocument().getDefaultRootElement();
		g.setFont(getFont());
		g.setColor(getForeground());
		for (int line = 0; line < root.getElementCount(); line++)
		{
			try
			{
				Rectangle2D r = text.modelToView2D(root.getElement(line).getStartOffset());
				if (r == null || r.getY() > clip.y + clip.height)
					break;
				String number = String.valueOf(line + 1);
				g.drawString(number, getWidth() - 4 - metrics.stringWidth(number), (int) r.getY() + metrics.getAscent());
			}
			catch (BadLocationException ex)
			{
				break;
			}
		}
	}
}
