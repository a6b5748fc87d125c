package it.velrotix.util.swing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** Host stand-in: ProgressBarInputStream of the workflow platform, reads a file and shows on a progress bar how much is read. */
public class ProgressBarInputStream extends FilterInputStream
{
	private final JProgressBar progressBar;
	private final long length;
	private long read;

	public ProgressBarInputStream(File file, JProgressBar progressBar) throws IOException
	{
		super(new FileInputStream(file));
		this.progressBar = progressBar;
		this.length = Math.max(1, file.length());
	}

	@Override
	public int read() throws IOException
	{
		int b = super.read();
		advance(b < 0 ? 0 : 1);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException
	{
		int n = super.read(buffer, offset, count);
		advance(Math.max(n, 0));
		return n;
	}

	/** Shows the share read, in percent. */
	private void advance(int n)
	{
		read += n;
		final int percent = (int) (100 * read / length);
		SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
	}
}
