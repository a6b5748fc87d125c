/*
 * Runs the EasyDriver job end to end. readNode lays out the node's templates and driver under
 * workflow/nodes/ED and reads NODE with the chosen X. run builds, sets up and runs the helper
 * through HostRuns. run keeps the helper so the after-each hook can delete its job directory.
 * readNode and NODE are public and static so the editor and manager tests can build the same node.
 */
package it.velrotix.integration.easydriver.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.easydriver.workflow.EasyDriverNode;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the EasyDriver job as the host joins it: the node read through the manager of the module's descriptor, its
 * bean made by EasyDriverHelper, then EasyDriverIntegration: template filled, driver run by ShDriver.sh, outputs mined.
 */
public class EasyDriverIntegrationTest
{
	/** Input X (Double, replace rule on line 2 token 2 of in.txt), output Y (Double after the token "y" of out.txt). */
	public static final String NODE = "<NODE type='" + EasyDriverNode.class.getName() + "' id='1' name='ED' specification='4.1'>"
		+ "<PORT_MAPPING connector='1' nodeid='2'><PORT classname='it.velrotix.integration.easydriver.workflow.EasyDriverReplaceRuleListPort'"
		+ " dataclassname='java.lang.Double' name='X'><REPLACERULE ruleclassname='it.velrotix.textfile.replacerule.ScalarReplaceRule'"
		+ " name='X' row='1' column='1' filename='in.txt'><ANCHOR classname='it.velrotix.textfile.anchor.StartOfFileAnchor'/>"
		+ "</REPLACERULE></PORT></PORT_MAPPING><PORT_MAPPING connector='3' nodeid='3'><PORT"
		+ " classname='it.velrotix.integration.easydriver.workflow.EasyDriverMiningRulePort' dataclassname='java.lang.Double' name='Y'"
		+ " filename='out.txt'><MININGRULE classname='it.velrotix.textfile.miningrule.MiningRule' name='Y'><ANCHOR"
		+ " classname='it.velrotix.textfile.anchor.RelativeAnchor' rows='0' columns='0'><ANCHOR"
		+ " classname='it.velrotix.textfile.anchor.TokenAnchor' token='y' occurrence='1'><ANCHOR"
		+ " classname='it.velrotix.textfile.anchor.StartOfFileAnchor'/></ANCHOR></ANCHOR><PARSINGRULE"
		+ " classname='it.velrotix.textfile.miningrule.DefaultScalarParsingRule' decimalseparator='46'/></MININGRULE></PORT>"
		+ "</PORT_MAPPING><INPUTFILE filename='in.txt' path='in.txt' charset='US-ASCII' tabsize='1' termination='UNIX (LF)'/>"
		+ "<OUTPUTFILE filename='out.txt' path='out.txt' tail='0' charset='US-ASCII' tabsize='1' termination='UNIX (LF)'/></NODE>"
		+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='X' datatype='java.lang.Double' value='%s'/>"
		+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='Y' datatype='java.lang.Double'/>"
		+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='1' fromconnector='3' to='3' toconnector='0'/>";

	/**
	 * Workflow root; the node's user data directory is workflow/nodes/ED under it.
	 */
	@TempDir
	Path dir;

	/**
	 * Set by run and read by the job directory checks and the after-each cleanup.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the node of NODE with X of that value, its templates in.txt and out.txt and its Unix driver the script */
	public static EasyDriverNode readNode(Path dir, String x, String script) throws Exception
	{
		// Files must be in place before reading: the input template, the output template and the
		// driver each have their own subdirectory of the node's data directory.
		Path data = dir.resolve("workflow/nodes/ED");
		Files.createDirectories(data.resolve("inputtemplate"));
		Files.createDirectories(data.resolve("scripts"));
		Files.createDirectories(data.resolve("outputtemplate"));
		// The replace rule in NODE puts X in place of the 0 on the second line, so X = 1.5 gives
		// "x = 1.5".
		Files.writeString(data.resolve("inputtemplate/in.txt"), "# deck\nx = 0\n");
		// This is the output template the mining rule is defined against. The out.txt that gets
		// mined is the one the driver writes into the job directory.
		Files.writeString(data.resolve("outputtemplate/out.txt"), "result y = 1\n");
		// linuxScript.sh is the driver run here by the Unix host.
		Files.writeString(data.resolve("scripts/linuxScript.sh"), script);
		// String.format puts x into the value attribute of input node X.
		DefaultWorkflowGeometry geometry = HostRuns.read(EasyDriverNodeManager.class.getResource(
			"/it/velrotix/integration/easydriver/nodemanagers.list"), "<GEOMETRY>" + String.format(NODE, x) + "</GEOMETRY>", dir.toFile());
		return (EasyDriverNode) geometry.getNodeFromName("ED");
	}

	private Map<String, Object> run(EasyDriverNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void fillsTemplateRunsDriverAndMinesOutput() throws Exception
	{
		// The driver reads X from its environment and writes out.txt with twice the deck's value,
		// so 1.5 gives "result y = 3" and Y is mined as 3.0.
		Map<String, Object> result = run(readNode(dir, "1.5", "echo \"env $X\"\n"
			+ "awk '/^x =/ { print \"result y = \" $3 * 2 }' in.txt > out.txt\n"));
		File jobDir = helper.getJobDir();
		assertEquals(3.0, result.get("Y"));
		assertEquals(0, result.get("status"));
		// The filled deck in the job directory differs from the template only in the replaced
		// value.
		assertEquals("# deck\nx = 1.5\n", Files.readString(new File(jobDir, "in.txt").toPath()));
		assertEquals("env 1.5\n", Files.readString(new File(jobDir, "log/" + IntegrationServer.STDOUT_FILENAME).toPath()));
		// The run leaves a .pid file in the job directory.
		assertTrue(new File(jobDir, ".pid").isFile());
	}

	@Test
	void failsOnNonZeroExitAndOnMissingOutput() throws Exception
	{
		// A driver exiting with 3 fails the job with the message EXIT VALUE=3.
		Exception exit = assertThrows(Exception.class, () -> run(readNode(dir, "1", "exit 3\n")));
		assertEquals("EXIT VALUE=3", exit.getMessage());
		// true exits with 0 but writes no out.txt, so mining fails with a file not found message.
		Exception missing = assertThrows(Exception.class, () -> run(readNode(dir, "1", "true\n")));
		assertTrue(missing.getMessage().startsWith("File not found: "), missing.getMessage());
	}
}
