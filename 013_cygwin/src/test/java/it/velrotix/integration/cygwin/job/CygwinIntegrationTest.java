/*
 * Each test builds a one-node workflow: X and S are inputs on connector 1 and Y and T are outputs
 * on connector 3. It reads the workflow through HostRuns with the module's descriptor and runs the
 * node's job through a helper, keeping the helper so its job folder can be deleted afterwards. The
 * Cygwin directory is set through the node preferences and cleared after each test. The last two
 * tests call the job's test steps directly.
 */
package it.velrotix.integration.cygwin.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.cygwin.workflow.CygwinNode;
import it.velrotix.integration.cygwin.workflow.library.CygwinNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Cygwin job as the host joins it, the host's stand-in reporting Windows (see the pom): the node read
 * from a workflow through the manager that the module's descriptor registers, its bean made by
 * CygwinIntegrationHelper, then CygwinIntegration run by Debian's bash.
 */
class CygwinIntegrationTest
{
	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	/** Sets the Cygwin directory, as its preferences page does. */
	static void setCygwinDirectory(File directory)
	{
		// Looks through every category for the property with id cygwin.directory; passing null
		// clears it.
		for (Category category : CygwinNodeManager.getNodePreferences().getCategories())
		{
			for (Iterator<Property> properties = category.properties(); properties.hasNext();)
			{
				Property property = properties.next();
				if (property.getId().equals("cygwin.directory"))
				{
					property.setValueAsObject(directory);
				}
			}
		}
	}

	@AfterEach
	void deleteJobDir()
	{
		// The job folder is deleted and the Cygwin directory cleared, so the next test starts with
		// no directory set.
		HostRuns.deleteJobDir(helper);
		setCygwinDirectory(null);
	}

