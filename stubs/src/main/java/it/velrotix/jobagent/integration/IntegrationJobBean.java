package it.velrotix.jobagent.integration;

import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.workflow.DataPort;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Host stand-in: IntegrationJobBean of the workflow platform, what a job gets to run: its directories, the
 * design it evaluates, and its input port values and output ports (filled with values by the job).
 */
public class IntegrationJobBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	private URI jobDir;
	private URI jobLogDir;
	private URI tempDir;
	private URI userDataDir;
	private URI tempDataDir;
	private String designId;
	private String userName;
	private String projectName;
	private String nodeManagerKey;
	private String jobName;
	private String nodeName;
	private JobDispatcher.ExecutionMode mode;
	private URI introspectionFile;
	private String introspectionSignature;
	private final LinkedHashMap<DataPort, Object> inputPorts = new LinkedHashMap<DataPort, Object>();
	private final LinkedHashMap<DataPort, Object> outputPorts = new LinkedHashMap<DataPort, Object>();

	public URI getJobDir()
	{
		return jobDir;
	}

	public void setJobDir(URI jobDir)
	{
		this.jobDir = jobDir;
	}

	public URI getJobLogDir()
	{
		return jobLogDir;
	}

	public void setJobLogDir(URI jobLogDir)
	{
		this.jobLogDir = jobLogDir;
	}

	public URI getTempDir()
	{
		return tempDir;
	}

	public void setTempDir(URI tempDir)
	{
		this.tempDir = tempDir;
	}

	/** @return a directory for the job's temporary data */
	public URI getTempDataDir()
	{
		return tempDataDir;
	}

	public void setTempDataDir(URI tempDataDir)
	{
		this.tempDataDir = tempDataDir;
	}

	public void setUserDataDir(URI userDataDir)
	{
		this.userDataDir = userDataDir;
	}

	public URI getUserDataDir()
	{
		return userDataDir;
	}

	/** @return the name of the node the job runs */
	public String getNodeName()
	{
		return nodeName;
	}

	public void setNodeName(String nodeName)
	{
		this.nodeName = nodeName;
	}

	public String getDesignId()
	{
		return designId;
	}

	public void setDesignId(String designId)
	{
		this.designId = designId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getProjectName()
	{
		return projectName;
	}

	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}

	/** @return the key of the node manager whose job runs this bean (the manager's class name) */
	public String getNodeManagerKey()
	{
		return nodeManagerKey;
	}

	public void setNodeManagerKey(String nodeManagerKey)
	{
		this.nodeManagerKey = nodeManagerKey;
	}

	/** @return the job's name: the node's name and the design id */
	public String getJobName()
	{
		return jobName;
	}

	public void setJobName(String jobName)
	{
		this.jobName = jobName;
	}

	/** @return where the job runs (the helper's execution mode) */
	public JobDispatcher.ExecutionMode getMode()
	{
		return mode;
	}

	public void setMode(JobDispatcher.ExecutionMode mode)
	{
		this.mode = mode;
	}

	/** @return where an introspection job writes its result */
	public URI getIntrospectionFile()
	{
		return introspectionFile;
	}

	public void setIntrospectionFile(URI introspectionFile)
	{
		this.introspectionFile = introspectionFile;
	}

	/** @return the signature of the model an introspection job reads, which it writes into its result */
	public String getIntrospectionSignature()
	{
		return introspectionSignature;
	}

	public void setIntrospectionSignature(String introspectionSignature)
	{
		this.introspectionSignature = introspectionSignature;
	}

	/** @return the input ports with their values */
	public HashMap<DataPort, Object> getInputPorts()
	{
		return inputPorts;
	}

	/** @return the output ports with the values the job put (null before) */
	public HashMap<DataPort, Object> getOutputPorts()
	{
		return outputPorts;
	}

	/** Puts the job's output values: each port with its value. */
	public void setOutputPorts(HashMap<DataPort, Object> outputPorts)
	{
		this.outputPorts.putAll(outputPorts);
	}
}
