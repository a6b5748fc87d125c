/*
 * Runs the NX node's job on text part files written to a temporary directory, through HostRuns as
 * the host does. It checks computed outputs, saved and exported files, error messages, a
 * simulation and the introspection. read() builds node NX1 with one port mapping and one input or
 * output node per parameter. run() keeps the helper so each run's job directory can be deleted
 * after the test, or between two runs within one test.
 */
package it.velrotix.integration.ugsnx.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.ugsnx.workflow.UGSNXNode;
import it.velrotix.integration.ugsnx.workflow.library.UGSNXNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The NX jobs as the host joins them, on the stand-in NX Open over text parts: a run of a part (stored, exported
 * to Parasolid), its error paths, a run of a simulation solved or not, the introspection.
 */
public class UGSNXIntegrationTest
{
	/** A part of the stand-in: inputs a, b and a string, measures s = a * b and p = s + 1. */
	public static final String PART = "a = 2; unit=mm; feature=EXTRUDE(1)\nb = 3\nname = \"x\"\n"
		+ "s = a * b; feature=MEASURE; value=6\np = s + 1; feature=MEASURE; value=7\nbody B 1\n";

	/**
	 * Holds the part files and serves as the workflow directory.
	 */
	@TempDir
	Path dir;

	/**
	 * Set by run and read by deleteJobDir; tests that run twice delete the job directory in
	 * between.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the node NX1 on that file, with inputs {name, value, parttype}, outputs {name, parttype} */
	public static UGSNXNode read(Path dir, String file, String attributes, String[][] inputs, String[]... outputs) throws Exception
	{
		// The file name without its extension, so m.prt gives m, used in each port path
		// NX/m/<name>.
		String leaf = file.substring(0, file.lastIndexOf('.'));
		// Placeholders in order: connector, node id, port name, part leaf, expression name and
		// part type.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.integration.ugsnx.props.UGSNXPort'"
			+ " dataclassname='java.lang.Double' name='%s' path='NX/%s/%s' parttype='%s'/></PORT_MAPPING>";
		StringBuilder node = new StringBuilder("<NODE type='" + UGSNXNode.class.getName() + "' id='1' name='NX1' part='"
			+ dir.resolve(file).toUri() + "' " + attributes + ">");
		StringBuilder data = new StringBuilder();
		// Ids start at 2, after NX1, and run on through the outputs, so inputs a and b and outputs
		// s and p get ids 2, 3, 4 and 5.
		int id = 2;
		for (String[] input : inputs)
		{
			// Inputs map to connector 1 of NX1 and are fed by an InputNode holding the given
			// value.
			node.append(String.format(port, 1, id, input[0], leaf, input[0], input[2]));
			data.append("<NODE type='it.velrotix.procint.workflow.InputNode' id='" + id + "' name='In" + id
				+ "' datatype='java.lang.Double' value='" + input[1] + "'/>");
			id++;
		}
		for (String[] output : outputs)
		{
			// Outputs map to connector 3 and go to OutputNodes.
			node.append(String.format(port, 3, id, output[0], leaf, output[0], output[1]));
			data.append("<NODE type='it.velrotix.procint.workflow.OutputNode' id='" + id + "' name='Out" + id
				+ "' datatype='java.lang.Double'/>");
			id++;
		}
		return (UGSNXNode) HostRuns.read(UGSNXNodeManager.class.getResource("/it/velrotix/integration/ugsnx/nodemanagers.list"),
			"<GEOMETRY>" + node + "</NODE>" + data + "</GEOMETRY>", dir.toFile()).getNodeFromName("NX1");
	}

