/*
 * Runs the input-template job end to end: each test builds a node from a template and replace
 * rules, lets the host helper set up and run the job, and checks the file written into the job
 * directory. Before every test a fresh template with CRLF line ends is written. After every test
 * the directory of the helper held in the shared field is removed, so each test stores its own
 * helper there.
 */
package it.velrotix.integration.inputtemplate.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.inputtemplate.Templates;
import it.velrotix.integration.inputtemplate.workflow.library.InputTemplateNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the job as the host joins it: the node read from a workflow, its bean made by the helper, the job run. */
class InputTemplateIntegrationTest
{
	/**
	 * CRLF line ends, so a test can see the node write its own line separator in their place.
	 */
	private static final String TEMPLATE = "# deck\r\ntitle = beam\r\nload = 0.0\r\nnodes 0 0 0\r\n";

	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	@BeforeEach
	void writeTemplate() throws Exception
	{
		Files.writeString(dir.resolve("deck.inp"), TEMPLATE);
	}

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * Builds the node on deck.inp with US-ASCII and UNIX separators, tValue being the value given
	 * to input T. The helper is stored before the run, so the after-each step and a failing test
	 * can still reach its job directory.
	 */
	private File run(String tValue) throws Exception
	{
		helper = HostRuns.helper(Templates.read(dir.toFile(), "specification='4.1' templatefile='deck.inp' charset='US-ASCII' lineseparator='UNIX'",
			Templates.RULES, Templates.inputs(tValue)));
		assertEquals(0, HostRuns.run(HostRuns.setUp(helper)).get("status"));
		return new File(helper.getJobDir(), "deck.inp");
	}

	@Test
	void writesTheTemplateWithEachValueWhereItsRulesSayInTheNodesLineSeparator() throws Exception
	{
		// Each CRLF comes back as a single newline and the title takes the T value. Load and nodes
		// take the values the shared rules give them.
		assertEquals("# deck\ntitle = cantilever\nload = 2.500\nnodes 0.125 1.0 42.0\n", Files.readString(run("cantilever").toPath()));
	}

	@Test
	void aFileOfTheTemplatesNameInTheJobDirectoryIsTheOneProcessed() throws Exception
	{
		helper = null;
		File jobDir = Files.createDirectories(dir.resolve("job")).toFile();
		// This copy differs from the template, with load 9 and a fourth node value. Its trailing 1
		// survives in the result, which shows this file was processed and not the template.
		Files.writeString(jobDir.toPath().resolve("deck.inp"), "# deck\ntitle = plate\nload = 9\nnodes 1 1 1 1\n");
		helper = new InputTemplateIntegrationHelper(Templates.read(dir.toFile(), "templatefile='deck.inp' specification='4.1'",
			Templates.RULES, Templates.inputs("beam")))
		{
			@Override
			public File getJobDir()
			{
				return jobDir;
			}
		};
		HostRuns.run(HostRuns.setUp(helper));
		// No lineseparator attribute is set, so the output is compared against the platform
		// separator.
		assertEquals("# deck" + System.lineSeparator() + "title = beam" + System.lineSeparator() + "load = 2.500" + System.lineSeparator()
			+ "nodes 0.125 1.0 42.0 1" + System.lineSeparator(), new String(Files.readAllBytes(jobDir.toPath().resolve("deck.inp")),
				StandardCharsets.UTF_8));
		assertFalse(new File(jobDir, "deck.inp.temp").exists());
	}

	@Test
	void anInputWithoutValueFailsTheJobNamingTheVariable() throws Exception
	{
		Exception ex = assertThrows(Exception.class, () -> run(null));
		assertTrue(ex.getMessage().startsWith(InputTemplateNodeManager.getString("inputtemplate.error.no.input.value") + ": [T]"), ex.getMessage());
		// The same message is also written to the job's stderr log.
		assertTrue(Files.readString(new File(helper.getJobDir(), "log/stderr.log").toPath()).contains(ex.getMessage()));
	}
}
