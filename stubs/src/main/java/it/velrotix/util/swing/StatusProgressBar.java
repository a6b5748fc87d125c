package it.velrotix.util.swing;

import javax.swing.JProgressBar;

/** Host stand-in: StatusProgressBar of the workflow platform, the progress bar of a status line, showing its text. */
public class StatusProgressBar extends JProgressBar
{
	private static final long serialVersionUID = 1L;

	public StatusProgressBar()
	{
		setStringPainted(true);
	}
}
