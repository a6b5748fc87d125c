package it.velrotix.jobagent.dispatcher.log;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Host stand-in: LoggerForwardingHandler of the workflow platform, a handler that passes each record to a logger. */
public class LoggerForwardingHandler extends Handler
{
	private final Logger logger;

	public LoggerForwardingHandler(Logger logger)
	{
		this.logger = logger;
	}

	@Override
	public void publish(LogRecord record)
	{
		logger.log(record);
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void close()
	{
	}
}
