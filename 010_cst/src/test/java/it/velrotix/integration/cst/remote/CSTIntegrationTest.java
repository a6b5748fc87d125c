/*
 * Builds a CST node on a project file written from PROJECT and runs or inspects it as the host
 * does. read places input ports on connector 1 and output ports on connector 3 and links each to
 * its own Input or Output node. run stores the helper before running, so cleanup and checks on job
 * files also work after a failure. The tests cover a run, failing inputs, introspection and
 * killing a running custom driver.
 */
package it.velrotix.integration.cst.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.cst.workflow.CSTNode;
import it.velrotix.integration.cst.workflow.library.CSTNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The CST jobs as the host joins them, through the node's launcher and driver on the stand-ins of stubs/bin (cscript,
 * cmd and the CST program, found on PATH, see the pom): a run, a parameter or value missing, the introspection and
 * a kill.
 */
public class CSTIntegrationTest
{
	/** A project: parameters a, b and c = a + b; a curve of three points and one of a single point. */
	public static final String PROJECT = "a = 1  ' first\nb = 2\nc = a + b\n"
		+ "Tables\\1D Results\\Line = 0 .. 2, 3 : c * x\nTables\\0D Results\\Sum = 0 .. 0, 1 : c\n";

	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the node CST1 on the project patch.v2.cst (written from PROJECT), with inputs {name, value} and outputs {name, path, data class} */
	public static CSTNode read(Path dir, String attributes, String[][] inputs, String[]... outputs) throws Exception
	{
		// PROJECT is rewritten on each call, so each node starts from the same project.
		Files.writeString(dir.resolve("patch.v2.cst"), PROJECT);
		String port = "<PORT_MAPPING connector=\"%d\" nodeid=\"%d\"><PORT classname=\"it.velrotix.integration.cst.props.CSTPort\""
			+ " dataclassname=\"%s\" name=\"%s\" path=\"%s\"/></PORT_MAPPING>";
		// The project is given as a file URI of the written copy, with extra attributes inserted
		// raw.
		StringBuilder node = new StringBuilder("<NODE type=\"" + CSTNode.class.getName() + "\" id=\"1\" name=\"CST1\" project=\""
			+ dir.resolve("patch.v2.cst").toUri() + "\" " + attributes + ">");
		StringBuilder data = new StringBuilder();
		// CST1 has id 1, so data nodes count from 2, inputs first: one input and three outputs
		// give ids 2, 3, 4 and 5.
		int id = 2;
		for (String[] input : inputs)
		{
			// An input port's path is its name.
			node.append(String.format(port, 1, id, "java.lang.Double", input[0], input[0]));
			data.append("<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"" + id + "\" name=\"In" + id
				+ "\" datatype=\"java.lang.Double\" value=\"" + input[1] + "\"/>");
			id++;
		}
		for (String[] output : outputs)
		{
			// output[2] is the data class, e.g. "[D" for double[], used for both port and output
			// node.
			node.append(String.format(port, 3, id, output[2], output[0], output[1]));
			data.append("<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"" + id + "\" name=\"Out" + id
				+ "\" datatype=\"" + output[2] + "\"/>");
			id++;
		}
		return (CSTNode) HostRuns.read(CSTNodeManager.class.getResource("/it/velrotix/integration/cst/nodemanagers.list"),
			"<GEOMETRY>" + node + "</NODE>" + data + "</GEOMETRY>", dir.toFile()).getNodeFromName("CST1");
	}

