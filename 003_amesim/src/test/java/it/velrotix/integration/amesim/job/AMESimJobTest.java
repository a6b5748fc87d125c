/*
 * Helpers and tests for the AMESim node's job. read writes MODEL as pump.ame and builds geometry
 * XML in which AM1 gets one InputNode per input and one OutputNode per output. It then loads that
 * XML through the module's descriptor. run builds the manager's job class, sets it up in a job
 * folder and executes it. It keeps the job in a field so the outputs and the log can be read
 * afterwards.
 */
package it.velrotix.integration.amesim.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.amesim.workflow.AMESimNode;
import it.velrotix.integration.amesim.workflow.library.AMESimNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Port;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AMESim node's run as the host joins it: read through the module's descriptor, AMESimJob run as an engine job on the stand-in AMEPilot. */
public class AMESimJobTest
{
	/**
	 * Each line is either param NAME = VALUE or var NAME = EXPRESSION. With speed 3000 and
	 * diameter 0.04, the expected outputs follow from the expressions: flow is 3000 × 2e-5 / 60 =
	 * 0.001, and area is π × 0.04² / 4 = π × 0.0004.
	 */
	public static final String MODEL = "param speed = 1500\nparam diameter = 0.02\nvar flow = speed * 2e-5 / 60\nvar area = pi * diameter**2 / 4\n";

	@TempDir
	Path dir;

	private AbstractJob job;

	/** @return the node AM1 of a workflow on the model pump.ame, with the inputs (port name, value) and the outputs (port names) */
	public static AMESimNode read(Path dir, String attributes, String[][] inputs, String... outputs) throws Exception
	{
		Files.writeString(dir.resolve("pump.ame"), MODEL);
		// Each mapping ties a connector of node 1 to a neighbour node id and a Double port name.
		// Inputs use connector 1 and outputs use connector 3, matching the edges written below.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='java.lang.Double' name='%s'/></PORT_MAPPING>";
		StringBuilder mappings = new StringBuilder();
		StringBuilder nodes = new StringBuilder();
		// Ids start at 2 because the AMESim node itself is id 1. Inputs and outputs share one
		// counter, so with two inputs the first output gets id 4.
		int id = 2;
		for (String[] in : inputs)
		{
			mappings.append(String.format(port, 1, id, in[0]));
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.InputNode' id='%d' name='In%1$d' datatype='java.lang.Double'"
				+ " value='%s'/><EDGE from='%1$d' fromconnector='2' to='1' toconnector='1'/>", id++, in[1]));
		}
		for (String out : outputs)
		{
			mappings.append(String.format(port, 3, id, out));
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.OutputNode' id='%d' name='Out%1$d' datatype='java.lang.Double'/>"
				+ "<EDGE from='1' fromconnector='3' to='%1$d' toconnector='0'/>", id++));
		}
		return (AMESimNode) HostRuns.read(AMESimNodeManager.class.getResource("/it/velrotix/integration/amesim/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + AMESimNode.class.getName() + "' id='1' name='AM1' model='" + dir.resolve("pump.ame") + "' "
			+ attributes + ">" + mappings + "</NODE>" + nodes + "</GEOMETRY>", dir.toFile()).getNodeFromName("AM1");
	}

	private EngineEndEvent run(AMESimNode node) throws Exception
	{
		// The job class comes from the node's manager, so the test runs whatever job the
		// descriptor wires to AMESimNode.
		job = (AbstractJob) ((AMESimNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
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
	void inputsGoToTheModelAndItsVariablesComeBack() throws Exception
	{
		EngineEndEvent end = run(read(dir, "", new String[][] { { "speed", "3000" }, { "diameter", "0.04" } }, "flow", "area"));
		assertEquals(EngineEndEvent.EndType.ENGINE_EXITED, end.getType());
		assertSame(Port.EXIT_PORT, end.getExitPort());
		// The inputs reach the model as name-value lines in pump_.in, in the order given, with
		// each value printed as a double.
		assertEquals("speed 3000.0\ndiameter 0.04\n", Files.readString(dir.resolve("job/pump_.in")));
		Map<String, Object> outputs = outputs();
		assertEquals(0.001, (Double) outputs.get("flow"), 1e-15);
		assertEquals(Math.PI * 0.0004, (Double) outputs.get("area"), 1e-15);
	}

	@Test
	void failingProgramAndMissingOutputEndOnTheExceptionPort() throws Exception
	{
		// An input named sped, which MODEL doesn't declare, must end on the exception port with
		// the exit-value error in the log.
		EngineEndEvent end = run(read(dir, "", new String[][] { { "sped", "3000" } }, "flow"));
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertTrue(job.getJobLog().getMessages().contains("ERROR: " + new Exception(AMESimNodeManager.getString("amesim.error.exit.value"))));
		// A second run asks for power, which MODEL doesn't declare. It must fail the engine and
		// log the output-extraction error naming it.
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, run(read(dir, "", new String[][] { { "speed", "3000" } }, "power")).getType());
		assertTrue(job.getJobLog().getMessages().toString().contains(AMESimNodeManager.getString("amesim.job.error.output.extract") + " power"));
	}

	@Test
	void notANumberInputFailsBeforeTheProgramRuns() throws Exception
	{
		EngineEndEvent end = run(read(dir, "", new String[][] { { "speed", "NaN" } }, "flow"));
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertTrue(job.getJobLog().getMessages().contains("ERROR: " + AMESimNodeManager.getString("amesim.job.error.input.nan") + ": speed"));
		// No pump_.out in the job folder means the program never started.
		assertFalse(new File(job.getJobDir(), "pump_.out").exists());
	}

	@Test
	void customDriverIsTakenAndKilledAtTheTimeout() throws Exception
	{
		AMESimNode node = read(dir, "timeout='1'", new String[][] { { "speed", "3000" } }, "flow");
		File custom = node.getCustomDriverFile();
		custom.getParentFile().mkdirs();
		// The custom driver sleeps for 20 s, well past the 1 s timeout. The under-10 s check shows
		// the process was killed rather than waited for.
		Files.writeString(custom.toPath(), "#!/bin/sh\nexec sleep 20\n");
		long start = System.currentTimeMillis();
		EngineEndEvent end = run(node);
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertTrue(job.getJobLog().getMessages().contains("WARNING: " + AMESimNodeManager.getString("amesim.job.warning.driver.custom")
			+ ": " + custom.getAbsolutePath()));
		assertTrue(job.getJobLog().getMessages().contains("ERROR: " + AMESimNodeManager.getString("amesim.job.error.process.kill")));
	}
}
