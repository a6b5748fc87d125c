/*
 * Runs the SFE node's job as the host does. read writes a car model with its con, info and macro
 * files, and builds a workflow in which each given input is an InputNode joined to an input port
 * of node SFE1. run creates the job class the manager names and executes it in the job folder.
 * Results are read from the macro copied there and from car.res. read is public and static so the
 * editor test can build the same node.
 */
package it.velrotix.integration.sfe.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.sfe.workflow.SFENode;
import it.velrotix.integration.sfe.workflow.library.SFENodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.Port;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SFE node's run as the host joins it: read through the module's descriptor, SFEJob run on the stand-in sfe.sh. */
public class SFEJobTest
{
	/**
	 * Each test gets its own model files and job folder here.
	 */
	@TempDir
	Path dir;

	/**
	 * Kept so a test can read the job's log and folder after run.
	 */
	private AbstractJob job;

	/** @return the node SFE1 on a car model whose macro holds the given lines, with the inputs (port name, value) */
	public static SFENode read(Path dir, String macLines, String[]... inputs) throws Exception
	{
		Files.writeString(dir.resolve("car.SFECmod"), "car body\n");
		Files.writeString(dir.resolve("car.con"), "loadcase torsion\n");
		// Each line gives a name, a type and numbers; the editor test reads 0.8 and 2.5 as the
		// bounds of thickness and 1 2 3 as the levels of material.
		Files.writeString(dir.resolve("car.info"), "thickness CONTINUOUS 1.5 0.8 2.5\nwidth CONTINUOUS 40 30 60\nmaterial DISCRETE 1 1 2 3\n");
		Files.writeString(dir.resolve("car.mac"), "# macro\n" + macLines);
		StringBuilder mappings = new StringBuilder();
		StringBuilder nodes = new StringBuilder();
		// SFE1 has id 1, so the input nodes start at 2 and each takes the next id.
		int id = 2;
		for (String[] in : inputs)
		{
			// Each input becomes a Double NamePort on connector 1 of SFE1, mapped to the node with
			// the same id.
			mappings.append(String.format("<PORT_MAPPING connector='1' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
				+ " dataclassname='java.lang.Double' name='%s'/></PORT_MAPPING>", id, in[0]));
			// %1$d repeats the first argument, and id++ passes the current id before incrementing,
			// so the node's id, its name In2, In3… and its edge share one id.
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.InputNode' id='%d' name='In%1$d' datatype='java.lang.Double'"
				+ " value='%s'/><EDGE from='%1$d' fromconnector='2' to='1' toconnector='1'/>", id++, in[1]));
		}
		// The four files go into the node's attributes as absolute paths.
		String files = String.format(" model='%s' con='%s' infofile='%s' macfile='%s'", dir.resolve("car.SFECmod"), dir.resolve("car.con"),
			dir.resolve("car.info"), dir.resolve("car.mac"));
		return (SFENode) HostRuns.read(SFENodeManager.class.getResource("/it/velrotix/integration/sfe/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + SFENode.class.getName() + "' id='1' name='SFE1'" + files + ">" + mappings + "</NODE>" + nodes
			+ "</GEOMETRY>", dir.toFile()).getNodeFromName("SFE1");
	}

	private EngineEndEvent run(SFENode node) throws Exception
	{
		// The job class comes from the manager, so the test runs the class the module declares.
		job = (AbstractJob) ((SFENodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		// Job folder, design 1, session demo.
		job.setup(node, dir.resolve("job").toFile(), "1", "demo");
		return job.execute();
	}

	@Test
	void inputsGoIntoTheMacroThatTheProgramRuns() throws Exception
	{
		// thickness and width get inputs; height has none and keeps its macro value 120.
		EngineEndEvent end = run(read(dir, "car SET thickness.1 (1.5)\ncar SET width.1 (40)\ncar SET height.1 (120)\n",
			new String[] { "thickness", "1.8" }, new String[] { "width", "1250" }));
		assertEquals(EngineEndEvent.EndType.ENGINE_EXITED, end.getType());
		assertSame(Port.EXIT_PORT, end.getExitPort());
		String mac = Files.readString(dir.resolve("job/car.mac"));
		assertTrue(mac.startsWith("# macro\n"), mac);
		// The copied macro replaces each SET value with the input of the same name.
		assertTrue(mac.contains("car SET thickness.1 (1.8)") && mac.contains("car SET width.1 (1250)") && mac.contains("car SET height.1 (120)"), mac);
		String res = Files.readString(dir.resolve("job/car.res"));
		// car.res counts the three SET lines and sums them: 1.8 + 1250 + 120 = 1371.8.
		assertTrue(res.contains("thickness = 1.8") && res.contains("count = 3") && res.contains("sum = 1371.8"), res);
	}

	@Test
	void notANumberInputFailsBeforeTheProgramRuns() throws Exception
	{
		// A NaN input is refused before the program runs, so car.res is never written.
		EngineEndEvent end = run(read(dir, "car SET thickness.1 (1.5)\n", new String[] { "thickness", "NaN" }));
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		// The message is the resource text followed by the input's name.
		assertTrue(job.getJobLog().getMessages().toString().contains(SFENodeManager.getString("sfe.job.error.input.nan") + ": thickness"));
		assertFalse(new File(job.getJobDir(), "car.res").exists());
	}

	@Test
	void anErrorInTheProgramsLogEndsOnTheExceptionPort() throws Exception
	{
		// material is set to text; the program still writes car.res with thickness 2, yet the job
		// ends on the exception port.
		EngineEndEvent end = run(read(dir, "car SET thickness.1 (1.5)\ncar SET material.1 (steel)\n", new String[] { "thickness", "2" }));
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertTrue(Files.readString(dir.resolve("job/car.res")).contains("thickness = 2"));
	}
}
