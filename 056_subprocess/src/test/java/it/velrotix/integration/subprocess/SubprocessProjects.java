package it.velrotix.integration.subprocess;

import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The tests' workflow project and the workflows holding a Subprocess node that runs it. */
public final class SubprocessProjects
{
	private static final String DATA = "<NODE type='it.velrotix.procint.workflow.%sNode' id='%d' name='%s' datatype='%s'%s/>";
	private static final String PORT = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='%s' dataclassname='%s' name='%s'%s/></PORT_MAPPING>";

	private SubprocessProjects()
	{
	}

	/**
	 * Writes scale.prj in the folder: a Calculator "Scale" with inputs X, K (1.0, 2.0) and outputs
	 * Y = X * K + 1, T = "X was " + X, then an exit node "Done"; with or without its introspection.
	 */
	public static File project(File dir, boolean introspection) throws IOException
	{
		File prj = new File(dir, "scale.prj");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(prj)))
		{
			entry(zip, "geometry.xml", "<PROJECT><GEOMETRY><NODE type='it.velrotix.integration.calculator.workflow.CalculatorNode' id='1'"
				+ " name='Scale' fork='true' scriptfile='embedded:scriptfile/calculator.js' charset='UTF-8' termination='UNIX' uservar='user' idvar='id'>"
				+ port(1, 2, "it.velrotix.workflow.NamePort", "java.lang.Double", "X", "")
				+ port(1, 3, "it.velrotix.workflow.NamePort", "java.lang.Double", "K", "")
				+ port(3, 4, "it.velrotix.workflow.NamePort", "java.lang.Double", "Y", "")
				+ port(3, 5, "it.velrotix.workflow.NamePort", "java.lang.String", "T", "") + "</NODE>"
				+ data("Input", 2, "X", "java.lang.Double", "1.0") + data("Input", 3, "K", "java.lang.Double", "2.0")
				+ data("Output", 4, "Y", "java.lang.Double", null) + data("Output", 5, "T", "java.lang.String", null)
				+ "<NODE type='it.velrotix.procint.workflow.ExitNode' id='6' name='Done'/>" + edge(2, 2, 1, 1) + edge(3, 2, 1, 1)
				+ edge(1, 3, 4, 0) + edge(1, 3, 5, 0) + edge(1, 2, 6, 0) + "</GEOMETRY></PROJECT>");
			entry(zip, "workflow/nodes/Scale/scriptfile/calculator.js", "Y = X * K + 1;\nT = 'X was ' + X;\n");
			if (introspection)
			{
				entry(zip, "introspection.xml", "<INTROSPECTION><INPUT_INTRO name='Input data'>"
					+ "<PARAMETER name='X' id='X' label='X' datatype='scalar'><VALUE dimensions='1'>1.0</VALUE></PARAMETER>"
					+ "<PARAMETER name='K' id='K' label='K' datatype='scalar'><VALUE dimensions='1'>2.0</VALUE></PARAMETER>"
					+ "</INPUT_INTRO><OUTPUT_INTRO name='Output data'><PARAMETER name='Y' id='Y' label='Y' datatype='scalar'/>"
					+ "</OUTPUT_INTRO></INTROSPECTION>");
			}
		}
		return prj;
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws IOException
	{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/** @return a PORT_MAPPING of the port class; a foreach port has the looptype attribute */
	public static String port(int connector, int nodeId, String portClass, String dataClass, String name, String more)
	{
		return String.format(PORT, connector, nodeId, portClass, dataClass, name, more);
	}

	/** @return a data node of the kind (Input, Output), with the value if not null */
	public static String data(String kind, int id, String name, String dataClass, String value)
	{
		return String.format(DATA, kind, id, name, dataClass, value == null ? "" : " value='" + value + "'");
	}

	public static String edge(int from, int fromConnector, int to, int toConnector)
	{
		return "<EDGE from='" + from + "' fromconnector='" + fromConnector + "' to='" + to + "' toconnector='" + toConnector + "'/>";
	}

	/**
	 * @param attributes the NODE element's attributes after type, id (1) and name
	 * @param body what follows its start tag: its PORT_MAPPINGs, its end tag, the data nodes and the edges
	 * @return the node "Sub" of the workflow, read in the folder through the module's descriptor
	 */
	public static SubprocessNode read(File dir, String attributes, String body) throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.read(SubprocessProjects.class.getResource("/it/velrotix/integration/subprocess/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + SubprocessNode.class.getName() + "' id='1' name='Sub' " + attributes + ">" + body + "</GEOMETRY>", dir);
		return (SubprocessNode) geometry.getNodeFromName("Sub");
	}

	/** Writes the node's loop condition and post-process expression where it keeps them. */
	public static void expressions(SubprocessNode node, String condition, String feedback) throws IOException
	{
		node.getUsrDataDir().mkdirs();
		Files.writeString(new File(node.getUsrDataDir(), SubprocessNode.LOOPCOND_EXPR_ATTR).toPath(), condition);
		Files.writeString(new File(node.getUsrDataDir(), SubprocessNode.FEEDBACK_EXPR_ATTR).toPath(), feedback);
	}
}
