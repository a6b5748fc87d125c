package it.velrotix.util.swing;

import java.io.File;
import java.io.Writer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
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

	/** @return a writer whose lines are published as INFO records (a program's output) */
	public Writer getOutWriter()
	{
		return new LineWriter(Level.INFO);
	}

	/** @return a writer whose lines are published as WARNING records (a program's error output) */
	public Writer getErrWriter()
	{
		return new LineWriter(Level.WARNING);
	}

	/** Publishes each line written to it as one record of its level. */
	private class LineWriter extends Writer
	{
		private final Level level;
		private final StringBuilder line = new StringBuilder();

		LineWriter(Level level)
		{
			this.level = level;
		}

		@Override
		public synchronized void write(char[] chars, int offset, int length)
		{
			for (int i = offset; i < offset + length; i++)
			{
				if (chars[i] == '\n')
				{
					publish(new LogRecord(level, line.toString()));
					line.setLength(0);
				}
				else if (chars[i] != '\r')
					line.append(chars[i]);
			}
		}

		@Override
		public void flush()
		{
		}

		@Override
		public synchronized void close()
		{
			if (line.length() > 0)
				publish(new LogRecord(level, line.toString()));
			line.setLength(0);
		}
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
