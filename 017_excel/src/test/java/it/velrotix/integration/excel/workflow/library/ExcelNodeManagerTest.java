/*
 * Checks the Excel node manager that the module descriptor registers. One test reads an older node
 * format, with url, sheet and cell attributes and numbered variables, into the current ExcelNode
 * and its ports. The other imports a workbook file as a new node on a canvas.
 */
package it.velrotix.integration.excel.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.excel.workflow.ExcelNode;
import it.velrotix.integration.excel.workflow.ExcelPort;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads an old Excel node and imports workbooks through the manager that the module's descriptor registers. */
class ExcelNodeManagerTest
{
	/**
	 * Resource that lists the module's node managers; each geometry here is read or built through
	 * it.
	 */
	private static final URL DESCRIPTOR = ExcelNodeManager.class.getResource("/it/velrotix/integration/excel/nodemanagers.list");

	@TempDir
	Path dir;

	@Test
	void readsAVersion3NodeTurningSheetAndCellIntoAddresses() throws Exception
	{
		// The old node keeps sheet and cell apart (dirsheet with dircell, worksheet with cell) and
		// names its variables by data node id; the edges join X to connector 1 and W to connector
		// 3.
		DefaultWorkflowGeometry geometry = HostRuns.read(DESCRIPTOR, "<GEOMETRY>"
			+ "<NODE type=\"it.velrotix.procint.workflow.ExcelNode\" id=\"1\" name=\"Old\" url=\"file:/data/my%20model.xls\""
			+ " dirsheet=\"In\" dircell=\"$B$4\" exitsheet=\"Out\">"
			+ "<INPUTVAR varid=\"2\" worksheet=\"In\" cell=\"$B$1\"/><INPUTVAR varid=\"9\" worksheet=\"In\" cell=\"$B$9\"/>"
			+ "<OUTPUTVAR varid=\"3\" worksheet=\"Out\" cell=\"$B$1:$D$1\"/></NODE>"
			+ "<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"2\" name=\"X\" datatype=\"java.lang.Double\" value=\"1\"/>"
			+ "<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"3\" name=\"W\" datatype=\"[D\"/>"
			+ "<EDGE from=\"2\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/><EDGE from=\"1\" fromconnector=\"3\" to=\"3\" toconnector=\"0\"/>"
			+ "</GEOMETRY>", dir.toFile());
		ExcelNode node = (ExcelNode) geometry.getNodeFromName("Old");
		// The %20 in the url is decoded to a space in the path.
		assertEquals("/data/my model.xls", node.getWorkbook().getPath());
		// dirsheet In and dircell $B$4 are joined into one address.
		assertEquals("In!$B$4", node.getDirAddress().getAddress());
		// a sheet without its cell is no address
		assertNull(node.getExitAddress());
		// INPUTVAR varid 2 becomes an input port on connector 1 for X, at In!$B$1.
		assertEquals("In!$B$1", ((ExcelPort) node.getPort(1, geometry.getNodeFromName("X").getIdObj())).getSpreadsheetAddress().getAddress());
		ExcelPort output = (ExcelPort) node.getPort(3, geometry.getNodeFromName("W").getIdObj());
		// The port's class comes from W's datatype [D, and the sheet Out stays with the range.
		assertEquals(double[].class, output.getDataClass());
		assertEquals("Out", output.getSpreadsheetAddress().getWorksheet());
		// INPUTVAR varid 9 names no node and yields no port, which leaves two ports in total, one
		// on each connector.
		assertEquals(2, node.getPorts(1).size() + node.getPorts(3).size());
	}

	@Test
	void importsAWorkbookAsANewNode() throws Exception
	{
		// An empty geometry built from the descriptor, whose library returns the manager for
		// ExcelNode.
		DefaultWorkflowGeometry geometry = HostRuns.geometry(DESCRIPTOR, null);
		ExcelNodeManager manager = (ExcelNodeManager) geometry.getNodeLibrary().getNodeManager(ExcelNode.class);
		File file = new File("/data/model.xlsx");
		// .xlsx and .xls files are accepted, .xlsm files are not.
		assertTrue(manager.canImportFile(file));
		assertTrue(manager.canImportFile(new File("/data/old.xls")));
		assertFalse(manager.canImportFile(new File("/data/model.xlsm")));
		// Importing at point (10, 20) adds to the geometry a node whose workbook is the file's
		// URI.
		Node node = manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		assertEquals(file.toURI(), ((ExcelNode) node).getWorkbook());
		assertTrue(geometry.getNodes().contains(node));
	}
}
