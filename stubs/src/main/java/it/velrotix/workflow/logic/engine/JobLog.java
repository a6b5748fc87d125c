package it.velrotix.workflow.logic.engine;

import java.io.File;

/** Host stand-in: JobLog, a run log written to an HTML file: its file, its id and the trail of the logs above it. */
public interface JobLog
{
	File getFile();

	String getID();

	LogBreadcrumb getLogBreadcrumb();
}