	/** A workflow with inputs X (Double 2.5) and S (String, value as given) and outputs Y (Double), T (String). */
	private CygwinNode readNode(String sValue, String script) throws Exception
	{
		Files.writeString(dir.resolve("run.sh"), script);
		// The placeholders are the connector, the data node's id, the java.lang class of the data
		// and the port name.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='java.lang.%s' name='%s'/></PORT_MAPPING>";
		// For example, "Input", 2, "X", "Double", " value='2.5'" gives an InputNode with id 2,
		// name X, datatype java.lang.Double and value 2.5.
		String data = "<NODE type='it.velrotix.procint.workflow.%sNode' id='%d' name='%s' datatype='java.lang.%s'%s/>";
		DefaultWorkflowGeometry geometry = HostRuns.read(
			CygwinNodeManager.class.getResource("/it/velrotix/integration/cygwin/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + CygwinNode.class.getName() + "' id='1' name='Cygwin1' scriptfile='run.sh'>"
			+ String.format(port, 1, 2, "Double", "X") + String.format(port, 1, 3, "String", "S")
			+ String.format(port, 3, 4, "Double", "Y") + String.format(port, 3, 5, "String", "T") + "</NODE>"
			+ String.format(data, "Input", 2, "X", "Double", " value='2.5'")
			+ String.format(data, "Input", 3, "S", "String", sValue == null ? "" : " value='" + sValue + "'")
			+ String.format(data, "Output", 4, "Y", "Double", "") + String.format(data, "Output", 5, "T", "String", "")
			+ "</GEOMETRY>", dir.toFile());
		return (CygwinNode) geometry.getNodeFromName("Cygwin1");
	}

	/** Runs the node's job as the host does. @return the output values by port name, and "status" */
	private Map<String, Object> run(CygwinNode node) throws Exception
	{
		// The helper is kept in the field so that deleteJobDir can reach its job folder even when
		// the run throws.
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void runsScriptByTheShellOfTheCygwinDirectoryWithItsBinFirstOnPath() throws Exception
	{
		File bin = dir.resolve("cygwin/bin").toFile();
		bin.mkdirs();
		// bash.exe links to /bin/bash, and a small executable uname script prints CYGWIN_NT-test,
		// so the run uses only files under the Cygwin directory.
		Files.createSymbolicLink(new File(bin, "bash.exe").toPath(), Path.of("/bin/bash"));
		Files.writeString(dir.resolve("cygwin/bin/uname"), "echo CYGWIN_NT-test\n");
		new File(bin, "uname").setExecutable(true);
		setCygwinDirectory(bin.getParentFile());
		// The script prints the bash version to stdout, uses awk to write Y as 2.5 × 2 = 5,
		// appends T, and exits with 3. The asserts show that the job sets APPL_PWD to the job
		// folder and CYGWIN to nodosfilewarning, and that exit code 3 becomes "status".
		Map<String, Object> result = run(readNode("abc", "echo \"started $BASH_VERSION\"\n"
			+ "awk \"BEGIN { print \\\"Y=\\\" $X * 2 }\" > \"$APPL_OUT_ENV\"\n"
			+ "echo \"T=$S in $(basename \"$APPL_PWD\") on $(uname) $CYGWIN\" >> \"$APPL_OUT_ENV\"\nexit 3\n"));
		File jobDir = helper.getJobDir();
		assertEquals(5.0, result.get("Y"));
		assertEquals("abc in " + jobDir.getName() + " on CYGWIN_NT-test nodosfilewarning", result.get("T"));
		assertEquals(3, result.get("status"));
		// The script's stdout ends up in the job folder's log file.
		assertTrue(Files.readString(new File(jobDir, "log/" + IntegrationServer.STDOUT_FILENAME).toPath())
			.matches("started [0-9].*\n"));
	}

	@Test
	void inputWithoutValueFailsWithTheNodeMessage() throws Exception
	{
		// S has no value, so the run must fail with the node's message naming S.
		CygwinNode node = readNode(null, "exit 0\n");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals(String.format(CygwinNodeManager.getString("cygwin.error.no.input.value"), "S"), ex.getMessage());
	}

	@Test
	void outputTheScriptDoesNotWriteFailsWithItsName() throws Exception
	{
		// The script writes only Y, so the run must fail naming the missing output T.
		CygwinNode node = readNode("abc", "echo Y=1 > \"$APPL_OUT_ENV\"\n");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals(String.format(CygwinNodeManager.getString("cygwin.error.no.output.value"), "T"), ex.getMessage());
	}

	@Test
	void performsTheFourTestStepsWithTheStandInUname() throws Exception
	{
		// Points the Cygwin directory at ../stubs/cygwin. The four steps return the shell path,
		// uname output starting with CYGWIN_NT-10.0, an environment whose PATH starts with that
		// directory's bin, and a final check's text.
		setCygwinDirectory(new File("../stubs/cygwin"));
		String[] steps = new CygwinIntegrationHelper(null).getTestSet();
		CygwinIntegration job = new CygwinIntegration();
		assertEquals(4, steps.length);
		assertEquals("/bin/bash", job.performJobTest(0));
		assertTrue(job.performJobTest(1).startsWith("CYGWIN_NT-10.0 "));
		assertTrue(job.performJobTest(2).contains("PATH=" + new File("../stubs/cygwin/bin").getAbsolutePath() + File.pathSeparator));
		assertEquals("CYGWIN_NT-10.0\n\n", job.performJobTest(3));
	}

	@Test
	void testStepsRefuseASystemThatIsNotCygwin() throws Exception
	{
		// The Cygwin directory is cleared after each test, so step 3 fails with the
		// illegal-architecture message.
		CygwinIntegration job = new CygwinIntegration();
		String illegal = CygwinNodeManager.getString("cygwin.error.illegal.arch");
		assertEquals(illegal, assertThrows(Exception.class, () -> job.performJobTest(3)).getMessage());
		// With the OS family property set to Linux, step 0 fails with the same message.
		System.setProperty(ShellEnvironment.OS_FAMILY_PROPERTY, "Linux");
		try
		{
			assertEquals(illegal, assertThrows(Exception.class, () -> job.performJobTest(0)).getMessage());
		}
		finally
		{
			// Sets the property back to Windows even when the assert fails, so later tests see
			// Windows again.
			System.setProperty(ShellEnvironment.OS_FAMILY_PROPERTY, "Windows");
		}
	}
}
