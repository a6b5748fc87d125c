package it.velrotix.integration.utils;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.library.NodeLibrary;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/** What the tests of the nodes share of the host's part: reading a workflow and running a job-agent node's job. */
public final class HostRuns
{
	private HostRuns()
	{
	}

	/** @return an empty geometry whose node managers are those the descriptor lists, its node files below tempDir (none if null) */
	public static DefaultWorkflowGeometry geometry(URL descriptor, File tempDir)
	{
		NodeLibrary library = new NodeLibrary(true);
		library.addURL(descriptor);
		DefaultWorkflowGeometry geometry = new DefaultWorkflowGeometry(null, library);
		geometry.setTempDir(tempDir);
		return geometry;
	}

	/** @return the geometry of the XML, read through the node managers that the descriptor lists, its node files below tempDir */
	public static DefaultWorkflowGeometry read(URL descriptor, String geometryXml, File tempDir) throws Exception
	{
		DefaultWorkflowGeometry geometry = geometry(descriptor, tempDir);
		XMLElement xml = new XMLElement();
		xml.parseString(geometryXml);
		geometry.parseGeometryElement(xml, null);
		return geometry;
	}

	/** @return the helper that the node's manager gives to make the node's job bean */
	public static IntegrationHelper<?> helper(GridApplicationNode node)
	{
		return ((JobAgentIntegrationNodeManager) node.getNodeManager()).getIntegrationHelper(node);
	}

	/** @return the node's introspection, refreshed by its helper as the host's introspection task refreshes it */
	public static Element introspect(GridApplicationNode node) throws Exception
	{
		Introspector<GridApplicationNode> introspector = new Introspector<GridApplicationNode>(node);
		introspector.refreshIntrospection(Logger.getAnonymousLogger());
		return introspector.getXMLIntrospection();
	}

	/** @return a new job of the helper's node, set up as the host sets it up with the bean that the helper makes and fills */
	@SuppressWarnings("unchecked")
	public static <J extends IntegrationJob<?>> J setUp(IntegrationHelper<?> helper) throws Exception
	{
		JobAgentIntegrationNodeManager manager = (JobAgentIntegrationNodeManager) helper.getApplicationNode().getNodeManager();
		IntegrationJobBean bean = helper.getBean();
		helper.initBean(bean);
		IntegrationJob<IntegrationJobBean> job = (IntegrationJob<IntegrationJobBean>) manager.getIntegrationClass()
			.getConstructor().newInstance();
		job.setupJob(bean);
		return (J) job;
	}

	/** Starts the set-up job and disposes it. @return the output values of its bean by port name, and "status" */
	public static Map<String, Object> run(IntegrationJob<?> job) throws Exception
	{
		Map<String, Object> result = new HashMap<String, Object>();
		try
		{
			result.put("status", job.startJob());
		}
		finally
		{
			job.disposeJob();
		}
		for (Map.Entry<DataPort, Object> output : job.getJobBean().getOutputPorts().entrySet())
		{
			result.put(((NamePort) output.getKey()).getName(), output.getValue());
		}
		return result;
	}

	/** Deletes the job directory of the helper, when there is a helper. */
	public static void deleteJobDir(IntegrationHelper<?> helper)
	{
		if (helper != null)
		{
			IOUtils.deleteTree(helper.getJobDir());
		}
	}
}
