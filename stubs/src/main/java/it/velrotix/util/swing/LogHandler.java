package it.velrotix.util.swing;

import java.io.File;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

/** Host stand-in: LogHandler of the workflow platform, a log handler writing the records as HTML into a pane. */
public class LogHandler extends Handler
{
	private final JEditorPane pane = new JEditorPane("text/html", "");
	private final StringBuilder html = new StringBuilder();

	public LogHandler()
	{
		pane.setEditable(false);
		setFormatter(new LogFormatter());
	}

	/** @return the pane showing the records */
	public JEditorPane getPane()
	{
		return pane;
	}

	/** @return the records published so far, as HTML */
	public synchronized String getText()
	{
		return html.toString();
	}

	/** Drops the records published so far. */
	public synchronized void clear()
	{
		html.setLength(0);
		show("");
	}

	@Override
	public void publish(LogRecord record)
	{
		if (!isLoggable(record))
			return;
		String text;
		synchronized (this)
		{
			html.append(getFormatter().format(record));
			text = html.toString();
		}
		show(text);
	}

	private void show(final String text)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				pane.setText("<html><body>" + text + "</body></html>");
			}
		});
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void close()
	{
	}

	/** One HTML line per record: the level, then the message, which may hold HTML such as anchors. */
	public static class LogFormatter extends Formatter
	{
		@Override
		public String format(LogRecord record)
		{
			String message = formatMessage(record);
			if (record.getThrown() != null)
				message += " " + record.getThrown();
			return "<b>" + record.getLevel().getLocalizedName() + "</b> " + message + "<br>";
		}

		/**
		 * @param fullPath true to show the whole path, false for the file name only
		 * @return an HTML anchor to the file
		 */
		public static String getHTMLAnchor(File file, boolean fullPath)
		{
			return "<a href=\"" + file.toURI() + "\">" + (fullPath ? file.getAbsolutePath() : file.getName()) + "</a>";
		}
	}
}
