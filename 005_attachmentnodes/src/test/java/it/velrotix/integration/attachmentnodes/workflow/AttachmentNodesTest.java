/*
 * Checks the errors and warnings that validation reports for the input and output attachment
 * nodes. Each test reads a small workflow through the module's node manager list and validates one
 * node at a time by name. The first test gives both nodes neither edges nor a file name. The
 * second joins them, names the same file on both and writes that file to disk, and then expects
 * nothing to be reported.
 */
package it.velrotix.integration.attachmentnodes.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.workflow.logic.ProcIntLogicValidator;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the attachment nodes are checked by before a run, on nodes read through the module's descriptor. */
class AttachmentNodesTest {

	/**
	 * A fresh directory for each test, handed to HostRuns.read as the directory the workflow is
	 * read against.
	 */
	@TempDir
	Path dir;

	/**
	 * Wraps the given NODE and EDGE elements in a GEOMETRY element and resolves the node types
	 * through the module's nodemanagers.list resource.
	 */
	private DefaultWorkflowGeometry read(String nodes) throws Exception {
		return HostRuns.read(AttachmentNodesUtils.class.getResource("/it/velrotix/integration/attachmentnodes/nodemanagers.list"),
				"<GEOMETRY>" + nodes + "</GEOMETRY>", dir.toFile());
	}

	/**
	 * Uses a new validator on each call, so the messages from one node never mix with those of
	 * another.
	 */
	private static LogicValidator validate(DefaultWorkflowGeometry geometry, String name) {
		LogicValidator validator = new LogicValidator();
		geometry.getNodeFromName(name).validate(validator);
		return validator;
	}

	@Test
	void nodesNeedTheirEdgesAndAFileName() throws Exception {
		// the input node saved without its attribute reads a null name
		DefaultWorkflowGeometry geometry = read("<NODE type='" + InputAttachmentNode.class.getName() + "' id='1' name='In'/>"
				+ "<NODE type='" + OutputAttachmentNode.class.getName() + "' id='2' name='Out' FILE_ATTACCHMENT_ATTR=''/>");

		// The order of the list matters, since assertEquals compares whole lists: the connection
		// error comes before the file name error. The missing file is only a warning.
		LogicValidator in = validate(geometry, "In");
		assertEquals(List.of("In: " + ProcIntLogicValidator.MISSING_OUTPUT_CONNECTIONS,
				"In: " + AttachmentNodesUtils.getString("input.attachment.filename.missing")), in.getErrors());
		assertEquals(List.of("In: " + AttachmentNodesUtils.getString("input.attachment.file.missing")), in.getWarnings());
		// The output node's FILE_ATTACCHMENT_ATTR is present but empty, and it still counts as a
		// missing file name, just like the input node's absent attribute.
		assertEquals(List.of("Out: " + ProcIntLogicValidator.MISSING_INPUT_CONNECTIONS,
				"Out: " + AttachmentNodesUtils.getString("outputattachment.file.name.is.missing")), validate(geometry, "Out").getErrors());
	}

	@Test
	void joinedNamedNodesWithAStoredFileAreValid() throws Exception {
		// The edge runs from connector 2 of node 1 to connector 0 of node 2, which gives In its
		// output connection and Out its input connection.
		DefaultWorkflowGeometry geometry = read("<NODE type='" + InputAttachmentNode.class.getName() + "' id='1' name='In' attachment='a.dat'/>"
				+ "<NODE type='" + OutputAttachmentNode.class.getName() + "' id='2' name='Out' FILE_ATTACCHMENT_ATTR='a.dat'/>"
				+ "<EDGE from='1' fromconnector='2' to='2' toconnector='0'/>");
		InputAttachmentNode in = (InputAttachmentNode) geometry.getNodeFromName("In");
		// Creates the parent directories first, because writeString does not create them. Writing
		// the file is what removes the input node's "file missing" warning.
		Files.createDirectories(in.getDefAttachmentFile().getParentFile().toPath());
		Files.writeString(in.getDefAttachmentFile().toPath(), "1\n");

		LogicValidator validator = validate(geometry, "In");
		// The input node has a file name, an edge and a stored file, so neither list may hold
		// anything.
		assertEquals(List.of(), validator.getErrors());
		assertEquals(List.of(), validator.getWarnings());
		assertEquals(List.of(), validate(geometry, "Out").getErrors());
	}
}
