/*
 * Reads transfer nodes from geometry XML through the manager that the module's descriptor
 * registers. It checks old type names, attribute spellings, load errors and validation. parse()
 * wraps the given nodes in a GEOMETRY element and reads them with no directory.
 */
package it.velrotix.integration.transfile.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.transfile.workflow.TransFileNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Reading nodes as the host does, through the library the module's descriptor feeds, and their checks. */
class TransFileNodeManagerTest {

	private DefaultWorkflowGeometry parse(String nodes) throws Exception {
		return HostRuns.read(
				TransFileNodeManager.class.getResource("/it/velrotix/integration/transfile/nodemanagers.list"),
				"<GEOMETRY>" + nodes + "</GEOMETRY>", null);
	}

	@Test
	void readsNodesSavedUnderBothOldTypeNames() throws Exception {
		// V3 uses one old type with a lower-case filename attribute, and V4 the other old type
		// with fileName and a move flag.
		DefaultWorkflowGeometry geometry = parse(
				"<NODE type='it.velrotix.procint.workflow.TransFileNode' id='1' name='V3' basedir='out'>"
				+ "<TRANSFER_FILE filename='*.txt'/></NODE>"
				+ "<NODE type='it.velrotix.integration.transferfile.workflow.TransFileNode' id='2' name='V4'>"
				+ "<TRANSFER_FILE fileName='*.dat' move='true'/></NODE>");

		TransFileNode v3 = (TransFileNode) geometry.getNodeFromName("V3");
		TransFileNode v4 = (TransFileNode) geometry.getNodeFromName("V4");

		assertEquals("out", v3.getBaseDir());
		assertEquals(List.of("*.txt"), v3.getDesignFiles());
		assertEquals(List.of("*.dat"), v4.getDesignFiles());
		assertTrue(v4.getTransferFiles().get(0).isMove());
		// A node read under an old type is written back with the current class name.
		assertEquals(TransFileNode.class.getName(), v3.toXMLElement().getStringAttribute("type"));
	}

	@Test
	void nodeWithoutTypeIsReportedAsUnreadable() {
		IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
				() -> parse("<NODE id='1' name='NoType'/>"));
		// A NODE without a type matches no manager, and the message prints the type as null.
		assertEquals("No node manager reads node NoType of type null", ex.getMessage());
	}

	@Test
	void transferFileWithoutNameFailsToLoad() {
		// A TRANSFER_FILE needs a file name; a move flag alone makes loading fail.
		assertThrows(IllegalArgumentException.class, () -> parse("<NODE type='" + TransFileNode.class.getName()
				+ "' id='1' name='T'><TRANSFER_FILE move='true'/></NODE>"));
	}

	@Test
	void nodeWithoutTransferFilesIsInvalid() throws Exception {
		LogicValidator validator = new LogicValidator();

		parse("<NODE type='" + TransFileNode.class.getName() + "' id='1' name='T'/>").getNodeFromName("T").validate(validator);

		// The error carries the node's name T as a prefix.
		assertEquals(List.of("T: " + TransFileNodeManager.getString("transfile.error.no.transfer.file.def")),
				validator.getErrors());
	}
}
