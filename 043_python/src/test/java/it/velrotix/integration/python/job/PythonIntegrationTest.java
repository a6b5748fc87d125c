/*
 * Runs PythonNode jobs end to end with the python3 that Resources finds. readNode writes script.py
 * into the temporary folder and builds a geometry where input nodes X, V and S feed the Python
 * node, which feeds output nodes Y, T, W and M. setupJob makes the helper and the job through
 * HostRuns, and run returns the output values with "status". The executable is a node preference
 * shared by all tests, so it is set again before each test because one test clears it. The helper
 * is kept in a field so the job folder can be deleted after each test.
 */
package it.velrotix.integration.python.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.python.workflow.PythonNode;
import it.velrotix.integration.python.workflow.library.PythonNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.Resources;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Python job with the real python3 as the host joins it: the node read from a workflow through the
 * manager that the module's descriptor registers, its bean made by PythonIntegrationHelper.
 */
class PythonIntegrationTest
{
	@TempDir
	Path dir;

	/**
	 * Set by setupJob and passed to HostRuns.deleteJobDir after each test.
	 */
	private IntegrationHelper<?> helper;

	/** Sets the preference python.pythonexe, as its preferences page does. */
	static void setPythonExe(File exe)
	{
		// Walks every property of every category of the node preferences. Each one with id
		// python.pythonexe gets the file, null included, which is how performsBothTestSteps clears
		// it.
		for (Category category : PythonNodeManager.getNodePreferences().getCategories())
		{
			for (Iterator<Property> properties = category.properties(); properties.hasNext();)
			{
				Property property = properties.next();
				if (property.getId().equals("python.pythonexe"))
				{
					property.setValueAsObject(exe);
				}
			}
		}
	}

	@BeforeEach
	void setPythonExe()
	{
		// Runs before each test, since performsBothTestSteps leaves the preference null.
		setPythonExe(Resources.getGlobalFile("python3"));
	}

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * A workflow whose node (with these attributes) runs script.py on inputs X (2.5), V (1 2 3) and S (value as
	 * given) and has outputs Y (Double), T (String), W (double[]) and M (double[][]).
	 */
	private PythonNode readNode(String attributes, String sValue, String script) throws Exception
	{
		Files.writeString(dir.resolve("script.py"), script);
		// Port template: connector, data node id, data class and port name. Inputs use connector 1
		// and outputs connector 3. "[D" and "[[D" are the JVM names of double[] and double[][].
		String port = "<PORT_MAPPING connector=\"%d\" nodeid=\"%d\"><PORT classname=\"it.velrotix.workflow.NamePort\""
			+ " dataclassname=\"%s\" name=\"%s\"/></PORT_MAPPING>";
		// Data node template: Input or Output, id, name, data type and extra attributes, such as
		// the value of an input.
		String data = "<NODE type=\"it.velrotix.procint.workflow.%sNode\" id=\"%d\" name=\"%s\" datatype=\"%s\"%s/>";
		// S gets no value attribute when sValue is null, which
		// inputWithoutValueFailsWithTheNodeMessage relies on.
		DefaultWorkflowGeometry geometry = HostRuns.read(
			PythonNodeManager.class.getResource("/it/velrotix/integration/python/nodemanagers.list"),
			"<GEOMETRY><NODE type=\"" + PythonNode.class.getName() + "\" id=\"1\" name=\"Python1\""
			+ " scriptfile=\"script.py\" charset=\"UTF-8\" " + attributes + ">"
			+ String.format(port, 1, 2, "java.lang.Double", "X") + String.format(port, 1, 3, "[D", "V")
			+ String.format(port, 1, 4, "java.lang.String", "S") + String.format(port, 3, 5, "java.lang.Double", "Y")
			+ String.format(port, 3, 6, "java.lang.String", "T") + String.format(port, 3, 7, "[D", "W")
			+ String.format(port, 3, 8, "[[D", "M") + "</NODE>"
			+ String.format(data, "Input", 2, "X", "java.lang.Double", " value=\"2.5\"")
			+ String.format(data, "Input", 3, "V", "[D", " value=\"1 2 3\"")
			+ String.format(data, "Input", 4, "S", "java.lang.String", sValue == null ? "" : " value=\"" + sValue + "\"")
			+ String.format(data, "Output", 5, "Y", "java.lang.Double", "")
			+ String.format(data, "Output", 6, "T", "java.lang.String", "")
			+ String.format(data, "Output", 7, "W", "[D", "") + String.format(data, "Output", 8, "M", "[[D", "")
			+ "</GEOMETRY>", dir.toFile());
		return (PythonNode) geometry.getNodeFromName("Python1");
	}

