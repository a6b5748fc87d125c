/*
 * Tests the Calc node manager that the module's descriptor registers, against geometries parsed
 * from XML strings. A shared helper wraps each node in a fixed workflow: an input X of type Double
 * feeds connector 1 of node 1, and connector 3 of node 1 feeds an output Y of type String. The
 * tests check that old-format cell variables become ports, that validation names the faulty port
 * and the missing workbook, and which file names the manager offers to import.
 */
package it.velrotix.integration.openoffice.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.openoffice.workflow.CalcNode;
import it.velrotix.integration.openoffice.workflow.CalcPort;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.logic.LogicValidator;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads, imports and checks Calc nodes through the manager that the module's descriptor registers. */
class CalcNodeManagerTest
{
	@TempDir
	Path dir;

	/**
	 * Node 2 (X) reaches node 1 on connector 1 and node 3 (Y) leaves it on connector 3. getPort(1,
	 * 2) and getPort(3, 3) in the tests address exactly those edges.
	 */
	private DefaultWorkflowGeometry read(String nodeXML) throws Exception
	{
		return HostRuns.read(CalcNodeManager.class.getResource("/it/velrotix/integration/openoffice/nodemanagers.list"),
			"<GEOMETRY>" + nodeXML
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='X' datatype='java.lang.Double' value='1'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='Y' datatype='java.lang.String'/>"
			+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='1' fromconnector='3' to='3' toconnector='0'/>"
			+ "</GEOMETRY>", dir.toFile());
	}

	@Test
	void convertsVersion3NodeWithItsCellsAndVariables() throws Exception
	{
		// This is the old attribute layout. The url is percent-encoded, the directory cell is
		// split into a sheet and a cell, and the exit sheet has no cell. The INPUTVAR for varid 9
		// points at no node of the geometry.
		CalcNode node = (CalcNode) read("<NODE type='it.velrotix.procint.workflow.CalcNode' id='1' name='Old'"
			+ " url='file:/tmp/my%20sheet.ods' dirsheet='Model' dircell='$B10' exitsheet='Model'>"
			+ "<INPUTVAR varid='2' worksheet='Model' cell='$B1'/><OUTPUTVAR varid='3' address='total'/>"
			+ "<INPUTVAR varid='9' worksheet='Model' cell='A1'/></NODE>").getNodeFromName("Old");
		// %20 must decode to a space, so the URI resolves to the plain file path.
		assertEquals(new File("/tmp/my sheet.ods"), node.getUriHandler().resolve(node.getSpreadsheet()));
		// dirsheet and dircell combine as sheet.cell, so Model plus $B10 gives Model.$B10.
		assertEquals("Model.$B10", node.getDirAddress().getAddress());
		// exitsheet without a cell gives no exit address at all.
		assertNull(node.getExitAddress());
		CalcPort in = (CalcPort) node.getPort(1, 2);
		CalcPort out = (CalcPort) node.getPort(3, 3);
		assertEquals("Model.$B1", in.getSpreadsheetAddress().getAddress());
		// The data class comes from the connected node's datatype: X is Double, Y is String.
		assertEquals(Double.class, in.getDataClass());
		assertEquals("total", out.getSpreadsheetAddress().getAddress());
		assertEquals(String.class, out.getDataClass());
		// A variable whose varid matches no node in the geometry is dropped rather than turned
		// into a port.
		assertNull(node.getPort(1, 9));
	}

	@Test
	void validationNamesTheVariableWithoutCellAndTheMissingWorkbook() throws Exception
	{
		// %4$s repeats the fourth argument, so each port's spreadsheet address equals its name.
		// Y's address is a single blank.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='" + CalcPort.class.getName() + "'"
			+ " dataclassname='%s' name='%s' spreadsheet='%4$s'/></PORT_MAPPING>";
		CalcNode node = (CalcNode) read("<NODE type='" + CalcNode.class.getName() + "' id='1' name='Calc1'"
			+ " spreadsheet='missing.ods'>" + String.format(port, 1, 2, "java.lang.Double", "Model.$B1")
			+ String.format(port, 3, 3, "java.lang.String", " ") + "</NODE>").getNodeFromName("Calc1");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		String errors = String.valueOf(validator.getErrors());
		// A blank address counts as missing, and the error carries the variable's name after a
		// colon.
		assertTrue(errors.contains(CalcNodeManager.getString("calc.error.missing.address.for.cell") + ": Y"), errors);
		// X has a real address, so no error may name it.
		assertFalse(errors.contains(": X"), errors);
		assertTrue(errors.contains("missing.ods"), errors);
	}

	@Test
	void importsOdsAndSxcSpreadsheetsAsNewNodes() throws Exception
	{
		// The geometry is built empty, with no workflow string, just to reach the registered
		// manager.
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			CalcNodeManager.class.getResource("/it/velrotix/integration/openoffice/nodemanagers.list"), null);
		CalcNodeManager manager = (CalcNodeManager) geometry.getNodeLibrary().getNodeManager(CalcNode.class);
		File file = new File("/data/model.ods");
		assertTrue(manager.canImportFile(file));
		assertTrue(manager.canImportFile(new File("/data/old.sxc")));
		// Extension matching is case-sensitive here: .ods and .sxc are accepted, but .ODS and .xls
		// are refused.
		assertFalse(manager.canImportFile(new File("/data/MODEL.ODS")));
		assertFalse(manager.canImportFile(new File("/data/model.xls")));
		// Importing both creates the node at the given point and adds it to the geometry, with the
		// file's URI as its spreadsheet.
		Node node = manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		assertEquals(file.toURI(), ((CalcNode) node).getSpreadsheet());
		assertTrue(geometry.getNodes().contains(node));
	}
}
