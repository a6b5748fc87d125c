package it.velrotix.util.swing;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

/** Host stand-in: OverwriteConfirmationDialog of the workflow platform, asks before a file is replaced. */
public class OverwriteConfirmationDialog
{
	/** @return true when the user agrees to replace the file */
	public static boolean confirms(Component parent, File file)
	{
		return JOptionPane.showConfirmDialog(parent, file.getAbsolutePath() + " exists. Replace it?", "Replace file",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}
}