	private Map<String, Object> run(CSTNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		// The helper is kept before the run so that a failed run's job directory stays reachable.
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void runSetsTheParametersSolvesExportsAndReadsTheCurves() throws Exception
	{
		// a = 4 makes c = 4 + 2 = 6, so Sum is 6 and Line, c * x over 0, 1, 2, gives 0, 6, 12;
		// exportstl asks for patch.v2.stl in the job directory.
		Map<String, Object> result = run(read(dir, "exportstl=\"true\"", new String[][] { { "a", "4" } },
			new String[] { "Sum", "Tables\\0D Results\\Sum\\yvector", "java.lang.Double" },
			new String[] { "x", "Tables\\1D Results\\Line\\xvector", "[D" },
			new String[] { "Line", "Tables\\1D Results\\Line\\yvector", "[D" }));
		assertEquals(0, result.get("status"));
		assertEquals(6.0, result.get("Sum"));
		assertArrayEquals(new double[] { 0, 1, 2 }, (double[]) result.get("x"));
		assertArrayEquals(new double[] { 0, 6, 12 }, (double[]) result.get("Line"));
		assertTrue(Files.readString(new File(helper.getJobDir(), "patch.v2.stl").toPath()).contains("a = 4\n"));
		// The project file in dir keeps its text, though the run set a to 4.
		assertEquals(PROJECT, Files.readString(dir.resolve("patch.v2.cst")));
	}

	@Test
	void aParameterTheProjectLacksOrAMissingValueFails() throws Exception
	{
		// The project has no parameter z, so the run fails and its appl.err names it.
		assertThrows(Exception.class, () -> run(read(dir, "", new String[][] { { "z", "1" } })));
		assertTrue(Files.readString(new File(helper.getJobDir(), "appl.err").toPath()).contains("the project has no parameter 'z'"));
		Exception ex = assertThrows(Exception.class, () -> run(read(dir, "", new String[][] { { "a", "NaN" } })));
		// A NaN input fails with the node's message as the cause.
		assertEquals(CSTNodeManager.getString("cst.job.error.error.inputisnan"), ex.getCause().getMessage());
	}

	@Test
	void introspectionListsTheParametersAndTheCurvesOfTheResultTree() throws Exception
	{
		// No inputs or outputs are needed, since introspection lists what the project holds.
		CSTNode node = read(dir, "", new String[0][]);
		node.getUsrDataDir().mkdirs();
		Element intro = HostRuns.introspect(node);
		// c is computed as 1 + 2 = 3.
		assertEquals(List.of("a=1", "b=2", "c=3"), parameters(XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO"), "name", "value"));
		// Line has three points and reads as vectors, while Sum has one point and reads as
		// scalars.
		assertEquals(List.of("Tables\\1D Results\\Line\\xvector=vector", "Tables\\1D Results\\Line\\yvector=vector",
			"Tables\\0D Results\\Sum\\xvector=scalar", "Tables\\0D Results\\Sum\\yvector=scalar"),
			parameters(XMLUtils.getChildElementByTagName(intro, "OUTPUT_INTRO"), "path", "datatype"));
	}

	private static List<String> parameters(Element element, String key, String value)
	{
		// Gathers the PARAMETER elements at any depth under the element as key=value strings.
		return XMLUtils.getElementsByTagNameRecursively(element, "PARAMETER").stream()
			.map(p -> p.getAttribute(key) + "=" + p.getAttribute(value)).collect(Collectors.toList());
	}

	@Test
	void killEndsTheRunOfACustomDriverByItsProcessId() throws Exception
	{
		CSTNode node = read(dir, "", new String[0][]);
		node.getUsrDataDir().mkdirs();
		// The user-data directory must exist for this write; the driver sleeps 30 seconds, so it
		// is still running when killed.
		Files.writeString(node.getCustomDriverFile().toPath(), "@echo off\r\nsleep 30 > sleep.out 2> sleep.err\r\n");
		helper = HostRuns.helper(node);
		CSTIntegration job = HostRuns.setUp(helper);
		// Runs the job in the background and returns any exception as the future's value, so a
		// failed run still completes the future.
		CompletableFuture<Object> run = CompletableFuture.supplyAsync(() -> {
			try
			{
				return HostRuns.run(job);
			}
			catch (Exception ex)
			{
				return ex;
			}
		});
		// The job directory gets a .pid file; the loop waits until it starts with "pid=", which
		// shows the driver's process has started.
		File pid = new File(helper.getJobDir(), ".pid");
		while (!pid.canRead() || !Files.readString(pid.toPath()).startsWith("pid="))
		{
			Thread.sleep(100);
		}
		job.kill();
		// Waits at most 20 seconds; the killed run must end with an exception.
		assertTrue(run.get(20, TimeUnit.SECONDS) instanceof Exception);
	}
}
