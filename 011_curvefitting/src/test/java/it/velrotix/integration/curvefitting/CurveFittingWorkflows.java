package it.velrotix.integration.curvefitting;

import it.velrotix.integration.curvefitting.props.CurveFittingPort;
import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;

/** Workflows of one curve fitting node with its data nodes, read as the host reads them. */
public final class CurveFittingWorkflows
{
	private final StringBuilder ports = new StringBuilder();
	private final StringBuilder nodes = new StringBuilder();
	private int id = 1;

	/** Adds an input vector (with its size) mapped to a port of these attributes. */
	public CurveFittingWorkflows input(String name, String attributes, String values)
	{
		return data(1, "Input", "[D", name, attributes, " value=\"" + values + "\" dim0size=\"" + values.split(" ").length + "\"", "");
	}

	/** Adds an output data node of that class mapped to a port of these attributes and children. */
	public CurveFittingWorkflows output(String name, String dataClass, String attributes, String children)
	{
		return data(3, "Output", dataClass, name, attributes, "", children);
	}

	/** Adds an output vector node of that size mapped to a port of these attributes. */
	public CurveFittingWorkflows output(String name, int size, String attributes)
	{
		return data(3, "Output", "[D", name, attributes, " dim0size=\"" + size + "\"", "");
	}

	private CurveFittingWorkflows data(int connector, String kind, String dataClass, String name, String attributes,
		String nodeAttributes, String children)
	{
		id++;
		ports.append("<PORT_MAPPING connector=\"" + connector + "\" nodeid=\"" + id + "\"><PORT classname=\""
			+ CurveFittingPort.class.getName() + "\" dataclassname=\"" + dataClass + "\" name=\"" + name + "\" " + attributes
			+ ">" + children + "</PORT></PORT_MAPPING>");
		nodes.append("<NODE type=\"it.velrotix.procint.workflow." + kind + "Node\" id=\"" + id + "\" name=\"" + name
			+ "\" datatype=\"" + dataClass + "\"" + nodeAttributes + "/>");
		nodes.append(connector == 1 ? "<EDGE from=\"" + id + "\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/>"
			: "<EDGE from=\"1\" fromconnector=\"3\" to=\"" + id + "\" toconnector=\"0\"/>");
		return this;
	}

	/** @return the node CurveFitting1 of the workflow, read through the module's descriptor */
	public CurveFittingNode read(File dir) throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.read(
			CurveFittingNodeManager.class.getResource("/it/velrotix/integration/curvefitting/nodemanagers.list"),
			"<GEOMETRY><NODE type=\"" + CurveFittingNode.class.getName() + "\" id=\"1\" name=\"CurveFitting1\">" + ports
				+ "</NODE>" + nodes + "</GEOMETRY>", dir);
		return (CurveFittingNode) geometry.getNodeFromName("CurveFitting1");
	}
}
