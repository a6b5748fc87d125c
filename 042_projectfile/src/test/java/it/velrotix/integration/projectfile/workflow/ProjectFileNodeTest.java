/*
 * Checks a ProjectFileNode read from workflow XML through the module's registered node managers.
 * It covers the errors the node gives when validated, the verbose attribute, and the file list and
 * HTML description built from the files under its project-files folder. Each test reads a geometry
 * and looks the node up by name. Tests that need files write them into getProjectFilesDir before
 * asking the node, so the node sees whatever is on disk when it is asked.
 */
package it.velrotix.integration.projectfile.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.projectfile.workflow.library.ProjectFileNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.workflow.logic.ProcIntLogicValidator;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the node checks before a run, and what it tells of its files. */
class ProjectFileNodeTest {

	@TempDir
	Path dir;

	/**
	 * Wraps the node elements in one GEOMETRY element and reads them with the module's
	 * nodemanagers.list descriptor, using the test's temporary folder as the workflow folder.
	 */
	private DefaultWorkflowGeometry read(String nodes) throws Exception {
		return HostRuns.read(ProjectFileNodeManager.class.getResource("/it/velrotix/integration/projectfile/nodemanagers.list"),
				"<GEOMETRY>" + nodes + "</GEOMETRY>", dir.toFile());
	}

	/**
	 * Every element gets id 1, so a second node in the same geometry needs its id replaced, as the
	 * verbose test does for "Old".
	 */
	private static String node(String name, String attributes) {
		return "<NODE type='" + ProjectFileNode.class.getName() + "' id='1' name='" + name + "' " + attributes + "/>";
	}

	@Test
	void nodeWithoutOutputEdgeOrFilesIsInvalid() throws Exception {
		ProjectFileNode node = (ProjectFileNode) read(node("P", "")).getNodeFromName("P");
		LogicValidator validator = new LogicValidator();

		node.validate(validator);

		// Both errors are prefixed with the node name and ": ". The missing-output error comes
		// before the missing-files error, and the list check depends on that order.
		assertEquals(List.of("P: " + ProcIntLogicValidator.MISSING_OUTPUT_CONNECTIONS,
				"P: " + ProjectFileNodeManager.getString("projectfile.error.no.project.file.def")), validator.getErrors());
	}

	@Test
	void nodeWithAnEdgeAndAFileInASubfolderIsValid() throws Exception {
		// The edge goes from connector 2 of node 1 to connector 0 of the exit node, which gives
		// the node the output connection whose absence the first test reports.
		DefaultWorkflowGeometry geometry = read(node("P", "") + "<NODE type='it.velrotix.procint.workflow.ExitNode' id='2' name='Exit'/>"
				+ "<EDGE from='1' fromconnector='2' to='2' toconnector='0'/>");
		ProjectFileNode node = (ProjectFileNode) geometry.getNodeFromName("P");
		// A file one folder down counts as a project file. getDesignFiles gives paths relative to
		// the project-files folder, joined with the platform separator.
		Files.writeString(Files.createDirectories(node.getProjectFilesDir().toPath().resolve("sub")).resolve("a.txt"), "a");
		LogicValidator validator = new LogicValidator();

		node.validate(validator);

		assertEquals(List.of(), validator.getErrors());
		assertEquals(List.of("sub" + java.io.File.separator + "a.txt"), node.getDesignFiles());
	}

	@Test
	void verboseIsReadWrittenAndTrueWhenMissing() throws Exception {
		// "Old" has no verbose attribute, so reading it must fall back to true.
		DefaultWorkflowGeometry geometry = read(node("Quiet", "verbose='false'") + node("Old", "").replace("id='1'", "id='2'"));
		ProjectFileNode quiet = (ProjectFileNode) geometry.getNodeFromName("Quiet");

		assertEquals(false, quiet.isVerbose());
		assertEquals(true, ((ProjectFileNode) geometry.getNodeFromName("Old")).isVerbose());
		// toXMLElement writes the value back as the text "false".
		assertEquals("false", quiet.toXMLElement().getStringAttribute(ProjectFileNode.VERBOSE_ATTR));
	}

	@Test
	void descriptionListsFiveOfSevenFilesThenTheRest() throws Exception {
		ProjectFileNode node = (ProjectFileNode) read(node("P", "")).getNodeFromName("P");
		Path files = Files.createDirectories(node.getProjectFilesDir().toPath());
		for (int i = 1; i <= 7; i++) {
			Files.writeString(files.resolve("f" + i), "");
		}

		// Seven files f1 to f7 are listed in name order. The first five get their own item, and
		// one last item counts the remaining 7 - 5 = 2.
		assertEquals("<html><body><ul><li>f1</li><li>f2</li><li>f3</li><li>f4</li><li>f5</li>"
				+ "<li>[2 more files]</li></ul></body></html>", node.getHTMLDescription());
	}
}
