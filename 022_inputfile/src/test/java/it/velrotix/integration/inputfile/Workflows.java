package it.velrotix.integration.inputfile;

import it.velrotix.integration.inputfile.workflow.InputFileNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** Reads a workflow the way the start does: node managers from the module's descriptor, nodes from the geometry XML. */
public final class Workflows
{
	private Workflows()
	{
	}

	/** @return the geometry of the XML, whose node files lie below dir */
	public static DefaultWorkflowGeometry read(String geometryXML, File dir) throws Exception
	{
		return HostRuns.read(Workflows.class.getResource("/it/velrotix/integration/inputfile/nodemanagers.list"),
			geometryXML, dir);
	}

	/** @return the Input File node named Deck, with its template written in the node's charset */
	public static InputFileNode deck(DefaultWorkflowGeometry geometry, String template) throws IOException
	{
		InputFileNode node = (InputFileNode) geometry.getNodeFromName("Deck");
		if (template != null)
		{
			node.getInputFile().getParentFile().mkdirs();
			Files.write(node.getInputFile().toPath(), template.getBytes(Charset.forName(node.getCharset())));
		}
		return node;
	}

	/** @return an input data node element */
	public static String input(int id, String name, String datatype, String value, String more)
	{
		return "<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"" + id + "\" name=\"" + name + "\" datatype=\"" + datatype
				+ "\"" + (value == null ? "" : " value=\"" + value + "\"") + " " + more + "/>"
				+ "<EDGE from=\"" + id + "\" fromconnector=\"2\" to=\"1\" toconnector=\"0\"/>";
	}
}
