/*
 * Runs AVL node jobs the way the host runs them and checks what the jobs leave behind. The static
 * read method writes MODEL to prj/excite/m.ex and builds a workflow around it, with one data node
 * for each input and output. The run method goes from HostRuns.helper to setUp to run, and stores
 * the helper so that @AfterEach can delete its job directory. The kill tests use custom driver
 * scripts that append each $AVL_COMMAND to a file named commands, and they watch that file to time
 * job.kill(). The editor tests reuse read as well.
 */
package it.velrotix.integration.avl.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.avl.AVLUtils;
import it.velrotix.integration.avl.workflow.AVLNode;
import it.velrotix.integration.avl.workflow.library.AVLNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The AVL jobs as the host joins them, through the node's default driver and the stand-in aws (found on PATH, see the
 * pom): a run on a copy of the project, a NaN input, the test steps, the introspection.
 */
public class AVLIntegrationTest
{
	/** A model of the stand-in: inputs a and b, outputs s = a + b and p = s * b. */
	public static final String MODEL = "input a 1\ninput b 2\noutput s = a + b\noutput p = s * b\n";

	/**
	 * A fresh project root for each test; the model, the custom drivers and the commands file all
	 * go under it.
	 */
	@TempDir
	Path dir;

	/**
	 * Set before a job is set up, so deleteJobDir can clean up even after a job fails.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the node of a workflow on prj/excite/m.ex (written from MODEL), with inputs {name, value} and outputs */
	public static AVLNode read(Path dir, String attributes, String[][] inputs, String... outputs) throws Exception
	{
		// The model sits under prj so that the run test can look for this project path in the log.
		Path model = dir.resolve("prj/excite/m.ex");
		Files.createDirectories(model.getParent());
		Files.writeString(model, MODEL);
		// The format takes a connector, a data node id and a port name. Inputs use connector 1 and
		// outputs use connector 3.
		String port = "<PORT_MAPPING connector=\"%d\" nodeid=\"%d\"><PORT classname=\"it.velrotix.integration.avl.props.AVLPort\""
			+ " dataclassname=\"java.lang.Double\" name=\"%s\"/></PORT_MAPPING>";
		// The NODE element is left open so that the port mappings can go inside it; it is closed
		// in the GEOMETRY string below.
		StringBuilder node = new StringBuilder("<NODE type=\"" + AVLNode.class.getName() + "\" id=\"1\" name=\"AVL1\" model=\""
			+ model.toUri() + "\" " + attributes + ">");
		StringBuilder data = new StringBuilder();
		// Id 1 belongs to the AVL node, so data nodes are numbered from 2. For example, inputs a
		// and b with outputs s and p give In2, In3, Out4 and Out5.
		int id = 2;
		for (String[] input : inputs)
		{
			node.append(String.format(port, 1, id, input[0]));
			// No EDGE elements are written. Each PORT_MAPPING names its data node by id, and the
			// input node carries the value as a Double.
			data.append("<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"" + id + "\" name=\"In" + id
				+ "\" datatype=\"java.lang.Double\" value=\"" + input[1] + "\"/>");
			id++;
		}
		for (String output : outputs)
		{
			node.append(String.format(port, 3, id, output));
			data.append("<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"" + id + "\" name=\"Out" + id
				+ "\" datatype=\"java.lang.Double\"/>");
			id++;
		}
		return (AVLNode) HostRuns.read(AVLNodeManager.class.getResource("/it/velrotix/integration/avl/nodemanagers.list"),
			"<GEOMETRY>" + node + "</NODE>" + data + "</GEOMETRY>", dir.toFile()).getNodeFromName("AVL1");
	}

