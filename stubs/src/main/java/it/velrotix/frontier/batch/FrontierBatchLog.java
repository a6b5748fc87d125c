package it.velrotix.frontier.batch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.logging.Level;

/** Host stand-in: FrontierBatchLog, the HTML log of a batch run: one line a message, written to the file it was made with. */
public class FrontierBatchLog implements it.velrotix.workflow.logic.engine.JobLog
{
	private final PrintWriter out;
	private final Level level;
	private final File file;
	private final it.velrotix.workflow.logic.engine.LogBreadcrumb breadcrumb = new it.velrotix.workflow.logic.engine.LogBreadcrumb(null);

	public FrontierBatchLog(File file, File[] breadCrumb, Level level) throws FileNotFoundException
	{
		this.out = new PrintWriter(file);
		this.level = level;
		this.file = file;
		for (File log : breadCrumb == null ? new File[0] : breadCrumb)
		{
			breadcrumb.add(log);
		}
		breadcrumb.add(file);
		out.println("<html><body><pre>");
		out.flush();
	}

	public Level getLevel()
	{
		return level;
	}

	public synchronized void addMessage(String message)
	{
		out.println(message);
		out.flush();
	}

	public void addErrorMessage(String message)
	{
		addMessage("ERROR - " + message);
	}

	public void addWarningMessage(String message)
	{
		addMessage("WARNING - " + message);
	}

	public void addLicenseMessage(String message)
	{
		addMessage("LICENSE - " + message);
	}

	public void addSaveProject(String path)
	{
		addMessage("SAVED - " + path);
	}

	public synchronized void close()
	{
		out.println("</pre></body></html>");
		out.close();
	}

	public File getFile()
	{
		return file;
	}

	public String getID()
	{
		return file.getName();
	}

	public it.velrotix.workflow.logic.engine.LogBreadcrumb getLogBreadcrumb()
	{
		return breadcrumb;
	}
}
