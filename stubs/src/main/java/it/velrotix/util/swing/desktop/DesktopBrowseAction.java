package it.velrotix.util.swing.desktop;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

/** Host stand-in: DesktopBrowseAction, shows a URI (a folder's, a web page's) in the desktop's browser. */
public class DesktopBrowseAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	private final URI uri;

	public DesktopBrowseAction(URI uri)
	{
		this.uri = uri;
	}

	/** Browses the URI; a desktop that cannot browse only logs it. */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			Desktop.getDesktop().browse(uri);
		}
		catch (IOException | UnsupportedOperationException ex)
		{
			Logger.getLogger(DesktopBrowseAction.class.getName()).log(Level.WARNING, uri.toString(), ex);
		}
	}
}
