package it.velrotix.util.swing.desktop;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

/** Host stand-in: DesktopOpenAction, opens a file in the application the desktop associates with it. */
public class DesktopOpenAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	private final File file;

	public DesktopOpenAction(File file)
	{
		this.file = file;
	}

	/** Opens the file; a desktop that cannot open files only logs it. */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			Desktop.getDesktop().open(file);
		}
		catch (IOException | UnsupportedOperationException ex)
		{
			Logger.getLogger(DesktopOpenAction.class.getName()).log(Level.WARNING, file.toString(), ex);
		}
	}
}
