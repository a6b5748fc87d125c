package it.velrotix.procint.engine;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: the log of one engine job, the warnings and errors it reports to the host. */
public class JobLog
{
	private final List<String> messages = new ArrayList<String>();

	public void addWarningMessage(String message)
	{
		messages.add("WARNING: " + message);
	}

	public void addErrorMessage(String message)
	{
		messages.add("ERROR: " + message);
	}

	/** Adds a line that the job's program printed, as it is. */
	public void addOutputMessage(String message)
	{
		messages.add(message);
	}

	/** @return the messages, each with its level first */
	public List<String> getMessages()
	{
		return messages;
	}
}
