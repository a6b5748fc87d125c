package it.velrotix.jobagent.integration;

/** Host stand-in: IntegrationServer of the workflow platform, the names of a job's log files. */
public class IntegrationServer
{
	/** Name of the file, in the job log dir, that receives the program's standard output. */
	public static final String STDOUT_FILENAME = "stdout.log";

	/** Name of the file, in the job log dir, that receives the program's standard error. */
	public static final String STDERR_FILENAME = "stderr.log";
}
