package it.velrotix.util.swing;

import java.awt.Graphics;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.OverlayLayout;

/** Host stand-in: ImageLabelComponent, a component that shows an image scaled to its size (and its children over it). */
public class ImageLabelComponent extends JComponent
{
	private static final long serialVersionUID = 1L;
	private Image image;

	public ImageLabelComponent()
	{
		setLayout(new OverlayLayout(this));
	}

	/** Shows the image of the file. */
	public void setImage(File file)
	{
		image = new ImageIcon(file.getPath()).getImage();
		repaint();
	}

	/** Shows no image. */
	public void clear()
	{
		image = null;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (image != null)
		{
			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
		}
	}
}
