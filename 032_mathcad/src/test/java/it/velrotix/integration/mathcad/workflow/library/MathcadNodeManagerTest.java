/*
 * Builds geometries through the Mathcad module's descriptor. One test checks which file names the
 * manager accepts for import, and that an import adds a node pointing at the file. The other reads
 * two nodes from XML and checks the errors that validation reports for each.
 */
package it.velrotix.integration.mathcad.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.mathcad.workflow.MathcadNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.logic.LogicValidator;

import java.awt.Point;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Imports worksheets and validates nodes read through the manager that the module's descriptor registers. */
class MathcadNodeManagerTest
{
	/**
	 * The descriptor resource both tests read their geometry through.
	 */
	private static final URL DESCRIPTOR = MathcadNodeManager.class.getResource("/it/velrotix/integration/mathcad/nodemanagers.list");

	@TempDir
	Path dir;

	@Test
	void importsAWorksheetAsANewNode() throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(DESCRIPTOR, null);
		MathcadNodeManager manager = (MathcadNodeManager) geometry.getNodeLibrary().getNodeManager(MathcadNode.class);
		File file = new File("/data/beam.xmcd");
		// Matching is case sensitive on the last extension: .xmcd, .mcd and .xmcdz are accepted,
		// while an upper-case .MCD and a trailing .txt are refused.
		assertTrue(manager.canImportFile(file));
		assertTrue(manager.canImportFile(new File("/data/old.mcd")) && manager.canImportFile(new File("/data/packed.xmcdz")));
		assertFalse(manager.canImportFile(new File("/data/OLD.MCD")));
		assertFalse(manager.canImportFile(new File("/data/beam.xmcd.txt")));
		// The file is never read here, and the geometry has a null directory; the new node is
		// added to the geometry at point (10, 20) on the canvas.
		Node node = manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		assertEquals(file.toURI(), ((MathcadNode) node).getWorksheet());
		assertTrue(geometry.getNodes().contains(node));
	}

	@Test
	void validationRefusesReservedNamesAndAMissingWorksheet() throws Exception
	{
		File worksheet = Files.writeString(dir.resolve("beam.xmcd"), "x := 1\n").toFile();
		String port = "<PORT classname=\"it.velrotix.workflow.NamePort\" dataclassname=\"java.lang.Double\" name=\"";
		DefaultWorkflowGeometry geometry = HostRuns.read(DESCRIPTOR, "<GEOMETRY>"
			+ "<NODE type=\"" + MathcadNode.class.getName() + "\" id=\"1\" name=\"Good\" worksheet=\"" + worksheet.toURI() + "\" idvar=\"ii\">"
			+ "<PORT_MAPPING connector=\"1\" nodeid=\"2\">" + port + "x\"/></PORT_MAPPING>"
			+ "<PORT_MAPPING connector=\"3\" nodeid=\"3\">" + port + "I \"/></PORT_MAPPING></NODE>"
			+ "<NODE type=\"" + MathcadNode.class.getName() + "\" id=\"4\" name=\"Bad\" worksheet=\"" + dir.resolve("lost.xmcd").toUri() + "\" uservar=\"I\">"
			+ "<PORT_MAPPING connector=\"1\" nodeid=\"2\">" + port + "i\"/></PORT_MAPPING></NODE>"
			+ "<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"2\" name=\"X\" datatype=\"java.lang.Double\" value=\"1\"/>"
			+ "<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"3\" name=\"Y\" datatype=\"java.lang.Double\"/>"
			+ "<EDGE from=\"2\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/><EDGE from=\"1\" fromconnector=\"3\" to=\"3\" toconnector=\"0\"/>"
			+ "<EDGE from=\"2\" fromconnector=\"2\" to=\"4\" toconnector=\"1\"/></GEOMETRY>", dir.toFile());
		LogicValidator good = new LogicValidator();
		geometry.getNodeFromName("Good").validate(good);
		// names are compared exactly: "ii" and "I " are no reserved words
		assertEquals(List.of(), good.getErrors());
		LogicValidator bad = new LogicValidator();
		geometry.getNodeFromName("Bad").validate(bad);
		String reserved = MathcadNodeManager.getString("mathcad.error.illegal.name.iovar");
		assertEquals(3, bad.getErrors().size(), bad.getErrors().toString());
		assertTrue(bad.getErrors().get(1).endsWith(reserved + ": i") && bad.getErrors().get(2).endsWith(reserved + ": I"),
			bad.getErrors().toString());
	}
}
