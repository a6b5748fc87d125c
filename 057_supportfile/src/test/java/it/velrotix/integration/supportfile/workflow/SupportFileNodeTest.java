/*
 * Checks what SupportFileNode reports when it is validated, which problems count as errors and
 * which only as warnings, and the HTML summary it gives for its file list. Each node is made on a
 * geometry that HostRuns builds from the module's manager list.
 */
package it.velrotix.integration.supportfile.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.supportfile.workflow.library.SupportFileNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.workflow.logic.ProcIntLogicValidator;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.util.ArrayList;
import java.util.List;

import nanoxml.XMLElement;

import org.junit.jupiter.api.Test;

/** The rules the node checks before a run, and its summary. */
class SupportFileNodeTest {

	private static DefaultWorkflowGeometry geometry() {
		return HostRuns.geometry(
				SupportFileNodeManager.class.getResource("/it/velrotix/integration/supportfile/nodemanagers.list"), null);
	}

	@Test
	void nodeWithoutOutputEdgeOrFilesIsInvalid() {
		// A bare node has no edges and no files.
		SupportFileNode node = new SupportFileNode(geometry(), 0, 0, 0);
		LogicValidator validator = new LogicValidator();

		node.validate(validator);

		// Both errors come in this order, each prefixed with the node name and ": ": the missing
		// output connection first, then the missing file definition.
		assertEquals(List.of(node.getName() + ": " + ProcIntLogicValidator.MISSING_OUTPUT_CONNECTIONS,
				node.getName() + ": " + SupportFileNodeManager.getString("supportfile.error.no.support.file.def")),
				validator.getErrors());
	}

	@Test
	void missingFileIsOnlyAWarning() throws Exception {
		DefaultWorkflowGeometry geometry = geometry();
		XMLElement xml = new XMLElement();
		// Node S lists one file that does not exist, and its edge from connector 2 to the Exit
		// node's connector 0 meets the output connection rule, leaving only the file check.
		xml.parseString("<GEOMETRY><NODE type='" + SupportFileNode.class.getName() + "' id='1' name='S'>"
				+ "<SUPPORT_FILE filename='/no/such/file.txt'/></NODE>"
				+ "<NODE type='it.velrotix.procint.workflow.ExitNode' id='2' name='Exit'/>"
				+ "<EDGE from='1' fromconnector='2' to='2' toconnector='0'/></GEOMETRY>");
		geometry.parseGeometryElement(xml, null);
		LogicValidator validator = new LogicValidator();

		geometry.getNodeFromName("S").validate(validator);

		// A missing file yields no error, only one warning that names the path.
		assertEquals(List.of(), validator.getErrors());
		assertEquals(List.of("S: " + SupportFileNodeManager.getString("supportfile.error.missing.file") + ": /no/such/file.txt"),
				validator.getWarnings());
	}

	@Test
	void descriptionListsFiveOfSevenFilesThenTheRest() {
		SupportFileNode node = new SupportFileNode(geometry(), 0, 0, 0);
		List<String> files = new ArrayList<String>();
		for (int i = 1; i <= 7; i++) {
			files.add("f" + i);
		}
		node.setSupportFiles(files);

		// Of the seven files f1 to f7 only the first five are listed, followed by 7 - 5 = 2 in "[2
		// more files]".
		assertEquals("<html><body><ul><li>f1</li><li>f2</li><li>f3</li><li>f4</li><li>f5</li>"
				+ "<li>[2 more files]</li></ul></body></html>", node.getHTMLDescription());
	}
}
