/*
 * Opens the SolidWorks node editor on the bar part from SolidWorksIntegrationTest.read. One test
 * checks what OK saves. The other checks that Edit Document ends with the VISUAL viewer receiving
 * the part's path, through the program that the registry file set in velrotix.registry names.
 * whenShown registers the dialog handler before showDialog blocks. The class-level Timeout fails a
 * test after 60 seconds.
 */
package it.velrotix.integration.solidworks.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.solidworks.job.SolidWorksIntegrationTest;
import it.velrotix.integration.solidworks.workflow.SolidWorksNode;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SolidWorks editor as the host opens it on Windows (see the pom), under Xvfb: OK saving the node, and Edit
 * Document through the stand-in cscript of stubs/bin, which starts the SLDWORKS.exe that the registry names (a
 * stand-in registry file, velrotix.registry); it shows the document in the program VISUAL names (target/viewer,
 * which this test writes).
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SolidWorksGNodeEditorTest
{
	@TempDir
	Path dir;

	/**
	 * Builds a node with no ports, inside the geometry that read created for it.
	 */
	private EditedNode<SolidWorksNode> edit() throws Exception
	{
		SolidWorksNode node = SolidWorksIntegrationTest.read(dir, "");
		return new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
	}

	@Test
	void okSavesTheNode() throws Exception
	{
		EditedNode<SolidWorksNode> edited = edit();
		edited.node.setStoreInDir(true);
		edited.node.setExportStep(true);
		// The identifier variable is set to a blank string, and after OK it is read back as null.
		edited.node.setIdVar(" ");
		whenShown(edited.editor.getTitle(), dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(dir.resolve("bar.sldprt").toUri(), edited.node.getDocumentFile());
		assertTrue(edited.node.isStoreInDir() && edited.node.isExportStep());
		assertEquals(null, edited.node.getIdVar());
		// The working-directory variable is APPL_PWD even though this test never sets it.
		assertEquals("APPL_PWD", edited.node.getCwdVar());
	}

	@Test
	void editDocumentOpensItInSolidWorks() throws Exception
	{
		File program = new File(System.getProperty("velrotix.bin"), "SLDWORKS.exe");
		// The file maps SldWorks.Application to a class id, and that class id's LocalServer32
		// entry to the program's canonical path.
		Path registry = Files.writeString(dir.resolve("registry.properties"), "-2147483648\\\\SldWorks.Application\\\\CLSID\\\\={sw}\n"
			+ "-2147483648\\\\CLSID\\\\{sw}\\\\LocalServer32\\\\=" + program.getCanonicalPath() + "\n");
		// The property is set before the node is built and the action runs. It is cleared in
		// finally so later tests do not see this registry.
		System.setProperty("velrotix.registry", registry.toString());
		File viewer = new File(System.getenv("VISUAL"));
		Files.writeString(viewer.toPath(), "#!/bin/sh\necho \"$1\" > \"$0.opened\"\n");
		viewer.setExecutable(true);
		File opened = new File(viewer.getPath() + ".opened");
		opened.delete();
		try
		{
			EditedNode<SolidWorksNode> edited = edit();
			edited.perform(edited.action(SolidWorksNodeManager.getString("solidworks.label.edit.document")));
			// Only the 60-second class timeout bounds this wait for the viewer's output.
			while (!opened.isFile() || opened.length() == 0)
				Thread.sleep(50);
		}
		finally
		{
			System.clearProperty("velrotix.registry");
		}
		// The assertion runs after the property is cleared; the expected value includes the
		// newline that echo adds.
		assertEquals(dir.resolve("bar.sldprt").toFile().getCanonicalPath() + "\n", Files.readString(opened.toPath()));
	}
}