	/** @return a job of the node set up as the host sets it up */
	private PythonIntegration setupJob(PythonNode node) throws Exception
	{
		// Kept in the field so deleteJobDir can find the job folder after the test.
		helper = HostRuns.helper(node);
		return HostRuns.setUp(helper);
	}

	/** Runs the node's job as the host does. @return the output values by port name, and "status" */
	private Map<String, Object> run(PythonNode node) throws Exception
	{
		return HostRuns.run(setupJob(node));
	}

	@Test
	void runsScriptWithEveryDataTypeAndTheExitVariable() throws Exception
	{
		// The script sees the working folder as CWD, the project name as PRJ and sets EXIT as the
		// status. Traced: Y = 2.5 * (1 + 2 + 3) = 15.0, W doubles V, and M stacks V and its
		// negation. S is it's \ ok, testing that a quote and a backslash pass through intact.
		Map<String, Object> result = run(readNode("cwd=\"CWD\" prjvar=\"PRJ\" exitvar=\"EXIT\"", "it's \\ ok",
			"import os\nY = X * sum(V)\nT = S + ' in ' + PRJ\nW = [2 * v for v in V]\nM = [V, [-v for v in V]]\n"
				+ "EXIT = 3 if os.getcwd() == CWD else 4\n"));
		// A status of 3 shows the script's working folder equals the CWD value it was given; 4
		// would mean they differ.
		assertEquals(3, result.get("status"));
		assertEquals(15.0, result.get("Y"));
		// PRJ holds the name of the temporary folder, which is the project here.
		assertEquals("it's \\ ok in " + dir.getFileName(), result.get("T"));
		assertArrayEquals(new double[] { 2, 4, 6 }, (double[]) result.get("W"));
		assertArrayEquals(new double[][] { { 1, 2, 3 }, { -1, -2, -3 } }, (double[][]) result.get("M"));
	}

	@Test
	void stringOutputWithMarkupAndAccentIsReadBack() throws Exception
	{
		// chr(252) is ü, so T checks that &, < and a non-ASCII character come back unchanged.
		Map<String, Object> result = run(readNode("", "s", "Y = X\nT = 'R&D <' + chr(252)\nW = V\nM = [V]\n"));
		assertEquals("R&D <\u00fc", result.get("T"));
	}

	@Test
	void scriptStoppingBeforeItsOutputsReturnsTheExitCode() throws Exception
	{
		// The script exits with 4 before setting any output. The status takes the exit code and Y
		// stays unset.
		Map<String, Object> result = run(readNode("exitvar=\"EXIT\"", "s", "import sys\nsys.exit(4)\n"));
		assertEquals(4, result.get("status"));
		assertNull(result.get("Y"));
	}

	@Test
	void inputWithoutValueFailsWithTheNodeMessage() throws Exception
	{
		// S has no value, so running fails with the node's message followed by a space and the
		// port name.
		PythonNode node = readNode("", null, "Y = 1\n");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals(PythonNodeManager.getString("python.error.no.input.value") + " S", ex.getMessage());
	}

	@Test
	void performsBothTestSteps() throws Exception
	{
		PythonIntegration job = setupJob(readNode("", "s", ""));
		// The helper offers two test steps. Step 0 returns the canonical path of the executable,
		// and step 1 returns its version, which starts with "3.".
		assertEquals(2, helper.getTestSet().length);
		assertEquals(Resources.getGlobalFile("python3").getCanonicalPath(), job.performJobTest(0));
		assertTrue(job.performJobTest(1).startsWith("3."));
		// The job was set up before the preference was cleared, yet step 0 now fails. The step
		// therefore reads the preference when it runs.
		setPythonExe(null);
		Exception ex = assertThrows(Exception.class, () -> job.performJobTest(0));
		assertEquals(PythonNodeManager.getString("python.job.error.exe.file"), ex.getMessage());
	}
}
