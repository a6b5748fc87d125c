/*
 * Checks the errors reported by the node's validation, one case per subdirectory. The sample gives
 * none; a missing server, another installation id, another workspace and an input whose value node
 * is renamed away give one message each.
 */
package it.velrotix.integration.somo.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.somo.SomoWorkflows;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the SOMO node reports before a run: the connection, the installation and workspace of its project, inputs left without a value. */
class SOMOBPNodeTest
{
	@TempDir
	Path dir;

	private static List<String> errors(SOMOBPNode node)
	{
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		return validator.getErrors();
	}

	@Test
	void reportsWhatKeepsTheProjectFromRunning() throws Exception
	{
		// Each case has its own subdirectory, because read copies the server description and would
		// fail on a second copy into the same place.
		assertEquals(List.of(), errors(SomoWorkflows.read(dir.resolve("a"))));
		// readWithoutServer does not create its directory, so it is made here.
		assertEquals(List.of("SOMO1: " + SOMOBPUtils.getString("somobp.node.warning.not.connected")),
			errors(SomoWorkflows.readWithoutServer(Files.createDirectory(dir.resolve("b")))));
		assertEquals(List.of("SOMO1: " + SOMOBPUtils.getString("somobp.node.error.different.installation")),
			errors(SomoWorkflows.read(dir.resolve("c"), "somoapplicationid=\"7\"", "somoapplicationid=\"8\"")));
		assertEquals(List.of("SOMO1: " + SOMOBPUtils.getString("somobp.node.warning.no.workspace.privileges")),
			errors(SomoWorkflows.read(dir.resolve("d"), "dataserverworkspace=\"1\"", "dataserverworkspace=\"5\"")));
		assertEquals(List.of("SOMO1: " + String.format(SOMOBPUtils.getString("somobp.missing.var.name"), "thickness")),
			errors(SomoWorkflows.read(dir.resolve("e"), "name=\"thickness\" datatype=\"scalar\"", "name=\"width\" datatype=\"scalar\"")));
	}
}
