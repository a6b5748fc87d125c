/*
 * Builds a workflow around one Virtual.Lab node from XML and an analysis file in a temporary
 * directory, runs the node's job class as an engine job and checks its output ports. The public
 * read, preferences and restore are reused by the editor tests, and restore puts back only what
 * preferences saved in SAVED.
 */
package it.velrotix.integration.vlab.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.vlab.VLabUtils;
import it.velrotix.integration.vlab.workflow.VLabNode;
import it.velrotix.integration.vlab.workflow.library.VLabNodeManager;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Virtual.Lab node's run as the host joins it: read through the module's descriptor, VLabJob run as an engine job
 * through its launcher and driver on the stand-in cscript (its CATScript engine computing the stand-in analysis).
 */
public class VLabJobTest
{
	/**
	 * Analysis text that read writes as beam.CATAnalysis: parameters A and B, Area = A * B and a
	 * plot entry M\C\P.
	 */
	public static final String ANALYSIS = "A = 2\nB = 3\nArea = A * B\nM\\C\\P = x : x * A\n";

	/**
	 * Preference keys overwritten for the tests; SAVED keeps each one's prior value, null where
	 * none was set, so restore knows whether to remove a key or put it back.
	 */
	private static final String[] KEYS = { "vlab.vlabdir", "vlab.catiadir", "vlab.envfile" };
	private static final Preferences PREFS = Preferences.userNodeForPackage(VLabUtils.class);
	private static final Map<String, String> SAVED = new HashMap<String, String>();

	@TempDir
	Path dir;

	private AbstractJob job;

	/** Points the preferences at this machine (the stand-ins read nothing from them), restored after. */
	@BeforeAll
	public static void preferences()
	{
		for (String key : KEYS)
		{
			SAVED.put(key, PREFS.get(key, null));
			PREFS.put(key, System.getProperty("java.io.tmpdir"));
		}
	}

	@AfterAll
	public static void restore()
	{
		for (String key : KEYS)
		{
			if (SAVED.get(key) == null)
				PREFS.remove(key);
			else
				PREFS.put(key, SAVED.get(key));
		}
	}

	/** @return the node V1 on the analysis beam.CATAnalysis, with the inputs A, B and the outputs (name, data class) */
	public static VLabNode read(Path dir, String[]... outputs) throws Exception
	{
		Files.writeString(dir.resolve("beam.CATAnalysis"), ANALYSIS);
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort' dataclassname='%s' name='%s'/></PORT_MAPPING>";
		StringBuilder nodes = new StringBuilder("<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='In2' datatype='java.lang.Double' value='5'/>"
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='3' name='In3' datatype='java.lang.Double' value='0.5'/>"
			+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='3' fromconnector='2' to='1' toconnector='1'/>");
		// Input mappings on connector 1: node 2 (In2, 5) feeds A and node 3 (In3, 0.5) feeds B, so
		// a run computes Area = 5 * 0.5 = 2.5.
		StringBuilder mappings = new StringBuilder(String.format(port, 1, 2, "java.lang.Double", "A") + String.format(port, 1, 3, "java.lang.Double", "B"));
		// Output nodes take ids from 4 on; each outputs pair is {parameter name, data class name},
		// mapped on connector 3.
		int id = 4;
		for (String[] out : outputs)
		{
			mappings.append(String.format(port, 3, id, out[1], out[0]));
			// %1$d reuses the id for the node's name and the edge target, so the first output is
			// node 4 named Out4; id++ passes 4 and leaves 5 for the next.
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.OutputNode' id='%d' name='Out%1$d' datatype='%s'/>"
				+ "<EDGE from='1' fromconnector='3' to='%1$d' toconnector='0'/>", id++, out[1]));
		}
		return (VLabNode) HostRuns.read(VLabNodeManager.class.getResource("/it/velrotix/integration/vlab/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + VLabNode.class.getName() + "' id='1' name='V1' analysis='" + dir.resolve("beam.CATAnalysis")
			+ "' relative='false' timeout='60'>" + mappings + "</NODE>" + nodes + "</GEOMETRY>", dir.toFile()).getNodeFromName("V1");
	}

	@Test
	void aDroppedAnalysisBecomesANodeOnIt() throws Exception
	{
		VLabNodeManager manager = new VLabNodeManager();
		File analysis = dir.resolve("beam.CATAnalysis").toFile();
		// Neither file exists yet, since read writes the analysis only below, so these two checks
		// differ only in the name's case: the lowercase extension is refused.
		assertFalse(manager.canImportFile(new File("beam.catanalysis")));
		assertTrue(manager.canImportFile(analysis));
		DefaultWorkflowGeometry geometry = (DefaultWorkflowGeometry) read(dir).getWorkflowGeometry();
		// Importing onto a canvas over the same geometry must add the new node to it, at point (5,
		// 5).
		VLabNode node = (VLabNode) manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(5, 5), analysis);
		assertEquals(analysis, node.getAnalysisFile());
		assertTrue(geometry.getNodes().contains(node));
	}

	/**
	 * Creates the manager's job class through its no-argument constructor, sets it up on dir/job
	 * and runs it; the job stays in the field for outputs to read.
	 */
	private EngineEndEvent run(VLabNode node) throws Exception
	{
		job = (AbstractJob) ((VLabNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		job.setup(node, dir.resolve("job").toFile(), "1", "demo");
		return job.execute();
	}

	private Map<String, Object> outputs()
	{
		Map<String, Object> values = new HashMap<String, Object>();
		for (Map.Entry<DataPort, Object> output : job.getOutputDataPorts().entrySet())
		{
			values.put(((NamePort) output.getKey()).getName(), output.getValue());
		}
		return values;
	}

	@Test
	void inputsSetTheAnalysisAndItsParametersAndPlotsComeBack() throws Exception
	{
		EngineEndEvent end = run(read(dir, new String[] { "Area", "java.lang.Double" }, new String[] { "M\\C\\P", "[[D" }));
		assertSame(Port.EXIT_PORT, end.getExitPort());
		Map<String, Object> outputs = outputs();
		assertEquals(2.5, (Double) outputs.get("Area"), 1e-12);
		double[][] plot = (double[][]) outputs.get("M\\C\\P");
		// Eleven plot rows are expected; the last, row 10, pairs x = 10 with x * A = 10 * 5 = 50.
		assertEquals(11, plot.length);
		assertArrayEquals(new double[] { 10, 50 }, plot[10], 1e-12);
		assertTrue(Files.readString(dir.resolve("job/.pid")).startsWith("pid="));
	}

	@Test
	void aParameterTheAnalysisLacksEndsOnTheExceptionPort() throws Exception
	{
		// Volume is no parameter of ANALYSIS, so the run must end on the exception port with the
		// engine marked failed, not throw.
		EngineEndEvent end = run(read(dir, new String[] { "Volume", "java.lang.Double" }));
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
	}
}
