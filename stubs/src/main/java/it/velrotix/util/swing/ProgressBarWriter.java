package it.velrotix.util.swing;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** Host stand-in: ProgressBarWriter of the workflow platform, writes through and shows on a progress bar how much is written. */
public class ProgressBarWriter extends FilterWriter
{
	private final JProgressBar progressBar;
	private long written;

	public ProgressBarWriter(Writer out, JProgressBar progressBar)
	{
		super(out);
		this.progressBar = progressBar;
	}

	@Override
	public void write(int c) throws IOException
	{
		super.write(c);
		advance(1);
	}

	@Override
	public void write(char[] buffer, int offset, int count) throws IOException
	{
		super.write(buffer, offset, count);
		advance(count);
	}

	@Override
	public void write(String text, int offset, int count) throws IOException
	{
		super.write(text, offset, count);
		advance(count);
	}

	/** The length to come is unknown: the bar tells the characters written. */
	private void advance(int n)
	{
		written += n;
		final String shown = written + " characters";
		SwingUtilities.invokeLater(() -> {
			progressBar.setStringPainted(true);
			progressBar.setString(shown);
		});
	}
}