	/**
	 * Assigns helper before setUp and run, so a test whose run throws can still read the job
	 * directory afterwards.
	 */
	private Map<String, Object> run(AVLNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void runWritesTheInputsEvaluatesACopyOfTheProjectAndReadsTheOutputs() throws Exception
	{
		// With a = 4 and b = 5, the model gives s = 4 + 5 = 9 and p = 9 * 5 = 45.
		Map<String, Object> result = run(read(dir, "", new String[][] { { "a", "4" }, { "b", "5" } }, "s", "p"));
		assertEquals(0, result.get("status"));
		assertEquals(9.0, result.get("s"));
		assertEquals(45.0, result.get("p"));
		// The input file is named after the model m.ex and holds the values written as doubles,
		// for example 4.0.
		String in = Files.readString(new File(helper.getJobDir(), "m_in.xml").toPath());
		assertTrue(in.contains("name=\"a\"") && in.contains("value=\"4.0\"") && in.contains("value=\"5.0\""), in);
		// The log must not contain the prj directory as a path prefix, which means the driver did
		// not evaluate the project at its original place.
		assertFalse(Files.readString(new File(helper.getJobDir(), "avl.log").toPath()).contains(dir.resolve("prj").toString() + "/"));
	}

	@Test
	void aNaNInputStopsTheRunBeforeTheDriver() throws Exception
	{
		// NaN as an input value makes the job fail with the run error message, and neither
		// exchange file is written to the job directory.
		Exception ex = assertThrows(Exception.class, () -> run(read(dir, "", new String[][] { { "a", "NaN" } }, "s")));
		assertEquals(AVLNodeManager.getString("avl.job.error.process.run"), ex.getMessage());
		assertFalse(new File(helper.getJobDir(), "m_in.xml").exists());
		assertFalse(new File(helper.getJobDir(), "m_out.xml").exists());
	}

	@Test
	void aCustomDriverIsTakenAndKillRunsItWithTerminate() throws Exception
	{
		AVLNode node = read(dir, "", new String[][] { { "a", "1" } }, "s");
		// The driver logs every command it receives. For evaluate it runs exec sleep 20, which
		// keeps the job busy; every other command exits 0 at once.
		File custom = new File(node.getUsrDataDir(), "avldriver.sh");
		custom.getParentFile().mkdirs();
		Files.writeString(custom.toPath(), "#!/bin/sh\necho \"$AVL_COMMAND\" >> " + dir.resolve("commands") + "\n"
			+ "[ \"$AVL_COMMAND\" = evaluate ] && exec sleep 20\nexit 0\n");
		helper = HostRuns.helper(node);
		AVLIntegration job = HostRuns.setUp(helper);
		// The commands file first appears when evaluate is logged, so kill is called only after
		// the driver is running.
		Thread killer = new Thread(() -> {
			try
			{
				while (!Files.exists(dir.resolve("commands")))
				{
					Thread.sleep(100);
				}
				job.kill();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		killer.start();
		long start = System.currentTimeMillis();
		try
		{
			// startJob blocks in evaluate until kill ends it. disposeJob runs in finally so that
			// it happens whether startJob returns or throws.
			job.startJob();
		}
		finally
		{
			job.disposeJob();
		}
		killer.join();
		// Fifteen seconds is well under the 20 second sleep, so the job was ended by kill and did
		// not wait for the sleep to finish.
		assertTrue(System.currentTimeMillis() - start < 15000);
		assertEquals("evaluate\nterminate\n", Files.readString(dir.resolve("commands")));
	}

	@Test
	void killReturnsOnceTheTerminateRunHasEnded() throws Exception
	{
		AVLNode node = read(dir, "", new String[][] { { "a", "1" } }, "s");
		File custom = new File(node.getUsrDataDir(), "avldriver.sh");
		custom.getParentFile().mkdirs();
		// terminate takes a second before it is done
		Files.writeString(custom.toPath(), "#!/bin/sh\n[ \"$AVL_COMMAND\" = terminate ] && sleep 1\necho \"$AVL_COMMAND\" >> "
			+ dir.resolve("commands") + "\n[ \"$AVL_COMMAND\" = evaluate ] && exec sleep 20\nexit 0\n");
		helper = HostRuns.helper(node);
		AVLIntegration job = HostRuns.setUp(helper);
		// Runs startJob on another thread. run.get() below waits for it to end and rethrows,
		// wrapped, anything it threw.
		FutureTask<Integer> run = new FutureTask<Integer>(job::startJob);
		new Thread(run).start();
		try
		{
			while (!Files.exists(dir.resolve("commands")))
			{
				Thread.sleep(100);
			}
			job.kill();
			// Terminate logs itself only after sleeping one second. Reading both lines right after
			// kill returns therefore shows that kill waited for the terminate run to end.
			assertEquals("evaluate\nterminate\n", Files.readString(dir.resolve("commands")));
			run.get();
		}
		finally
		{
			job.disposeJob();
		}
	}

	@Test
	void testStepsReportTheVersionsAndCheckTheBundledProjectsInterface() throws Exception
	{
		// the installation the preferences name holds AWS/v2013.1
		AVLUtils preferences = AVLNodeManager.getNodePreferences();
		Files.createDirectories(dir.resolve("avl/AWS/v2013.1"));
		// Points the node preferences at the directory created above. The finally block resets the
		// path to null so the setting does not carry into later tests.
		preferences.setAvlPathProperty(dir.resolve("avl").toFile());
		try
		{
			helper = HostRuns.helper(read(dir, "", new String[0][]));
			AVLIntegration job = HostRuns.setUp(helper);
			try
			{
				// Step 0 returns the version output in full, step 1 returns only the version
				// number, and step 2 reports that the configuration files are equal.
				assertEquals("AVL Workspace stand-in, version 2013.1\n", job.performTest(0));
				assertEquals("2013.1", job.performTest(1));
				assertEquals(AVLNodeManager.getString("avl.config.files.equal"), job.performTest(2));
			}
			finally
			{
				job.disposeJob();
			}
		}
		finally
		{
			preferences.setAvlPathProperty(null);
		}
	}

	@Test
	void introspectionListsTheNumericParametersOfTheModel() throws Exception
	{
		AVLNode node = read(dir, "", new String[0][]);
		// Creates the user data directory before introspecting, because introspection is run
		// against the node's user data directory.
		node.getUsrDataDir().mkdirs();
		Element intro = HostRuns.introspect(node);
		// The names come back in the order the model declares them: a and b as inputs, s and p as
		// outputs.
		assertEquals(List.of("a", "b"), names(XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO")));
		assertEquals(List.of("s", "p"), names(XMLUtils.getChildElementByTagName(intro, "OUTPUT_INTRO")));
	}

	private static List<String> names(Element element)
	{
		// Collects the name attribute of each child element, in document order.
		return XMLUtils.getChildElements(element).stream().map(p -> p.getAttribute("name")).collect(Collectors.toList());
	}
}