	private Map<String, Object> run(UGSNXNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void runSetsTheInputsUpdatesTheMeasuresStoresAndExportsThePart() throws Exception
	{
		Files.writeString(dir.resolve("m.prt"), PART);
		Map<String, Object> result = run(read(dir, "m.prt", "storepart='true' exportparasolid='true'",
			new String[][] { { "a", "4", "cad" }, { "b", "5", "cad" } }, new String[] { "s", "cad" }, new String[] { "p", "cad" }));
		assertEquals(0, result.get("status"));
		assertEquals(20.0, result.get("s"));
		assertEquals(21.0, result.get("p"));
		// storepart writes m_copy.prt with the updated measure value, and exportparasolid writes
		// m_copy.x_t; the source part stays unchanged.
		assertTrue(Files.readString(new File(helper.getJobDir(), "m_copy.prt").toPath()).contains("s = a * b; feature=MEASURE; value=20.0"));
		assertEquals("body B of m_copy: a=4.0, b=5.0, s=20.0, p=21.0\n", Files.readString(new File(helper.getJobDir(), "m_copy.x_t").toPath()));
		assertEquals(PART, Files.readString(dir.resolve("m.prt")));
	}

	@Test
	void aNaNInputOrAnUnknownExpressionStopsTheRun() throws Exception
	{
		Files.writeString(dir.resolve("m.prt"), PART);
		// A NaN value for a is rejected, and the message names the input.
		Exception ex = assertThrows(Exception.class, () -> run(read(dir, "m.prt", "", new String[][] { { "a", "NaN", "cad" } })));
		assertEquals(UGSNXNodeManager.getString("ugsnx.job.error.inputisnan") + ": a", ex.getMessage());
		// Clears the first run's job directory before the second run.
		HostRuns.deleteJobDir(helper);
		// c is not an expression of the part, so setting it fails.
		ex = assertThrows(Exception.class, () -> run(read(dir, "m.prt", "", new String[][] { { "c", "1", "cad" } })));
		assertEquals(UGSNXNodeManager.getString("ugsnx.job.error.setinput") + ": c", ex.getMessage());
	}

	@Test
	void aSimulationIsSolvedUnlessTheSolverIsSkipped() throws Exception
	{
		Files.writeString(dir.resolve("m.prt"), PART);
		Files.writeString(dir.resolve("m_fem1.fem"), "n = 2\ncad m.prt\n");
		Files.writeString(dir.resolve("m.sim"), "f = 10\nr = f * s / n; feature=RESULT; value=0\nfem m_fem1.fem\nsolution S\n");
		// The inputs go to three part types: f to the simulation, a to the part and n to the FEM.
		String[][] inputs = { { "f", "3", "sim" }, { "a", "4", "cad" }, { "n", "4", "fem" } };
		// With a = 4 and b = 3, s = 12, so r = f * s / n = 3 * 12 / 4 = 9.
		assertEquals(9.0, run(read(dir, "m.sim", "storepart='true'", inputs, new String[] { "r", "sim" })).get("r"));
		// The simulation file on disk is not changed by the run.
		assertEquals("f = 10\nr = f * s / n; feature=RESULT; value=0\nfem m_fem1.fem\nsolution S\n", Files.readString(dir.resolve("m.sim")));
		HostRuns.deleteJobDir(helper);
		// With skipSolver the result keeps its stored value 0.
		assertEquals(0.0, run(read(dir, "m.sim", "skipSolver='true'", inputs, new String[] { "r", "sim" })).get("r"));
	}

	@Test
	void introspectionListsTheExpressionsInputsAndMeasuresOutputsWithTheirPaths() throws Exception
	{
		Files.writeString(dir.resolve("m.prt"), PART);
		UGSNXNode node = read(dir, "m.prt", "", new String[0][]);
		// The user data directory is created before introspection.
		node.getUsrDataDir().mkdirs();
		Element intro = HostRuns.introspect(node);
		// Only a and b are listed as inputs, not the string name, while the measures s and p are
		// listed as outputs.
		assertEquals(List.of("NX/m/a", "NX/m/b"), paths(XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO")));
		assertEquals(List.of("NX/m/s", "NX/m/p"), paths(XMLUtils.getChildElementByTagName(intro, "OUTPUT_INTRO")));
	}

	private static List<String> paths(Element element)
	{
		// Collects the path attribute of every PARAMETER under the element, at any depth.
		return XMLUtils.getElementsByTagNameRecursively(element, "PARAMETER").stream().map(p -> p.getAttribute("path"))
			.collect(Collectors.toList());
	}
}
