package it.velrotix.frontier.browser;

import javax.swing.JFrame;

/** Host stand-in: FrontierBrowser, the host's main window; none is open here. */
public class FrontierBrowser extends JFrame
{
	private static final long serialVersionUID = 1L;

	/** The open main window: none. */
	public static FrontierBrowser instance;
}
