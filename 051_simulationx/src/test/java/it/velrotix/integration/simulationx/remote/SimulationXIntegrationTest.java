/*
 * Runs a SimulationX node end to end, checking a job's results, its errors, its test steps and
 * introspection. The static read helper builds a geometry in which node X1 points at a copy of the
 * sample drive model, with one port mapping, data node and edge for each port spec. It is also
 * used by the editor test. Each test that starts a job first stores its helper, so the AfterEach
 * method can delete the job directory.
 */
package it.velrotix.integration.simulationx.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.simulationx.workflow.SimulationXNode;
import it.velrotix.integration.simulationx.workflow.library.SimulationXNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The SimulationX node's job as the host joins it: read through the module's descriptor, on a copy of the sample model
 * of the drive, opened by the stand-in SimulationX COM server over the JACOB stand-in.
 */
public class SimulationXIntegrationTest
{
	/**
	 * This is the port class given to every port mapping that read builds.
	 */
	private static final String PORT = "it.velrotix.integration.simulationx.props.SimulationXPort";

	@TempDir
	Path dir;

	/**
	 * Tests that only read or introspect leave this unset.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * @param nodeAttributes attributes (name='value', by spaces) set on the node
	 * @param ports each "connector|data class|name|input value|port attributes"
	 * @return the node X1 on dir/drive.isx, a copy of the sample model
	 */
	public static SimulationXNode read(Path dir, String nodeAttributes, String... ports) throws Exception
	{
		// Files.copy throws if drive.isx already exists, so read can be called only once per
		// directory; each test gets a fresh TempDir.
		Files.copy(Paths.get("../start/workflows/simulationx-drive.isx"), dir.resolve("drive.isx"));
		StringBuilder mappings = new StringBuilder(), nodes = new StringBuilder();
		// Id 1 belongs to X1, so the data nodes are numbered from 2 upward, one per port.
		int id = 2;
		for (String port : ports)
		{
			// The fields are split on '|' and all five must be present: split drops trailing empty
			// strings, so a spec without port attributes would fail on p[4].
			String[] p = port.split("\\|");
			// Connector 1 means input; any other connector is taken as an output.
			boolean in = p[0].equals("1");
			mappings.append(String.format("<PORT_MAPPING connector='%s' nodeid='%d'><PORT classname='%s' dataclassname='%s' name='%s' %s/></PORT_MAPPING>",
				p[0], id, PORT, p[1], p[2], p[4]));
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.%s' id='%d' name='%s' datatype='%s' value='%s'/>",
				in ? "InputNode" : "OutputNode", id, p[2], p[1], p[3]));
			// An input edge runs from the data node's connector 2 into X1's connector 1. An output
			// edge runs from X1's connector 3 into the data node's connector 0.
			nodes.append(in ? String.format("<EDGE from='%d' fromconnector='2' to='1' toconnector='1'/>", id)
				: String.format("<EDGE from='1' fromconnector='3' to='%d' toconnector='0'/>", id));
			id++;
		}
		String node = "<NODE type='" + SimulationXNode.class.getName() + "' id='1' name='X1' document='" + dir.resolve("drive.isx").toUri()
			+ "' polling='0.01' " + nodeAttributes + ">";
		// The node attributes are pasted raw into X1's opening tag. The result is looked up by the
		// name X1.
		return (SimulationXNode) HostRuns.read(SimulationXNodeManager.class.getResource("/it/velrotix/integration/simulationx/nodemanagers.list"),
			"<GEOMETRY>" + node + mappings + "</NODE>" + nodes + "</GEOMETRY>", dir.toFile()).getNodeFromName("X1");
	}

	private Map<String, Object> run(SimulationXNode node) throws Exception
	{
		// The helper is stored before setUp, so the job directory is cleaned up even when setUp or
		// the run throws.
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void aRunSetsTheInputsAndReadsStatisticsCurvesAndAllValuesOverTime() throws Exception
	{
		// Matrix values list rows separated by ';', so "1 0; 0 2" is a 2 x 2 matrix. The vector "1
		// 3 5" has the three elements that its dimension attribute states.
		Map<String, Object> out = run(read(dir, "store='true'", "1|java.lang.Double|Torque|20|ident='motor.T'",
			"1|[D|Ratios|1 3 5|ident='gear.ratios' dimension='3'", "1|[[D|Stiffness|1 0; 0 2|ident='shaft.K' dimension='2,2'",
			"1|[[D|Ramp|0 0; 1 0.5; 2 1|ident='motor.ramp'", "1|java.lang.String|On|true|ident='motor.on'",
			"3|java.lang.Double|SpeedLast|0|ident='shaft.speed' value='3'", "3|java.lang.Double|TorqueMax|0|ident='motor.tau' value='1'",
			"3|[D|TopGear|0|ident='gear.out' value='7' dim1='2'", "3|[[D|Stress|0|ident='shaft.stress' value='4'",
			"3|[D|StressYY|0|ident='shaft.stress' value='7' dim1='1' dim2='1'"));
		assertEquals(0, out.get("status"));
		assertEquals(10.0, out.get("SpeedLast"));
		assertEquals(20.0, out.get("TorqueMax"));
		assertArrayEquals(new double[] { 0, 25, 50, 75, 100 }, (double[]) out.get("TopGear"));
		// a 2 x 2 value over time: the time, then one row per element, rows in the order of the indices
		double[][] stress = (double[][]) out.get("Stress");
		// The first row holds the five sample times, and each element row below it has five
		// values.
		assertArrayEquals(new double[] { 0, 0.5, 1, 1.5, 2 }, stress[0]);
		assertArrayEquals(new double[] { 0, 2.5, 10, 22.5, 40 }, stress[1]);
		assertArrayEquals(new double[5], stress[2]);
		// StressYY has dim1 1 and dim2 1 and matches row 4, which is 1 + 1 * 2 + 1 when indices
		// count from zero in row-major order.
		assertArrayEquals((double[]) out.get("StressYY"), stress[4]);
		// With store='true' the model is kept in the job directory, and the Torque input 20 is
		// written there as 20.0.
		assertTrue(Files.readString(new File(helper.getJobDir(), "drive.isx").toPath()).contains("value=\"20.0\""));
	}

	@Test
	void aParameterTheModelLacksFailsTheRun() throws Exception
	{
		// motor.Tx is missing from the model. The message names it with the model's prefix, Drive.
		Exception ex = assertThrows(Exception.class, () -> run(read(dir, "", "1|java.lang.Double|Torque|20|ident='motor.Tx'")));
		assertTrue(ex.getMessage().contains(SimulationXNodeManager.getString("simulationx.error.parameter.found") + " Drive.motor.Tx"));
	}

	@Test
	void aFailedSimulationIsStartedOnceMoreThenReported() throws Exception
	{
		// The Torque input is given as the String "high". The run must end with the message the
		// manager holds for that run status.
		Exception ex = assertThrows(Exception.class, () -> run(read(dir, "", "1|java.lang.String|Torque|high|ident='motor.T'",
			"3|java.lang.Double|TorqueMax|0|ident='motor.tau' value='1'")));
		assertTrue(ex.getMessage().endsWith(SimulationXNodeManager.getString("simulationx.run.status.32")));
	}

	@Test
	void testStepsGiveTheVersionAndRunTheBundledModel() throws Exception
	{
		helper = HostRuns.helper(read(dir, ""));
		// The helper is stored before setUp so AfterEach can remove the job directory. disposeJob
		// in finally releases the job even when an assertion fails.
		SimulationXIntegration job = HostRuns.setUp(helper);
		try
		{
			// Step 0 returns the version. Step 1 runs the bundled TestModel and reports its output
			// values.
			assertEquals("3", job.performTest(0));
			assertTrue(job.performTest(1).contains("TestModel.function1.y = 10.0"));
		}
		finally
		{
			job.disposeJob();
		}
	}

	@Test
	void introspectionListsParametersAsInputsAndVariablesWithTheirStatisticsAndCurvesAsOutputs() throws Exception
	{
		SimulationXNode node = read(dir, "");
		node.getUsrDataDir().mkdirs();
		Element intro = HostRuns.introspect(node);
		// assertEquals on lists also checks the order. g is listed even though no port maps it.
		assertEquals(List.of("motor.T=scalar", "motor.on=scalar", "motor.ramp=matrix", "gear.ratios=vector", "shaft.K=matrix", "g=scalar"),
			parameters(XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO"), "ident", "datatype"));
		List<String> outputs = parameters(XMLUtils.getChildElementByTagName(intro, "OUTPUT_INTRO"), "name", "value");
		// containsAll ignores order and any other entries, and the supplier prints the whole list
		// only when the check fails.
		assertTrue(outputs.containsAll(List.of("tau[Time]=7", "tau[1]=7", "tau=4", "out[3]=7", "stress[2,2]=7", "stress[1,2]=7", "phi=4", "t[1]=7")), outputs::toString);
		// Six outputs must carry the label the manager gives to RMS values.
		assertEquals(6, outputs.stream().filter(o -> o.startsWith(SimulationXNodeManager.getString("simulationx.intro.label.rms_value"))).count());
	}

	/**
	 * Returns key=value for each PARAMETER element below element, in document order. A missing
	 * attribute reads as "", since DOM getAttribute returns an empty string.
	 */
	private static List<String> parameters(Element element, String key, String value)
	{
		return XMLUtils.getElementsByTagNameRecursively(element, "PARAMETER").stream()
			.map(p -> p.getAttribute(key) + "=" + p.getAttribute(value)).collect(Collectors.toList());
	}
}
