/*
 * Runs the Mathcad worksheet job end to end on a workflow written as XML. setupJob writes the
 * worksheet into the temporary directory and wraps it in a node. For each port spec it adds a port
 * mapping plus an input or output data node. It then reads the geometry through the module's
 * descriptor and sets up a job. The tests check the values read back, the worksheet saved in the
 * job directory, the failure messages and the job's test steps. The helper field carries each
 * test's job to deleteJobDir, which runs after every test.
 */
package it.velrotix.integration.mathcad.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.mathcad.workflow.MathcadNode;
import it.velrotix.integration.mathcad.workflow.library.MathcadNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Mathcad jobs as the host joins them, on the stand-in Mathcad COM server (a worksheet of
 * <code>name := expression</code> lines): the node read from a workflow through the manager that the module's
 * descriptor registers, its bean made by MathcadIntegrationHelper.
 */
class MathcadIntegrationTest
{
	@TempDir
	Path dir;

	/**
	 * Set by setupJob and read after each test to delete that job's directory.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the job of a node on a worksheet of these lines, its ports "connector,class,name,value" */
	private MathcadIntegration setupJob(String attributes, String sheet, String... ports) throws Exception
	{
		File worksheet = Files.writeString(dir.resolve("model.xmcd"), sheet).toFile();
		StringBuilder node = new StringBuilder("<NODE type=\"" + MathcadNode.class.getName() + "\" id=\"1\" name=\"Mathcad1\" worksheet=\""
			+ worksheet.toURI() + "\" " + attributes + ">");
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < ports.length; i++)
		{
			// The split limit of 4 keeps any comma inside the value field. Connector "1" means
			// input, and any other connector means output. Data node ids start at 2, in spec
			// order. For example, the second spec "1,[D,v,1 2 3" becomes input port v of double[],
			// fed by node D3 with value "1 2 3".
			String[] p = ports[i].split(",", 4);
			boolean in = p[0].equals("1");
			node.append("<PORT_MAPPING connector=\"" + p[0] + "\" nodeid=\"" + (i + 2) + "\"><PORT classname=\"it.velrotix.workflow.NamePort\""
				+ " dataclassname=\"" + p[1] + "\" name=\"" + p[2] + "\"/></PORT_MAPPING>");
			data.append("<NODE type=\"it.velrotix.procint.workflow." + (in ? "Input" : "Output") + "Node\" id=\"" + (i + 2) + "\" name=\"D"
				+ (i + 2) + "\" datatype=\"" + p[1] + "\"" + (in ? " value=\"" + p[3] + "\"" : "") + "/>");
		}
		// The node is found by its fixed name Mathcad1 in the geometry read with dir as its
		// directory.
		MathcadNode read = (MathcadNode) HostRuns.read(MathcadNodeManager.class.getResource("/it/velrotix/integration/mathcad/nodemanagers.list"),
			"<GEOMETRY>" + node + "</NODE>" + data + "</GEOMETRY>", dir.toFile()).getNodeFromName("Mathcad1");
		helper = HostRuns.helper(read);
		return HostRuns.setUp(helper);
	}

	@Test
	void setsInputsRecalculatesReadsOutputsAndSavesTheWorksheetInTheJobDirectory() throws Exception
	{
		// With x set to 2.5: y = 2 * 2.5 + 1 = 6, w = v * x = 2.5, 5, 7.5, and t reverses each row
		// of m, so [[1,2],[3,4]] becomes [[2,1],[4,3]].
		Map<String, Object> result = HostRuns.run(setupJob("storeindir=\"true\" idvar=\"\"",
			"x := 1\nv := [0]\nm := [[0]]\ns := \"\"\ny := 2 * x + 1\nw := v.map(function (e) { return e * x; })\n"
				+ "t := m.map(function (r) { return r.slice().reverse(); })\nlabel := s + \" in \" + APPL_PWD\nrow := [[x, x + 1]]\n",
			"1,java.lang.Double,x,2.5", "1,[D,v,1 2 3", "1,java.lang.String,s,hello", "1,[[D,m,1 2; 3 4",
			"3,java.lang.Double,y,", "3,[D,w,", "3,[[D,t,", "3,java.lang.String,label,", "3,[D,row,"));
		assertEquals(0, result.get("status"));
		assertEquals(6.0, result.get("y"));
		assertArrayEquals(new double[] { 2.5, 5, 7.5 }, (double[]) result.get("w"));
		assertArrayEquals(new double[][] { { 2, 1 }, { 4, 3 } }, (double[][]) result.get("t"));
		// a vector output is read along its longer side: a row as well as a column
		assertArrayEquals(new double[] { 2.5, 3.5 }, (double[]) result.get("row"));
		// label joins s with APPL_PWD, which in the run holds the absolute path of the job
		// directory.
		assertEquals("hello in " + helper.getJobDir().getAbsolutePath(), result.get("label"));
		String saved = Files.readString(new File(helper.getJobDir(), "model.xmcd").toPath());
		// The input value written back must open the saved worksheet copy.
		assertTrue(saved.startsWith("x := 2.5\n"), saved);
		// the id variable is off (blank in the node), the others are set
		assertTrue(saved.contains("VELROTIX_USER := ") && !saved.contains("DESIGN_ID"), saved);
	}

	@Test
	void anOutputTheWorksheetCannotGiveFailsTheJobWithItsName() throws Exception
	{
		// An output the worksheet never defines fails with the message naming it, here z.
		Exception missing = assertThrows(Exception.class,
			() -> HostRuns.run(setupJob("", "x := 1\n", "3,java.lang.Double,z,")));
		assertEquals(String.format(MathcadNodeManager.getString("mathcad.error.no.read.output.values"), "z"), missing.getMessage());
		// A text value read into a Double output fails with a cause that mentions "not a number".
		Exception text = assertThrows(Exception.class,
			() -> HostRuns.run(setupJob("", "x := \"one\"\n", "3,java.lang.Double,x,")));
		assertTrue(text.getCause().getMessage().contains("not a number"), text.getCause().getMessage());
	}

	@Test
	void testStepsRoundTripEachTypeThroughTheTestWorksheet() throws Exception
	{
		// A job with no ports is enough. Steps 0 to 6 return, in order: the version, the worksheet
		// path, round trips of a double, a string, a vector and a matrix, and the worksheet path
		// again.
		MathcadIntegration job = setupJob("", "x := 1\n");
		assertTrue(job.performJobTest(0).contains("Version = "));
		assertTrue(job.performJobTest(1).endsWith(".xmcd"));
		assertTrue(job.performJobTest(2).contains("doubleValueOut := 1.2345678901234E-13"));
		assertTrue(job.performJobTest(3).contains("stringValueOut := abcdefghilmnopqrstuvz - ABCDEFGHILMNOPQRSTUVZ - 123456789"));
		assertTrue(job.performJobTest(4).contains("vectorValueOut := [1.1, 2.2, 3.3, 4.4, 5.5]"));
		String matrix = job.performJobTest(5);
		assertTrue(matrix.endsWith("100.1  200.2  300.3  400.4  500.5  \n"), matrix);
		assertTrue(job.performJobTest(6).endsWith(".xmcd"));
	}
}
