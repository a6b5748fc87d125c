package it.velrotix.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Host stand-in: ATWindow of the workflow platform, a modal window showing the log of an abortable task run by a thread,
 * with a progress bar, an Abort and a Close button. It stays until Close, unless told not to keep its log: then it
 * closes itself when the task ends.
 */
public class ATWindow
{
	protected final JButton closeButton = new JButton("Close");
	protected final JButton abortButton = new JButton("Abort");

	private final Component parent;
	private final String title;
	private final Icon icon;
	private final File dir;
	private final StatusProgressBar statusProgressBar = new StatusProgressBar();
	private final LogHandler handler = new LogHandler();
	private boolean keepLogOnEnd = true;
	private boolean abortEnabled;
	private boolean running;
	private boolean ended;
	private Thread thread;
	private JDialog dialog;
	private Throwable exception;

	public ATWindow(Component parent, String title)
	{
		this(parent, title, null, null);
	}

	public ATWindow(Component parent, String title, Icon icon)
	{
		this(parent, title, icon, null);
	}

	public ATWindow(Component parent, String title, Icon icon, File dir)
	{
		this.parent = parent;
		this.title = title;
		this.icon = icon;
		this.dir = dir;
		statusProgressBar.setStringPainted(true);
		abortButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (thread != null)
					thread.interrupt();
			}
		});
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (dialog != null)
					dialog.dispose();
			}
		});
	}

	/** Hook to adjust each button of the window before it is shown. */
	protected void customizeButton(JButton button)
	{
	}

	public void setKeepLogOnEnd(boolean keepLogOnEnd)
	{
		this.keepLogOnEnd = keepLogOnEnd;
	}

	public boolean getKeepLogOnEnd()
	{
		return keepLogOnEnd;
	}

	/** Clears the log and the progress bar for a new run. */
	public synchronized void reset()
	{
		handler.clear();
		statusProgressBar.setIndeterminate(false);
		statusProgressBar.setValue(0);
		statusProgressBar.setString("");
		running = false;
		ended = false;
		refreshButtons();
	}

	/** @param exception what made the task fail, for the one who waits for it */
	public synchronized void setException(Throwable exception)
	{
		this.exception = exception;
	}

	/** @return what made the task fail, or null */
	public synchronized Throwable getException()
	{
		return exception;
	}

	public LogHandler getHandler()
	{
		return handler;
	}

	/** @param thread the thread running the task; Abort interrupts it */
	public void setInterruptableThread(Thread thread)
	{
		this.thread = thread;
	}

	public synchronized void setAbortEnabled(boolean abortEnabled)
	{
		this.abortEnabled = abortEnabled;
		refreshButtons();
	}

	/** @return whether Abort interrupted the task's thread */
	public boolean isInterrupted()
	{
		return thread != null && thread.isInterrupted();
	}

	public StatusProgressBar getStatusProgressBar()
	{
		return statusProgressBar;
	}

	/** Called by the task when it starts. */
	public synchronized void startEvent()
	{
		running = true;
		refreshButtons();
	}

	/** Called by the task when it ends: the window closes unless the log is to be kept. */
	public void endEvent()
	{
		final JDialog shown;
		synchronized (this)
		{
			running = false;
			ended = true;
			refreshButtons();
			shown = keepLogOnEnd ? null : dialog;
		}
		if (shown != null)
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					shown.dispose();
				}
			});
	}

	private void refreshButtons()
	{
		final boolean abort = abortEnabled && running;
		final boolean close = !running;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				abortButton.setEnabled(abort);
				closeButton.setEnabled(close);
			}
		});
	}

	/**
	 * Shows the window and returns when it is closed. Without a display it waits for the task's thread instead.
	 */
	public void show()
	{
		if (GraphicsEnvironment.isHeadless())
		{
			try
			{
				if (thread != null)
					thread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			return;
		}
		try
		{
			SwingUtils.runInEventDispatchThread(new Runnable()
			{
				public void run()
				{
					synchronized (ATWindow.this)
					{
						if (ended && !keepLogOnEnd)
							return;
						dialog = createDialog();
					}
					dialog.setVisible(true);
				}
			});
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e)
		{
			throw new IllegalStateException(e.getCause());
		}
	}

	private JDialog createDialog()
	{
		Window owner = parent == null ? null
				: parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		JDialog d = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
		d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		customizeButton(abortButton);
		customizeButton(closeButton);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(abortButton);
		buttons.add(closeButton);
		JPanel south = new JPanel(new BorderLayout());
		south.add(statusProgressBar, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.EAST);
		JScrollPane log = new JScrollPane(handler.getPane());
		log.setPreferredSize(new Dimension(640, 400));
		d.add(new JLabel(dir != null ? dir.getAbsolutePath() : title, icon, JLabel.LEFT), BorderLayout.NORTH);
		d.add(log, BorderLayout.CENTER);
		d.add(south, BorderLayout.SOUTH);
		d.pack();
		d.setLocationRelativeTo(owner);
		return d;
	}
}
