/*
 * Runs the Excel node's job end to end on a workbook built with Apache POI in the temporary
 * directory. Each test describes the node as workflow XML, reads it through the module descriptor
 * and turns it into a job with HostRuns. It then checks the result map, the job log or the copy of
 * the workbook saved in the job directory. setupJob keeps the helper in a field so that the job
 * directory is deleted after each test. The last tests call validation, the job's test steps or
 * its introspection instead of a full run.
 */
package it.velrotix.integration.excel.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.excel.workflow.ExcelNode;
import it.velrotix.integration.excel.workflow.library.ExcelNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Runs the Excel jobs as the host joins them, on the stand-in Excel (Apache POI): the node read from a workflow
 * through the manager that the module's descriptor registers, its bean made by ExcelIntegrationHelper.
 */
class ExcelIntegrationTest
{
	/**
	 * JUnit gives each test a fresh directory, which holds the workbook, the read workflow and the
	 * introspection file.
	 */
	@TempDir
	Path dir;

	/**
	 * Set by setupJob, then read by deleteJobDir and by tests that open files in the job
	 * directory; when a test sets up two jobs, only the last is held here.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * model.xlsx: In!B1 X, In!B2:D2 V, In!B3 a label, In!B5:C6 M; Out!B1 = 2X+1, B2 = sum(V), B3 = "got " label,
	 * B4:D4 = X*V, B5:C6 = M transposed, B7 = X (the exit value), B8 = 1/0; names Gain (In!B1), Weights (Out!B4:D4)
	 * and, on sheet Out, Local (Out!B5:C6).
	 */
	private File workbook() throws Exception
	{
		// Each call rewrites model.xlsx, so every node read by readNode points at a freshly built
		// workbook.
		File file = dir.resolve("model.xlsx").toFile();
		try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file))
		{
			Sheet in = wb.createSheet("In");
			Sheet res = wb.createSheet("Out");
			// One formula per Out row, B1 to B8; indices 3 to 5 have none here because the loops
			// below fill those rows.
			String[] formulas = { "In!B1*2+1", "SUM(In!B2:D2)", "\"got \"&In!B3", null, null, null, "In!B1", "1/0" };
			for (int r = 0; r < 8; r++)
			{
				// Column B of each of the eight In rows exists but is empty; the job's inputs and
				// the directory path are written there.
				in.createRow(r).createCell(1);
				Row row = res.createRow(r);
				row.createCell(1).setCellFormula(formulas[r]);
				// Row 4 only: c = 1..3 gives In!B2*In!B1, In!C2*In!B1 and In!D2*In!B1 in B4:D4,
				// each weight times Gain; with Gain 2.5 and V = 1 2 3 this is 2.5, 5, 7.5.
				for (int c = 1; c <= 3 && r == 3; c++)
					row.createCell(c).setCellFormula("In!" + (char) ('A' + c) + "2*In!B1");
				// Rows 5 and 6 copy In!B5:C6 transposed: the column letter follows the row and the
				// row number follows the column, so r = 4, c = 2 puts In!B6 into Out!C5 and r = 5,
				// c = 1 puts In!C5 into Out!B6.
				for (int c = 1; c <= 2 && (r == 4 || r == 5); c++)
					row.createCell(c).setCellFormula("In!" + (char) ('B' + r - 4) + (c + 4));
			}
			// Gain and Weights are workbook names; Local is scoped to sheet index 1, Out, so the
			// ports write it as Out!Local.
			name(wb, "Gain", "In!$B$1", -1);
			name(wb, "Weights", "Out!$B$4:$D$4", -1);
			name(wb, "Local", "Out!$B$5:$C$6", 1);
			wb.write(out);
		}
		return file;
	}

	/**
	 * Adds a defined name over ref; sheet is the sheet index that scopes the name, or -1 for the
	 * whole workbook.
	 */
	private static void name(Workbook wb, String name, String ref, int sheet)
	{
		Name n = wb.createName();
		n.setNameName(name);
		n.setSheetIndex(sheet);
		n.setRefersToFormula(ref);
	}

	/** @return the node (with these attributes) on model.xlsx, its ports "connector,class,address,value" */
	private ExcelNode readNode(String attributes, String... ports) throws Exception
	{
		// The attributes are spliced into the Excel node's start tag, and the ports follow as
		// PORT_MAPPING children.
		StringBuilder node = new StringBuilder("<NODE type=\"" + ExcelNode.class.getName() + "\" id=\"1\" name=\"Excel1\" workbook=\""
			+ workbook().toURI() + "\" " + attributes + ">");
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < ports.length; i++)
		{
			// The limit of 4 keeps any later commas inside the value, and a trailing comma, as on
			// the output ports, still gives four parts.
			String[] p = ports[i].split(",", 4);
			// Port i is linked to data node i + 2 because id 1 is the Excel node; the port's name
			// and its spreadsheet attribute both carry the address or range name.
			node.append("<PORT_MAPPING connector=\"" + p[0] + "\" nodeid=\"" + (i + 2) + "\"><PORT classname=\""
				+ "it.velrotix.integration.excel.workflow.ExcelPort\" dataclassname=\"" + p[1] + "\" name=\"" + p[2]
				+ "\" spreadsheet=\"" + p[2] + "\"/></PORT_MAPPING>");
			// Connector 1 makes an input data node that carries the given value; any other
			// connector makes an output node with no value.
			data.append("<NODE type=\"it.velrotix.procint.workflow." + (p[0].equals("1") ? "Input" : "Output") + "Node\" id=\""
				+ (i + 2) + "\" name=\"D" + (i + 2) + "\" datatype=\"" + p[1] + "\"" + (p[0].equals("1") ? " value=\"" + p[3] + "\"" : "")
				+ "/>");
		}
		// Reading through the module's nodemanagers.list resolves the ExcelNode type; the data
		// nodes sit beside the Excel node in the geometry.
		return (ExcelNode) HostRuns.read(ExcelNodeManager.class.getResource("/it/velrotix/integration/excel/nodemanagers.list"),
			"<GEOMETRY>" + node + "</NODE>" + data + "</GEOMETRY>", dir.toFile()).getNodeFromName("Excel1");
	}

	private ExcelIntegration setupJob(ExcelNode node) throws Exception
	{
		// The helper is stored before setUp runs, so the job directory is still cleaned up if
		// setUp or the run throws.
		helper = HostRuns.helper(node);
		return HostRuns.setUp(helper);
	}

	@Test
	void writesInputsRecalculatesReadsOutputsAndSavesTheWorkbookInTheJobDirectory() throws Exception
	{
		// Traced with Gain 2.5: Out!B1 = 2*2.5+1 = 6, B3 = "got hello", Weights = 2.5 times (1, 2,
		// 3), and Local is the transpose of the rows 1 2 and 3 4. Out!B7 repeats Gain, and the
		// test expects status 3 from that exit address.
		Map<String, Object> result = HostRuns.run(setupJob(readNode(
			"storeindir=\"true\" formulaCalculationMode=\"1\" diraddress=\"In!$B$4\" exitaddress=\"Out!$B$7\"",
			"1,java.lang.Double,Gain,2.5", "1,[D,In!$B$2:$D$2,1 2 3", "1,java.lang.String,In!$B$3,hello",
			"1,[[D,In!$B$5:$C$6,1 2; 3 4", "3,java.lang.Double,Out!$B$1,", "3,java.lang.String,Out!$B$3,",
			"3,[D,Weights,", "3,[[D,Out!Local,")));
		assertEquals(3, result.get("status"));
		assertEquals(6.0, result.get("Out!$B$1"));
		assertEquals("got hello", result.get("Out!$B$3"));
		assertArrayEquals(new double[] { 2.5, 5, 7.5 }, (double[]) result.get("Weights"));
		assertArrayEquals(new double[][] { { 1, 3 }, { 2, 4 } }, (double[][]) result.get("Out!Local"));
		// The copy saved under the job directory (storeindir) holds the job directory's path in
		// the diraddress cell In!B4 and a recalculated Out!B4 of 1 * 2.5.
		try (Workbook copy = WorkbookFactory.create(new FileInputStream(new File(helper.getJobDir(), "model.xlsx"))))
		{
			assertEquals(helper.getJobDir().getCanonicalPath(), copy.getSheet("In").getRow(3).getCell(1).getStringCellValue());
			assertEquals(2.5, copy.getSheet("Out").getRow(3).getCell(1).getNumericCellValue());
		}
	}

	@Test
	void aScalarOnARangeTakesItsFirstCellWithAWarning() throws Exception
	{
		// No exitaddress is given, and the test expects status 0. B1:C1 is two cells for a scalar,
		// so only B1 is read: 2*(-1)+1 = -1.
		Map<String, Object> result = HostRuns.run(setupJob(readNode("",
			"1,java.lang.Double,Gain,-1", "3,java.lang.Double,Out!$B$1:$C$1,")));
		assertEquals(0, result.get("status"));
		assertEquals(-1.0, result.get("Out!$B$1:$C$1"));
		// The warning goes to the job's stderr file under log/, formatted with the range as
		// written; the whole log serves as the failure message.
		String log = Files.readString(new File(helper.getJobDir(), "log/" + IntegrationServer.STDERR_FILENAME).toPath());
		assertTrue(log.contains(String.format(ExcelNodeManager.getString("excel.warning.selected.range.not.fit"),
			"Out!$B$1:$C$1")), log);
	}

	@Test
	void anOutputThatIsNotANumberFailsTheJobWithItsAddress() throws Exception
	{
		// Out!B8 holds 1/0, an error rather than a number, so the job fails with a message naming
		// the address, and the cause is the not-a-number error.
		Exception scalar = assertThrows(Exception.class,
			() -> HostRuns.run(setupJob(readNode("", "3,java.lang.Double,Out!$B$8,"))));
		assertEquals(String.format(ExcelNodeManager.getString("excel.error.no.read.output.values"), "Out!$B$8"),
			scalar.getMessage());
		assertEquals(ExcelNodeManager.getString("excel.error.output.value.nan"), scalar.getCause().getMessage());
		// A vector gets the same cause when one cell of Out!B7:B8 holds the error.
		Exception vector = assertThrows(Exception.class,
			() -> HostRuns.run(setupJob(readNode("", "3,[D,Out!$B$7:$B$8,"))));
		assertEquals(ExcelNodeManager.getString("excel.error.output.value.nan"), vector.getCause().getMessage());
	}

	@Test
	void validationChecksRelativeRangesAsAbsoluteOnes() throws Exception
	{
		// %2$s reuses the second argument, so the port's name and its spreadsheet address are the
		// same range; in data, %1$d gives both the node id and its name, W2 or W3.
		String port = "<PORT_MAPPING connector=\"3\" nodeid=\"%d\"><PORT classname=\"it.velrotix.integration.excel.workflow.ExcelPort\""
			+ " dataclassname=\"[D\" name=\"%s\" spreadsheet=\"%2$s\"/></PORT_MAPPING>";
		String data = "<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"%d\" name=\"W%1$d\" datatype=\"[D\"/>"
			+ "<EDGE from=\"1\" fromconnector=\"3\" to=\"%1$d\" toconnector=\"0\"/>";
		// No job is set up here: the node is only read and validated, with edges from connector 3
		// to two double[] output nodes.
		ExcelNode node = (ExcelNode) HostRuns.read(ExcelNodeManager.class.getResource("/it/velrotix/integration/excel/nodemanagers.list"),
			"<GEOMETRY><NODE type=\"" + ExcelNode.class.getName() + "\" id=\"1\" name=\"Excel1\" workbook=\"" + workbook().toURI()
			+ "\">" + String.format(port, 2, "Out!B4:D4") + String.format(port, 3, "Out!B5:$C6") + "</NODE>" + String.format(data, 2)
			+ String.format(data, 3) + "</GEOMETRY>", dir.toFile()).getNodeFromName("Excel1");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		// Out!B4:D4 is relative, but read as $B$4:$D$4 it is one row of three cells and fits a
		// vector. Out!B5:$C6 spans two rows and two columns, so it gives the single error, naming
		// the range, the type and the data node W3.
		assertEquals(List.of("Excel1: " + String.format(ExcelNodeManager.getString("excel.message.range.not.valid"), "Out!B5:$C6",
			"double[]", "W3")), validator.getErrors());
	}

	@Test
	void testStepsExchangeEveryTypeThroughTheTestWorkbook() throws Exception
	{
		// The node has no ports; steps 0 to 11 run in order on the same job, and steps 0 to 4 only
		// need to succeed.
		ExcelIntegration job = setupJob(readNode(""));
		// Captured before any step, because the last step's result is expected to end with this
		// path.
		String original = new File("").getCanonicalPath();
		for (int step = 0; step < 5; step++)
			job.performJobTest(step);
		assertTrue(job.performJobTest(5).contains("matrixY [Sheet2!$A$11:$E$13]"));
		String scalar = job.performJobTest(6);
		assertTrue(scalar.contains("Sheet2!A1 = 1.012345678901234E-12") && scalar.contains("scalarY = 9.87654321E-12"), scalar);
		assertTrue(job.performJobTest(7).contains("stringY = zvutsrqponmlihgfedcba"));
		assertTrue(job.performJobTest(8).contains("vectorY = [5.5, 4.4, 3.3, 2.2, 1.1]"));
		String matrix = job.performJobTest(9);
		String[] lines = matrix.split("\n");
		assertEquals(lines[1], lines[5], matrix);
		assertEquals(lines[11], lines[15], matrix);
		assertTrue(job.performJobTest(10).endsWith(".xlsx"));
		assertTrue(job.performJobTest(11).endsWith(original));
	}

	@Test
	void introspectionListsTheNamedRangesByScopeWithTheirShape() throws Exception
	{
		ExcelIntegration job = setupJob(readNode(""));
		File result = dir.resolve("intro.xml").toFile();
		// The bean is given the target file; introspectJob writes XML there, and the XML is read
		// back below.
		job.getJobBean().setIntrospectionFile(result.toURI());
		job.introspectJob();
		Element input = XMLUtils.getChildElementByTagName(XMLUtils.read(result).getDocumentElement(), "INPUT_INTRO");
		Element workbook = XMLUtils.getChildElementByTagName(input, ExcelIntegration.WORKBOOK_TAG);
		Element gain = XMLUtils.getChildElementByAttributeValue(workbook, "PARAMETER", "name", "Gain");
		// Gain is a single cell, so it may be taken as a scalar or a string, and its range is
		// given without the sheet; Weights, one row of three cells, is a vector.
		assertEquals("scalar;string", gain.getAttribute("datatype"));
		assertEquals("$B$1", gain.getAttribute("range"));
		assertEquals("vector", XMLUtils.getChildElementByAttributeValue(workbook, "PARAMETER", "name", "Weights")
			.getAttribute("datatype"));
		// Names scoped to a sheet sit under that sheet's element, with the sheet prefixed to the
		// name; Local, two by two, is a matrix.
		Element out = XMLUtils.getChildElementByAttributeValue(input, ExcelIntegration.SHEET_TAG, "name", "Out");
		assertEquals("matrix", XMLUtils.getChildElementByAttributeValue(out, "PARAMETER", "name", "Out!Local")
			.getAttribute("datatype"));
	}
}
