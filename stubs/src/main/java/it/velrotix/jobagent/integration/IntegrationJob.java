package it.velrotix.jobagent.integration;

import it.velrotix.jobagent.dispatcher.lock.ForkProcessKeyLock;
import it.velrotix.jobagent.dispatcher.log.IntegrationLogger;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Host stand-in: IntegrationJob of the workflow platform, the job that runs a node's integration. The plug-in
 * implements the hooks (init, setup, start, kill, dispose, isAlive, performTest, introspect); the host
 * drives them through initJob, setupJob, startJob, performJobTest, introspectJob, killJob, disposeJob and
 * disposeAndClean.
 */
public abstract class IntegrationJob<B extends IntegrationJobBean>
{
	private B jobBean;
	private UUID uuid;
	private IntegrationLogger logger;
	private ForkProcessKeyLock lockService;
	private File tempDir;
	private JobLogger integrationLogger;
	private NodeFileURIHandler uriHandler;

	/** Runs the job. @return its exit status */
	protected abstract int start() throws Exception;

	/** Stops a running job. */
	protected abstract void kill() throws Exception;

	/** Releases what the job holds. */
	protected abstract void dispose() throws Exception;

	protected abstract boolean isAlive() throws Exception;

	/** First hook, once the bean is set. */
	protected void init() throws Exception
	{
	}

	/** Second hook, after init. */
	protected void setup() throws Exception
	{
	}

	/** Runs test step number step (as listed by the helper's getTestSet). @return the step's result */
	protected String performTest(int step) throws Exception
	{
		throw new UnsupportedOperationException("no test steps");
	}

	/** Introspects the model. @return the exit status */
	public int introspect() throws Exception
	{
		throw new UnsupportedOperationException("no introspection");
	}

	public B getJobBean()
	{
		return jobBean;
	}

	public void setJobBean(B jobBean)
	{
		this.jobBean = jobBean;
	}

	/** @return the job's logger: its records go to the logger of the job's class and to the one given by initLogger */
	public JobLogger getIntegrationLogger()
	{
		if (integrationLogger == null)
		{
			integrationLogger = new JobLogger();
			integrationLogger.setParent(java.util.logging.Logger.getLogger(getClass().getName()));
			integrationLogger.addHandler(new java.util.logging.Handler()
			{
				public void publish(java.util.logging.LogRecord record)
				{
					if (logger != null)
					{
						logger.log(record.getLevel(), record.getMessage());
					}
				}

				public void flush()
				{
				}

				public void close()
				{
				}
			});
		}
		return integrationLogger;
	}

	/** The job's logger, a java.util.logging logger that is also the host's IntegrationLogger. */
	public static class JobLogger extends java.util.logging.Logger implements IntegrationLogger
	{
		JobLogger()
		{
			super(null, null);
		}
	}

	/** @return the file a URI of the bean names: absolute file URIs as they are, others against the job dir */
	public File resolve(URI uri)
	{
		if (uri == null)
		{
			return null;
		}
		return new File(uri.isAbsolute() ? uri : getJobBean().getJobDir().resolve(uri));
	}

	/** What turns the URIs of the bean into files. */
	public interface URIHandler
	{
		File resolve(URI uri);
	}

	/** @return the handler that resolves the bean's URIs as resolve does, until its own resolvers are set up */
	public NodeFileURIHandler getUriHandler()
	{
		if (uriHandler == null)
		{
			uriHandler = new NodeFileURIHandler(this::resolve);
		}
		return uriHandler;
	}

	/** Creates the job's temp dir: the bean's temp dir, or a new one when the bean names none. */
	public void createTempDir() throws Exception
	{
		tempDir = resolve(getJobBean().getTempDir());
		if (tempDir == null)
		{
			tempDir = Files.createTempDirectory("job").toFile();
		}
		Files.createDirectories(tempDir.toPath());
	}

	/** @return the dir made by createTempDir */
	public File getTempDir()
	{
		return tempDir;
	}

	public void initLogger(IntegrationLogger logger)
	{
		this.logger = logger;
	}

	public void initLockService(ForkProcessKeyLock lockService)
	{
		this.lockService = lockService;
	}

	/** @return the lock service given by initLockService; where none was given, one of the job's id and class */
	public ForkProcessKeyLock getLockService()
	{
		if (lockService == null)
		{
			lockService = new ForkProcessKeyLock(uuid, getClass());
		}
		return lockService;
	}

	/** Gives the job its id. */
	public void initJob(UUID uuid)
	{
		this.uuid = uuid;
	}

	public UUID getUuid()
	{
		return uuid;
	}

	/** Sets the bean, then runs init and setup. */
	public void setupJob(B bean) throws Exception
	{
		setJobBean(bean);
		init();
		setup();
	}

	public int startJob() throws Exception
	{
		return start();
	}

	public String performJobTest(int step) throws Exception
	{
		return performTest(step);
	}

	public int introspectJob() throws Exception
	{
		return introspect();
	}

	public void killJob() throws Exception
	{
		kill();
	}

	public void disposeJob() throws Exception
	{
		dispose();
	}

	/** Disposes the job, then deletes its temp dir. */
	public void disposeAndClean() throws Exception
	{
		try
		{
			dispose();
		}
		finally
		{
			IOUtils.deleteTree(tempDir);
		}
	}
}
