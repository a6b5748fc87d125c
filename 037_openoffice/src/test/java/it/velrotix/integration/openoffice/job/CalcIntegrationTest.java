package it.velrotix.integration.openoffice.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.openoffice.workflow.CalcNode;
import it.velrotix.integration.openoffice.workflow.library.CalcNodeManager;
import it.velrotix.integration.utils.HostRuns;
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
 * Runs the Calc job with the real LibreOffice as the host joins it: the node read from a workflow through the
 * manager that the module's descriptor registers, its bean made by CalcIntegrationHelper.
 */
public class CalcIntegrationTest
{
	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * A workflow whose node works on model.ods (Model: B1 X, B2 Name, B3:F3 V; B5 2X+1, B6 "Hello, "Name, B7:F7 V*X,
	 * B8 set by the macro Triple to 3X, B9 3 when X is negative, 0 otherwise, B10 the job directory; names total
	 * (the sum of V) and grid (B14:D15: the first three of V, then their doubles)), with inputs X, Name (mapped to
	 * the given cell) and V and outputs Y, Greeting, W, Tripled, Total, Grid and Dir (mapped to the given cell).
	 */
	public static CalcNode readNode(Path dir, double x, String nameCell, String dirCell) throws Exception
	{
		Files.copy(CalcIntegrationTest.class.getResourceAsStream("/model.ods"), dir.resolve("model.ods"));
		String port = "<PORT_MAPPING connector=\"%d\" nodeid=\"%d\"><PORT classname=\"it.velrotix.integration.openoffice."
			+ "workflow.CalcPort\" dataclassname=\"%s\" name=\"%4$s\" spreadsheet=\"%4$s\"/></PORT_MAPPING>";
		String data = "<NODE type=\"it.velrotix.procint.workflow.%sNode\" id=\"%d\" name=\"%s\" datatype=\"%s\"%s/>";
		DefaultWorkflowGeometry geometry = HostRuns.read(
			CalcNodeManager.class.getResource("/it/velrotix/integration/openoffice/nodemanagers.list"),
			"<GEOMETRY><NODE type=\"" + CalcNode.class.getName() + "\" id=\"1\" name=\"Calc1\" spreadsheet=\"model.ods\""
			+ " macro=\"Standard.Module1.Triple\" macrolanguage=\"Basic\" storeindir=\"true\" diraddress=\"Model.$B10\""
			+ " exitaddress=\"Model.$B9\">"
			+ String.format(port, 1, 2, "java.lang.Double", "Model.$B1") + String.format(port, 1, 3, "java.lang.String", nameCell)
			+ String.format(port, 1, 4, "[D", "Model.$B3:$F3") + String.format(port, 3, 5, "java.lang.Double", "Model.$B5")
			+ String.format(port, 3, 6, "java.lang.String", "Model.$B6") + String.format(port, 3, 7, "[D", "Model.$B7:$F7")
			+ String.format(port, 3, 8, "java.lang.Double", "Model.$B8") + String.format(port, 3, 9, "java.lang.Double", "total")
			+ String.format(port, 3, 10, "[[D", "grid") + String.format(port, 3, 11, "java.lang.String", dirCell) + "</NODE>"
			+ String.format(data, "Input", 2, "X", "java.lang.Double", " value=\"" + x + "\"")
			+ String.format(data, "Input", 3, "Name", "java.lang.String", " value=\"Calc\"")
			+ String.format(data, "Input", 4, "V", "[D", " value=\"1 2 3 4 5\"")
			+ String.format(data, "Output", 5, "Y", "java.lang.Double", "")
			+ String.format(data, "Output", 6, "Greeting", "java.lang.String", "")
			+ String.format(data, "Output", 7, "W", "[D", "") + String.format(data, "Output", 8, "Tripled", "java.lang.Double", "")
			+ String.format(data, "Output", 9, "Total", "java.lang.Double", "")
			+ String.format(data, "Output", 10, "Grid", "[[D", "") + String.format(data, "Output", 11, "Dir", "java.lang.String", "")
			+ "</GEOMETRY>", dir.toFile());
		return (CalcNode) geometry.getNodeFromName("Calc1");
	}

	/** @return a job of the node set up as the host sets it up */
	private CalcIntegration setupJob(CalcNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.setUp(helper);
	}

	@Test
	void writesInputsRunsTheMacroStoresTheCopyAndReadsOutputsAndExitCell() throws Exception
	{
		Map<String, Object> result = HostRuns.run(setupJob(readNode(dir, -2, "Model.$B2", "Model.$B10")));
		assertEquals(3, result.get("status"));
		assertEquals(-3.0, result.get("Model.$B5"));
		assertEquals("Hello, Calc", result.get("Model.$B6"));
		assertArrayEquals(new double[] { -2, -4, -6, -8, -10 }, (double[]) result.get("Model.$B7:$F7"));
		assertEquals(-6.0, result.get("Model.$B8"));
		assertEquals(15.0, result.get("total"));
		assertArrayEquals(new double[][] { { 1, 2, 3 }, { 2, 4, 6 } }, (double[][]) result.get("grid"));
		assertEquals(helper.getJobDir().getAbsolutePath(), result.get("Model.$B10"));
		assertTrue(new File(helper.getJobDir(), "model.ods").isFile());
	}

	@Test
	void textInAMatrixFailsNamingItsRowAndColumn() throws Exception
	{
		Exception ex = assertThrows(Exception.class,
			() -> HostRuns.run(setupJob(readNode(dir, 1, "Model.$D15", "Model.$B10"))));
		assertEquals(CalcNodeManager.getString("calc.job.error.nooutputvalue") + " grid", ex.getMessage());
		assertTrue(ex.getCause().getMessage().startsWith(CalcNodeManager.getString("calc.job.error.illegal.type") + ": [1][2]"),
			ex.getCause().getMessage());
	}

	@Test
	void cellOnAMissingSheetFailsNamingTheCell() throws Exception
	{
		Exception ex = assertThrows(Exception.class,
			() -> HostRuns.run(setupJob(readNode(dir, 1, "Model.$B2", "Nosheet.$A1"))));
		assertEquals(CalcNodeManager.getString("calc.job.error.nooutputvalue") + " Nosheet.$A1", ex.getMessage());
	}

	@Test
	void performsTheTestStepsOnTheBundledWorkbook() throws Exception
	{
		CalcIntegration job = setupJob(readNode(dir, 1, "Model.$B2", "Model.$B10"));
		try
		{
			assertEquals(7, helper.getTestSet().length);
			assertTrue(new File(job.performJobTest(0)).isFile());
			assertTrue(job.performJobTest(1).contains("vectorY [Sheet2!$A$10:$E$10]"));
			assertTrue(job.performJobTest(2).contains("scalarY = 1.975308642E-11"));
			assertTrue(job.performJobTest(3).contains("stringY = ZVUTSRQPONMLIHGFEDCBA - ZVUTSRQPONMLIHGFEDCBA - 9876543210"));
			assertTrue(job.performJobTest(4).contains("vectorY = [11.0, 8.8, 6.6, 4.4, 2.2]"));
			assertTrue(job.performJobTest(5).contains("matrixY = "));
			assertTrue(!new File(job.performJobTest(6)).exists());
		}
		finally
		{
			job.disposeJob();
		}
	}
}
