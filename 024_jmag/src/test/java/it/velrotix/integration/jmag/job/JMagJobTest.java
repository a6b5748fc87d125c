/*
 * Runs the JMAG node through the host against a plain-text project and checks its outputs,
 * warnings, test steps and introspection. It also covers import of a dropped project, old-format
 * nodes and the pool scripts. Most tests build the node with read, which writes the project file
 * and then a geometry of J1 with three inputs and any requested outputs. Because read always
 * writes PROJECT afresh, a test that needs another project rewrites the file after read. Each job
 * is set up through job, so every run gets its own helper and job directory.
 */
package it.velrotix.integration.jmag.job;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.jmag.remote.JMagIntegration;
import it.velrotix.integration.jmag.workflow.JMagNode;
import it.velrotix.integration.jmag.workflow.library.JMagNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JProgressBar;

import nanoxml.XMLElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JMAG node's jobs as the host joins them: read through the module's descriptor, JMagIntegration run on the
 * stand-in cscript (its JMAG-Designer computing a stand-in project): the run, its error path, the test steps, the
 * chooser's introspection, a dropped project, an old node read, the pool's scripts.
 */
@Timeout(60)
public class JMagJobTest
{
	/**
	 * The module's node-manager list, passed to HostRuns whenever a geometry is read or built.
	 */
	public static final URL DESCRIPTOR = JMagNodeManager.class.getResource("/it/velrotix/integration/jmag/nodemanagers.list");

	/**
	 * With read's inputs a = 4 and b = 0.5: r = 4 * 0.5 + 1 = 3, v = [4, 0.5], the part volume P =
	 * 2, and c = [4, 3]. max=5 lets a = 4 pass.
	 */
	public static final String PROJECT = "model M\npart P volume = a * b\ngroup G = P\nstudy S\nparameter a = 2 max=5\n"
		+ "parameter b = 3 cad\nmaterial Steel = X1\nresult r = a * b + 1\nresult v = a; b\ndataset D\ncolumn c = a; r\n";

	/**
	 * Takes, in order, the connector, node id, data class, port name and the port's own id
	 * attributes.
	 */
	private static final String PORT = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.integration.jmag.props.JMagPort'"
		+ " dataclassname='%s' name='%s' %s/></PORT_MAPPING>";

	@TempDir
	Path dir;

