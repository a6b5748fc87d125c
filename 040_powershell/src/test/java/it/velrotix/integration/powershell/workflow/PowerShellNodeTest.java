/*
 * Checks PowerShellNode validation and the reading of an older node, both through the module's
 * descriptor. errors writes a small script, builds a geometry linking input node A into the node's
 * connector 1 and the node's connector 3 out to output node B under the given variable names,
 * validates it and returns the error list. The last test puts a script where the older layout kept
 * it and checks that the node read embeds it and removes the original.
 */
package it.velrotix.integration.powershell.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import it.velrotix.integration.powershell.workflow.library.PowerShellNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The node's checks of its variable names and an old node read, through the module's descriptor. */
class PowerShellNodeTest
{
	@TempDir
	Path dir;

	private List<String> errors(String inputName, String outputName) throws Exception
	{
		// The node's scriptfile names this file only, so it resolves against the temp directory
		// given to the read.
		File script = Files.writeString(dir.resolve("run.ps1"), "$Y = 1\n").toFile();
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='java.lang.Double' name='%s'/></PORT_MAPPING>";
		PowerShellNode node = (PowerShellNode) HostRuns.read(
			PowerShellNodeManager.class.getResource("/it/velrotix/integration/powershell/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + PowerShellNode.class.getName() + "' id='1' name='PS1' scriptfile='"
			+ script.getName() + "'>" + String.format(port, 1, 2, inputName) + String.format(port, 3, 3, outputName)
			+ "</NODE><NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='A' datatype='java.lang.Double' value='1'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='B' datatype='java.lang.Double'/>"
			+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='1' fromconnector='3' to='3' toconnector='0'/>"
			+ "</GEOMETRY>", dir.toFile()).getNodeFromName("PS1");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		return validator.getErrors();
	}

	@Test
	void variableNamesAreCheckedAgainstPowerShellReservedWords() throws Exception
	{
		String illegal = PowerShellNodeManager.getString("powershell.error.illegal.name.iovar");
		// The input's error comes first, then the output's.
		assertEquals(List.of("PS1: " + illegal + ": param", "PS1: " + illegal + ": foreach"), errors("param", "foreach"));
		// PowerShell's names ignore case: the default id variable's name collides in any case
		assertEquals(List.of("PS1: " + illegal + ": DESIGN_ID", "PS1: " + illegal + ": Param"), errors("DESIGN_ID", "Param"));
		// Names outside the checked words give an empty list.
		assertEquals(List.of(), errors("dim", "sub"));
	}

	@Test
	void nodeSavedBeforeEmbeddedScriptsMovesItsScriptIntoTheNode() throws Exception
	{
		// The older layout kept the script under workflow/nodes/ plus the node name, with this
		// fixed file name.
		File old = dir.resolve("workflow/nodes/PSOld/" + PowerShellNode.POWERSHELL_SCRIPT_NAME).toFile();
		old.getParentFile().mkdirs();
		Files.writeString(old.toPath(), "$Y = 2\n");
		// A node without a scriptfile attribute takes the older script: it becomes embedded and
		// the original file is removed.
		PowerShellNode node = (PowerShellNode) HostRuns.read(
			PowerShellNodeManager.class.getResource("/it/velrotix/integration/powershell/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + PowerShellNode.class.getName() + "' id='1' name='PSOld'/></GEOMETRY>", dir.toFile())
			.getNodeFromName("PSOld");
		assertEquals("embedded:scriptfile/" + PowerShellNode.POWERSHELL_SCRIPT_NAME, node.getScriptFile().toString());
		assertEquals("$Y = 2\n", Files.readString(node.getUriHandler().resolve(node.getScriptFile()).toPath()));
		assertFalse(old.exists());
	}
}
