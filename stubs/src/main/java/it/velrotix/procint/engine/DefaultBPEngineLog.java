package it.velrotix.procint.engine;

import it.velrotix.util.StringUtils;
import it.velrotix.workflow.logic.engine.JobLog;
import it.velrotix.workflow.logic.engine.LogBreadcrumb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.logging.Level;

/**
 * Host stand-in: DefaultBPEngineLog, the HTML run log of one process run: a file holding one line
 * per message at or above the log level, and a link to the log it reports into.
 */
public class DefaultBPEngineLog implements BPEngineLog
{
	private final String id;
	private final File file;
	private final Level level;
	private final LogBreadcrumb breadcrumb;
	private PrintWriter writer;

	/** @param parent the log this one reports into, or null for a design's top log */
	public DefaultBPEngineLog(String id, File file, JobLog parent, Level level) throws FileNotFoundException
	{
		this.id = id;
		this.file = file;
		this.level = level;
		breadcrumb = new LogBreadcrumb(parent == null ? null : parent.getLogBreadcrumb());
		if (parent != null)
		{
			breadcrumb.add(parent.getFile());
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		writer = new PrintWriter(new FileOutputStream(file), true);
		writer.println("<HTML><HEAD><TITLE>" + StringUtils.toHTML(id) + "</TITLE></HEAD><BODY>");
		writer.println(breadcrumb.generateBreadcrumb(file) + "<pre>");
	}

	public String getID()
	{
		return id;
	}

	public File getFile()
	{
		return file;
	}

	public LogBreadcrumb getLogBreadcrumb()
	{
		return breadcrumb;
	}

	public synchronized void addMessage(String message)
	{
		if (writer != null && level.intValue() <= Level.INFO.intValue())
		{
			writer.println(StringUtils.toHTML(message));
		}
	}

	public synchronized void addErrorMessage(String message, Throwable ex)
	{
		if (writer != null)
		{
			writer.println("<font color=red>" + StringUtils.toHTML(message + (ex == null ? "" : ": " + ex)) + "</font>");
		}
	}

	/** Ends the file; what is added later is dropped. */
	public synchronized void close()
	{
		if (writer != null)
		{
			writer.println("</pre></BODY></HTML>");
			writer.close();
			writer = null;
		}
	}
}
