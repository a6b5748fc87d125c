/*
 * Parses node XML as the host does, through HostRuns, the module's manager list and no directory.
 * One test checks that a node carrying an older type name and a node-level fileName attribute is
 * read into a SupportFileNode and written back under the current class name. The other checks that
 * a node with no type is refused with an IllegalArgumentException.
 */
package it.velrotix.integration.supportfile.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.integration.supportfile.workflow.SupportFileNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Reading nodes as the host does, through the library the module's descriptor feeds. */
class SupportFileNodeManagerTest {

	private DefaultWorkflowGeometry parse(String nodes) throws Exception {
		return HostRuns.read(
				SupportFileNodeManager.class.getResource("/it/velrotix/integration/supportfile/nodemanagers.list"),
				"<GEOMETRY>" + nodes + "</GEOMETRY>", null);
	}

	@Test
	void readsVersion3NodeKeepingItsNodeLevelFileName() throws Exception {
		// The type names a class in the procint workflow package, and both the node and its child
		// carry fileName.
		DefaultWorkflowGeometry geometry = parse("<NODE type='it.velrotix.procint.workflow.SupportFileNode' id='1'"
				+ " name='Old' fileName='/data/a.txt'><SUPPORT_FILE fileName='/data/b.txt'/></NODE>");

		SupportFileNode node = (SupportFileNode) geometry.getNodeFromName("Old");

		// The child's file comes first and the node-level file is appended after it.
		assertEquals(List.of("/data/b.txt", "/data/a.txt"), node.getSupportFiles());
		// Writing the node back uses the current class name as its type.
		assertEquals(SupportFileNode.class.getName(), node.toXMLElement().getStringAttribute("type"));
	}

	@Test
	void nodeWithoutTypeIsReportedAsUnreadable() {
		IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
				() -> parse("<NODE id='1' name='NoType'/>"));
		// The message names the node and shows its missing type as null.
		assertEquals("No node manager reads node NoType of type null", ex.getMessage());
	}
}
