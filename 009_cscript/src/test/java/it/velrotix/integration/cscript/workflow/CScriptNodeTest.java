/*
 * Reads small geometries through the module's descriptor and checks the script nodes in two ways:
 * their validation of variable names and their reading of old ScriptNode elements. errors builds
 * input node A, script node CS1 and output node B joined by edges, validates CS1 and returns the
 * messages. The second test writes old script files under workflow/nodes. It then checks the
 * variable defaults, line termination, ports and script location of the nodes read.
 */
package it.velrotix.integration.cscript.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import it.velrotix.integration.cscript.workflow.library.JScriptNodeManager;
import it.velrotix.integration.cscript.workflow.library.VBScriptNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The nodes' checks of their variable names and version 3 script nodes read, through the module's descriptor. */
class CScriptNodeTest
{
	private static final URL DESCRIPTOR = VBScriptNodeManager.class.getResource("/it/velrotix/integration/cscript/nodemanagers.list");

	@TempDir
	Path dir;

	private List<String> errors(String nodeClass, String inputName, String outputName, String exitVar) throws Exception
	{
		// The content is irrelevant; the file only has to exist for scriptfile to resolve.
		Files.writeString(dir.resolve("run.txt"), "");
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='java.lang.Double' name='%s'/></PORT_MAPPING>";
		// The edges run from A's connector 2 to CS1's connector 1 and from CS1's connector 3 to
		// B's connector 0, matching the port mappings.
		DefaultWorkflowGeometry geometry = HostRuns.read(DESCRIPTOR,
			"<GEOMETRY><NODE type='it.velrotix.integration.cscript.workflow." + nodeClass + "' id='1' name='CS1'"
			+ " scriptfile='run.txt' exitvar='" + exitVar + "'>" + String.format(port, 1, 2, inputName)
			+ String.format(port, 3, 3, outputName)
			+ "</NODE><NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='A' datatype='java.lang.Double' value='1'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='B' datatype='java.lang.Double'/>"
			+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='1' fromconnector='3' to='3' toconnector='0'/>"
			+ "</GEOMETRY>", dir.toFile());
		// Each error comes back prefixed with the node name, as "CS1: ".
		LogicValidator validator = new LogicValidator();
		geometry.getNodeFromName("CS1").validate(validator);
		return validator.getErrors();
	}

	@Test
	void variableNamesAreCheckedAgainstTheLanguagesReservedWords() throws Exception
	{
		String vbs = VBScriptNodeManager.getString("vbs.error.illegal.name.iovar");
		// Arguments are input, output and exit variable; dim, wend and cwd are all rejected for
		// VBScript, in that order.
		assertEquals(List.of("CS1: " + vbs + ": dim", "CS1: " + vbs + ": wend", "CS1: " + vbs + ": cwd"),
			errors("VBScriptNode", "dim", "wend", "cwd"));
		// The VBScript check ignores case (Dim is rejected), while var passes.
		assertEquals(List.of("CS1: " + vbs + ": Dim", "CS1: " + vbs + ": EXIT"), errors("VBScriptNode", "var", "Dim", "EXIT"));
		String js = JScriptNodeManager.getString("js.error.illegal.name.iovar");
		// JScript rejects var and function but accepts the VBScript words dim and wend.
		assertEquals(List.of("CS1: " + js + ": var", "CS1: " + js + ": function"), errors("JScriptNode", "var", "function", "ok"));
		assertEquals(List.of(), errors("JScriptNode", "dim", "wend", "ok"));
	}

	@Test
	void version3ScriptNodesAreReadAsVBScriptAndJScriptNodes() throws Exception
	{
		// Old scripts sit under workflow/nodes/<node name>/.
		for (String old : new String[] { "VBOld/VBScript.vbs", "JSOld/JScript.js" })
		{
			File script = dir.resolve("workflow/nodes/" + old).toFile();
			script.getParentFile().mkdirs();
			Files.writeString(script.toPath(), "Y = X\n");
		}
		// VBOld reads as a VBScript node with termination 1 and JSOld as a JScript node with
		// termination 0, as the casts and assertions below show.
		DefaultWorkflowGeometry geometry = HostRuns.read(DESCRIPTOR, "<GEOMETRY>"
			+ "<NODE type='it.velrotix.procint.workflow.ScriptNode' id='1' name='VBOld' language='4' termination='1'>"
			+ "<INPUTVAR varid='3' varname='X'/><OUTPUTVAR varid='4' varname='Y'/><OUTPUTVAR varid='9' varname='Z'/></NODE>"
			+ "<NODE type='it.velrotix.procint.workflow.ScriptNode' id='2' name='JSOld' language='5' termination='0'>"
			+ "<INPUTVAR varid='3' varname='X'/></NODE>"
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='3' name='A' datatype='java.lang.Double' value='1'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='4' name='B' datatype='java.lang.String'/>"
			+ "</GEOMETRY>", dir.toFile());
		VBScriptNode vb = (VBScriptNode) geometry.getNodeFromName("VBOld");
		JScriptNode js = (JScriptNode) geometry.getNodeFromName("JSOld");
		// None of these variables are set in the XML, so all five names are defaults.
		assertEquals(List.of("CWD", "DESIGN_ID", "VELROTIX_USER", "PROJECT_NAME", "EXIT_VALUE"),
			List.of(vb.getCwdVar(), vb.getIdVar(), vb.getUserVar(), vb.getPrjVar(), vb.getExitVar()));
		assertEquals(LineSeparator.UNIX, vb.getTermination());
		assertEquals(LineSeparator.DOS, js.getTermination());
		assertEquals("EXIT_VALUE", js.getExitVar());
		// Output variable Y with varid 4 becomes port (3, 4), typed String from output node B; Z
		// points at no node, so it gets no port.
		NamePort y = (NamePort) vb.getPort(3, 4);
		assertEquals(List.of("Y", String.class), List.of(y.getName(), y.getDataClass()));
		assertEquals(null, vb.getPort(3, 9));
		// The VBScript file is still read from its old location through the node's URI handler.
		assertEquals("Y = X\n", Files.readString(vb.getUriHandler().resolve(vb.getScriptFile()).toPath()));
		// The JScript file instead moves into the node's embedded storage and its old copy is
		// deleted.
		assertEquals("embedded:scriptfile/JScript.js", js.getScriptFile().toString());
		assertFalse(dir.resolve("workflow/nodes/JSOld/JScript.js").toFile().exists());
	}
}
