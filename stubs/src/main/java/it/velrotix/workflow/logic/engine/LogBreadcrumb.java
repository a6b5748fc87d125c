package it.velrotix.workflow.logic.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Host stand-in: LogBreadcrumb, the trail of log files from the top run log down to one log. */
public class LogBreadcrumb
{
	private final List<File> files = new ArrayList<File>();

	/** @param parent the trail of the log above, or null for a top log */
	public LogBreadcrumb(LogBreadcrumb parent)
	{
		if (parent != null)
		{
			files.addAll(parent.files);
		}
	}

	/** Adds a log file to the end of the trail. */
	public void add(File file)
	{
		files.add(file);
	}

	/** @return an HTML line of links to the logs of the trail, relative to the folder of the log written */
	public String generateBreadcrumb(File logFile)
	{
		StringBuilder html = new StringBuilder();
		for (File file : files)
		{
			html.append("<a href=\"").append(logFile.getAbsoluteFile().getParentFile().toPath().relativize(file.getAbsoluteFile().toPath()))
				.append("\">").append(file.getName()).append("</a> &gt; ");
		}
		return html.append(logFile.getName()).append("<br>\n").toString();
	}

	/** @return the log files of the trail, top first */
	public List<File> getLogTree()
	{
		return files;
	}
}
