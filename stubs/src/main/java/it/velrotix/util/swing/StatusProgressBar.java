package it.velrotix.util.swing;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** Host stand-in: StatusProgressBar of the workflow platform, the progress bar of a status line, showing its text. */
public class StatusProgressBar extends JProgressBar
{
	private static final long serialVersionUID = 1L;

	public StatusProgressBar()
	{
		setStringPainted(true);
	}

	/** A bar from min to max. */
	public StatusProgressBar(int min, int max)
	{
		super(min, max);
		setStringPainted(true);
	}

	/**
	 * Job and tester threads call this while the window is built: the change, which adds or drops the bar's
	 * listeners, is made in the event thread.
	 */
	@Override
	public void setIndeterminate(final boolean newValue)
	{
		if (SwingUtilities.isEventDispatchThread())
			super.setIndeterminate(newValue);
		else
			SwingUtilities.invokeLater(() -> super.setIndeterminate(newValue));
	}

	/** One step more. */
	public void incValue()
	{
		setValue(getValue() + 1);
	}

	/** Back to the start: no steps, no text. */
	public void reset()
	{
		setValue(getMinimum());
		setString("");
	}
}
