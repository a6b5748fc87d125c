package it.velrotix.jobagent.dispatcher.log;

import java.util.logging.Level;

/** Host stand-in: IntegrationLogger of the workflow platform, where a job sends its log messages. */
public interface IntegrationLogger
{
	void log(Level level, String message);

	default void info(String message)
	{
		log(Level.INFO, message);
	}

	default void warning(String message)
	{
		log(Level.WARNING, message);
	}
}
