package it.velrotix.procint.engine;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Host stand-in: IntegrationHelper of the workflow platform, which makes the bean of a node's job. The plug-in
 * fills its own bean (newBean, configureBean); initBean adds what the host knows: the directories, the design,
 * the user and project (the workflow directory's name), and the values of the data nodes mapped on the node's
 * input connector (1) and the ports mapped on its output connector (3). URIs in the bean are absolute file URIs (see relativize), which
 * IntegrationJob.resolve turns back into files.
 */
public abstract class IntegrationHelper<N extends GridApplicationNode>
{
	private static final AtomicInteger DESIGNS = new AtomicInteger();

	protected N applicationNode;
	/** The engine job that runs the node, handed in by the host before it asks for the bean; null in tests and introspections. */
	protected AbstractJob job;
	/** Whether the bean is made for an introspection of the node's model. */
	protected boolean introspection;
	/** What turns the node's files and URIs into the bean's URIs: the helper itself (relativize). */
	protected final IntegrationHelper<N> uriHandler = this;

	private TesterHelperInterface tester;
	protected IntrospectorHelperInterface introspector;
	private String sessionId;
	/** The OS of the host that runs the job. */
	protected OSUtils.OSFamily currentOS = OSUtils.getCurrentOS();
	private File jobDir;

	public IntegrationHelper(N applicationNode)
	{
		this.applicationNode = applicationNode;
	}

	public N getApplicationNode()
	{
		return applicationNode;
	}

	/** @return a new bean holding the node's settings */
	public abstract IntegrationJobBean newBean() throws Exception;

	/** Hook to complete the bean once the job's host is known. */
	public void configureBean(IntegrationJobBean bean) throws Exception
	{
	}

	/** @return the titles of the test steps, one per step of the job's performTest */
	public String[] getTestSet()
	{
		return new String[0];
	}

	/** @return where the job runs */
	public JobDispatcher.ExecutionMode getExecutionMode()
	{
		return JobDispatcher.ExecutionMode.LOCAL_MODE;
	}

	/** @return a new bean from newBean, completed by configureBean */
	public IntegrationJobBean getBean() throws Exception
	{
		IntegrationJobBean bean = newBean();
		configureBean(bean);
		return bean;
	}

	/** @return the job's directory: the test's or the introspection's, otherwise a new one in the node's temp dir */
	public File getJobDir()
	{
		if (tester != null)
		{
			return tester.getTestDir();
		}
		if (introspector != null)
		{
			return introspector.getIntrospectionDir();
		}
		if (jobDir == null)
		{
			jobDir = IOUtils.createTempDir(applicationNode.getTempDir(), "job", false);
		}
		return jobDir;
	}

	/** @return the job's directory for temporary files (the test's or the introspection's, else tmp in the job directory) */
	public File getTempDir()
	{
		return tester != null ? tester.getTestTempDir()
			: introspector != null ? introspector.getIntrospectionTempDir() : new File(getJobDir(), "tmp");
	}

	/** Fills the bean with the job's directories (made here), design, user, project, node manager and ports. */
	public void initBean(IntegrationJobBean bean) throws Exception
	{
		File dir = getJobDir();
		File logDir = tester != null ? tester.getTestLogDir()
			: introspector != null ? introspector.getIntrospectionLogDir() : new File(dir, "log");
		File tmpDir = tester != null ? tester.getTestTempDir()
			: introspector != null ? introspector.getIntrospectionTempDir() : new File(dir, "tmp");
		for (File d : new File[] { dir, logDir, tmpDir })
		{
			Files.createDirectories(d.toPath());
		}
		bean.setJobDir(relativize(dir));
		bean.setJobLogDir(relativize(logDir));
		bean.setTempDir(relativize(tmpDir));
		bean.setDesignId(String.valueOf(DESIGNS.incrementAndGet()));
		bean.setJobName(applicationNode.getName() + "_" + bean.getDesignId());
		bean.setUserDataDir(relativize(applicationNode.getUsrDataDir()));
		bean.setTempDataDir(relativize(new File(tmpDir, "data")));
		bean.setMode(getExecutionMode());
		bean.setUserName(System.getProperty("user.name"));
		bean.setProjectName(getProjectName());
		bean.setNodeManagerKey(getNodeManagerKey());
		bean.setNodeName(applicationNode.getName());
		if (introspector != null)
		{
			bean.setIntrospectionFile(relativize(introspector.getIntrospectionResultFile()));
			bean.setIntrospectionSignature(introspector.computeSignature());
		}
		bean.getInputPorts().clear();
		bean.getInputPorts().putAll(applicationNode.getDataPorts(1, true));
		bean.getOutputPorts().clear();
		bean.getOutputPorts().putAll(applicationNode.getDataPorts(3, false));
	}

	/** @return the name of the workflow's directory, "" when it has none */
	private String getProjectName()
	{
		File workflowDir = applicationNode.getWorkflowGeometry().getTempDir();
		return workflowDir == null ? "" : workflowDir.getAbsoluteFile().getName();
	}

	/** @return the absolute file URI of the file */
	public URI relativize(File file)
	{
		return file == null ? null : file.getAbsoluteFile().toURI();
	}

	/** @return the absolute file URI of the file that the node's URI names */
	public URI relativize(URI uri) throws Exception
	{
		return uri == null ? null : relativize(applicationNode.getUriHandler().resolve(uri));
	}

	/** @return the key by which the job dispatcher finds the node's manager: its class name */
	public String getNodeManagerKey()
	{
		return applicationNode.getNodeManager().getClass().getName();
	}

	public void setJob(AbstractJob job)
	{
		this.job = job;
	}

	public void setTester(TesterHelperInterface tester)
	{
		this.tester = tester;
	}

	/** @return whether the bean is made for an introspection */
	public boolean isIntrospection()
	{
		return introspection;
	}

	public void setIntrospector(IntrospectorHelperInterface introspector)
	{
		this.introspector = introspector;
		introspection = introspector != null;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/** Sets the OS of the host that runs the job. */
	public void setOSType(OSUtils.OSFamily osType)
	{
		this.currentOS = osType;
	}
}