	/** @return the node J1 on the project m.jproj, its inputs a = 4, b = 0.5, Steel = X9 and its outputs (name, data class, ids) */
	public static JMagNode read(Path dir, String attributes, String[]... outputs) throws Exception
	{
		Files.writeString(dir.resolve("m.jproj"), PROJECT);
		// All inputs map to connector 1. a and b are real parameters 0 and 1 of model 0, study 0,
		// with b marked as CAD, and Steel is parameter 2, a material passed as a string.
		StringBuilder mappings = new StringBuilder(String.format(PORT, 1, 2, "java.lang.Double", "a", "modelid='0' studyid='0' parameterid='0' iscad='0' paramtype='Real' datatype='scalar'")
			+ String.format(PORT, 1, 3, "java.lang.Double", "b", "modelid='0' studyid='0' parameterid='1' iscad='1' paramtype='Real' datatype='scalar'")
			+ String.format(PORT, 1, 4, "java.lang.String", "Steel", "modelid='0' studyid='0' parameterid='2' materialid='0' iscad='0' paramtype='Material' datatype='string'"));
		StringBuilder nodes = new StringBuilder("<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='In2' datatype='java.lang.Double' value='4'/>"
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='3' name='In3' datatype='java.lang.Double' value='0.5'/>"
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='4' name='In4' datatype='java.lang.String' value='X9'/>"
			+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='3' fromconnector='2' to='1' toconnector='1'/>"
			+ "<EDGE from='4' fromconnector='2' to='1' toconnector='1'/>");
		// Output nodes take ids from 5 upward, one per outputs entry, so two outputs give nodes 5
		// and 6, each fed from J1's connector 3.
		int id = 5;
		for (String[] out : outputs)
		{
			mappings.append(String.format(PORT, 3, id, out[1], out[0], out[2]));
			// %1$d reuses the id for the name and the edge, and id++ moves on only after the id
			// has been formatted.
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.OutputNode' id='%d' name='Out%1$d' datatype='%s'/>"
				+ "<EDGE from='1' fromconnector='3' to='%1$d' toconnector='0'/>", id++, out[1]));
		}
		return (JMagNode) HostRuns.read(DESCRIPTOR, "<GEOMETRY><NODE type='" + JMagNode.class.getName() + "' id='1' name='J1' model='"
			+ dir.resolve("m.jproj").toUri() + "' sleepSeconds='0' " + attributes + ">" + mappings + "</NODE>" + nodes + "</GEOMETRY>",
			dir.toFile()).getNodeFromName("J1");
	}

	private static JMagIntegration job(JMagNode node) throws Exception
	{
		return HostRuns.setUp(HostRuns.helper(node));
	}

	@Test
	void inputsSetTheDesignTableAndPartsResultsAndColumnsComeBack() throws Exception
	{
		JMagNode node = read(dir, "", new String[] { "r", "java.lang.Double", "modelid='0' studyid='0' parameterid='0' datatype='scalar'" },
			new String[] { "v", "[D", "modelid='0' studyid='0' parameterid='1' datatype='vector'" },
			new String[] { "P", "java.lang.Double", "modelid='0' partid='0' datatype='scalar'" },
			new String[] { "G", "java.lang.Double", "modelid='0' groupid='0' datatype='scalar'" },
			new String[] { "c", "[D", "datasetid='0' columnid='0' datatype='vector'" });
		JMagIntegration job = job(node);
		Map<String, Object> outputs = HostRuns.run(job);
		assertEquals(0, outputs.get("status"));
		assertEquals(3.0, (Double) outputs.get("r"), 1e-12);
		assertArrayEquals(new double[] { 4, 0.5 }, (double[]) outputs.get("v"), 1e-12);
		assertEquals(2.0, (Double) outputs.get("P"), 1e-12);
		assertEquals(2.0, (Double) outputs.get("G"), 1e-12);
		assertArrayEquals(new double[] { 4, 3 }, (double[]) outputs.get("c"), 1e-12);
		// the run is saved in the job's copy of the project, the material set as text
		File copy = new File(job.getUriHandler().resolve(job.getJobBean().getJobDir()), "m_tmp.jproj");
		assertTrue(Files.readString(copy.toPath()).contains("material Steel = X9"));
	}

	@Test
	void aWarningStopsTheRunWithItsMessageOnlyWhenWarningsAreErrors() throws Exception
	{
		Files.createDirectories(dir.resolve("w"));
		String[] r = { "r", "java.lang.Double", "modelid='0' studyid='0' parameterid='0' datatype='scalar'" };
		JMagNode tolerant = read(dir.resolve("w"), "", r);
		JMagNode strict = read(dir, "warningAsError='true'", r);
		// Rewritten after both reads, since read writes PROJECT; with max=3 the input a = 4 now
		// raises a warning in both projects.
		for (Path project : new Path[] { dir.resolve("w/m.jproj"), dir.resolve("m.jproj") })
		{
			Files.writeString(project, PROJECT.replace("max=5", "max=3"));
		}
		// Without warningAsError the run still finishes, with r computed from a = 4 as before.
		assertEquals(3.0, (Double) HostRuns.run(job(tolerant)).get("r"), 1e-12);
		Exception error = assertThrows(Exception.class, () -> HostRuns.run(job(strict)));
		assertEquals("runStudy(S): a = 4 is above its maximum 3", error.getMessage().trim());
	}

	@Test
	void theTestStepsGiveTheVersionThenThePartOfTheTestModel() throws Exception
	{
		JMagIntegration job = job(read(dir, ""));
		// Run before step 0, step 1 gives only the version notice; once step 0 has reported the
		// version, step 1 reports the test model's part.
		assertEquals("The test model needs JMAG 11 or later", job.performJobTest(1));
		assertTrue(job.performJobTest(0).startsWith("MajorVersion: 14"));
		assertTrue(job.performJobTest(1).contains("Part value: 0.01"));
	}

	@Test
	void theIntrospectionListsTheDesignTableAndTheOutputs() throws Exception
	{
		JMagNode node = read(dir, "");
		Introspector<?> introspector = (Introspector<?>) node.getNodeManager().getIntrospector(node);
		introspector.loadIntroFile();
		// Registered before the thread starts; it waits for the progress dialog to show an enabled
		// OK button and then clicks it.
		whenShown(dialog -> find(dialog, JProgressBar.class, null) != null
			&& findWhere(dialog, JButton.class, b -> SwingUtils.OK_LABEL.equals(b.getText()) && b.isEnabled()) != null,
			progress -> find(progress, JButton.class, SwingUtils.OK_LABEL).doClick());
		introspector.startIntrospectionThread(null);
		String intro = XMLUtils.toString(introspector.getXMLIntrospection());
		// Each name is a path of model, study, parameter, material, part, group or dataset
		// entries, each with its index in brackets, so Steel appears as parameter 2.
		for (String name : new String[] { "M[0]\\S[0]\\a[0]", "M[0]\\S[0]\\materials\\Steel[2]", "M[0]\\S[0]\\v[1]", "M[0]\\parts\\P[0]",
			"M[0]\\parts\\groups\\G[0]", "D[0]\\c[0]" })
		{
			assertTrue(intro.contains("\"" + name + "\""), name);
		}
	}

	@Test
	void aDroppedProjectBecomesANodeOnIt() throws Exception
	{
		JMagNodeManager manager = new JMagNodeManager();
		File project = dir.resolve("m.jproj").toFile();
		// A name ending in upper-case .JPROJ is refused.
		assertFalse(manager.canImportFile(new File("m.JPROJ")));
		DefaultWorkflowGeometry geometry = (DefaultWorkflowGeometry) read(dir, "").getWorkflowGeometry();
		// The canvas wraps the geometry of a node read just before, so the imported node must turn
		// up in that same geometry.
		JMagNode node = (JMagNode) manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(5, 5), project);
		assertEquals(project.toURI(), node.getModelFile());
		assertTrue(geometry.getNodes().contains(node));
	}

	@Test
	void anOldNodeMapsItsInputsToTheInputConnectorAndItsOutputsToTheOutputOne() throws Exception
	{
		XMLElement geometry = new XMLElement();
		geometry.parseString("<GEOMETRY><NODE type='it.velrotix.procint.workflow.JMagNode' id='1' name='Old' url='file:/models/m.jproj'>"
			+ "<xmlinputintro/><input varid='2' parameter='a'/><output varid='3' parameter='r'/></NODE>"
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='A' datatype='java.lang.Double'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='R' datatype='java.lang.Double'/></GEOMETRY>");
		XMLElement nodeXML = geometry.getChildrenByTagName("NODE").get(0);
		JMagNodeManager manager = new JMagNodeManager();
		assertTrue(manager.canReadNode(geometry, nodeXML));
		// readNode rewrites nodeXML in place, so its children are read back below to check the
		// mappings.
		JMagNode node = (JMagNode) manager.readNode(new XMLGeometry(geometry), HostRuns.geometry(DESCRIPTOR, dir.toFile()), nodeXML);
		assertEquals("/models/m.jproj", node.getModelFile().getPath());
		StringBuilder mappings = new StringBuilder();
		for (XMLElement mapping : nodeXML.getChildren())
		{
			mappings.append(mapping.getName()).append(mapping.getIntAttribute("connector", 0)).append(':').append(mapping.getIntAttribute("nodeid", 0)).append(' ');
		}
		// The input with varid 2 becomes a connector-1 mapping to node 2 and the output with varid
		// 3 a connector-3 mapping to node 3; no other child is left.
		assertEquals("PORT_MAPPING1:2 PORT_MAPPING3:3 ", mappings.toString());
	}

	@Test
	void anOldNodeKeepsAProjectNamedBeyondAsciiAndWithoutAProjectItsMappings() throws Exception
	{
		XMLElement geometry = new XMLElement();
		geometry.parseString("<GEOMETRY><NODE type='it.velrotix.procint.workflow.JMagNode' id='1' name='Old' url='file:/models/r%C3%BCck.jproj'/>"
			+ "<NODE type='it.velrotix.procint.workflow.JMagNode' id='2' name='NoProject'><input varid='3' parameter='a'/></NODE>"
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='3' name='A' datatype='java.lang.Double'/></GEOMETRY>");
		JMagNodeManager manager = new JMagNodeManager();
		XMLElement old = geometry.getChildrenByTagName("NODE").get(0);
		XMLElement noProject = geometry.getChildrenByTagName("NODE").get(1);
		JMagNode node = (JMagNode) manager.readNode(new XMLGeometry(geometry), HostRuns.geometry(DESCRIPTOR, dir.toFile()), old);
		// The url's percent-encoded UTF-8 bytes are decoded, giving ü in the path.
		assertEquals("/models/r\u00fcck.jproj", node.getModelFile().getPath());
		// A node without a url is still read, and its input is mapped to connector 1.
		manager.readNode(new XMLGeometry(geometry), HostRuns.geometry(DESCRIPTOR, dir.toFile()), noProject);
		XMLElement mapping = noProject.getChildren().get(0);
		assertEquals("PORT_MAPPING1:3", mapping.getName() + mapping.getIntAttribute("connector", 0) + ':' + mapping.getIntAttribute("nodeid", 0));
	}

	@Test
	void thePoolScriptsRunAsAPoolOfSeveralInstancesOpensAndCloses() throws Exception
	{
		// The test depends on a pool of more than one instance, so it checks the preference first.
		assertTrue(JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1);
		JMagPoolHandler handler = new JMagPoolHandler();
		// The scripts go into this directory, which is where the test looks for them afterwards.
		handler.setTempDir(dir.toFile());
		handler.initPool();
		handler.disposePool();
		// each script is deleted once cscript has run it
		assertFalse(dir.resolve("initPool.vbs").toFile().exists());
		assertFalse(dir.resolve("disposePool.vbs").toFile().exists());
	}
}
