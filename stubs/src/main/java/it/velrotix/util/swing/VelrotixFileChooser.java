package it.velrotix.util.swing;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.nio.charset.Charset;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;

/**
 * Host stand-in: VelrotixFileChooser of the workflow platform, a file chooser that can share the last directory a
 * file was chosen in with the other sharing choosers.
 */
public class VelrotixFileChooser extends JFileChooser
{
	private static final long serialVersionUID = 1L;

	private static File lastDirectory;

	private boolean shareLastDirectory;
	private JComboBox<String> charsetChoice;

	/** @param flag the host's option for its own file views, which this stand-in has not; starts in the user's directory */
	public VelrotixFileChooser(boolean flag)
	{
	}

	/**
	 * @param currentDirectoryPath where the chooser starts
	 * @param flag the host's option for its own file views, which this stand-in has not
	 */
	public VelrotixFileChooser(String currentDirectoryPath, boolean flag)
	{
		super(currentDirectoryPath);
	}

	/** Whether the chooser starts in, and records, the directory shared by the sharing choosers. */
	public void setShareLastDirectory(boolean share)
	{
		shareLastDirectory = share;
	}

	@Override
	public int showDialog(Component parent, String approveButtonText) throws HeadlessException
	{
		if (shareLastDirectory && lastDirectory != null)
			setCurrentDirectory(lastDirectory);
		int result = super.showDialog(parent, approveButtonText);
		if (shareLastDirectory && result == APPROVE_OPTION)
			lastDirectory = getCurrentDirectory();
		return result;
	}

	/** Offers the character sets in a list beside the files, with this one chosen. */
	public void setCharset(String charset)
	{
		if (charsetChoice == null)
		{
			charsetChoice = new JComboBox<String>(Charset.availableCharsets().keySet().toArray(new String[0]));
			setAccessory(charsetChoice);
		}
		charsetChoice.setSelectedItem(Charset.forName(charset).name());
	}

	/** Offers the character sets in a list beside the files, with this one chosen. */
	public void setCharset(Charset charset)
	{
		setCharset(charset.name());
	}

	/** @return the character set chosen in the list, or the platform's when none was offered */
	public Charset getCharset()
	{
		return charsetChoice == null ? Charset.defaultCharset() : Charset.forName((String) charsetChoice.getSelectedItem());
	}
}
