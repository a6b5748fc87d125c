/*
 * Tests the scheduling-project node editor through EditedNode, which wraps a new node with its
 * editor under the module's descriptor. nodeOnProject writes a zip with the given geometry
 * metadata and run settings that name a DOESequence scheduler, then points the node at it. Dialog
 * handlers are registered with whenShown before the call that opens the dialog, because showDialog
 * blocks until the dialog closes. The program the editor launches is read from the system property
 * velrotix.program.frontier, set here to a shell script; each test clears it in finally so that
 * later tests do not inherit it.
 */
package it.velrotix.integration.schedulingprj.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.schedulingprj.workflow.SchedulingPrjNode;
import it.velrotix.integration.schedulingprj.workflow.library.SchedulingPrjNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The node's editor: OK keeps the project and takes the scheduler of the project's run settings; Edit Project opens it. */
@Timeout(60)
class SchedulingPrjGNodeEditorTest
{
	@TempDir
	Path dir;

	/** @return a node on a project of that workflow metadata whose run settings name the stand-in DOE scheduler */
	private EditedNode<SchedulingPrjNode> nodeOnProject(File prj, String workflow) throws Exception
	{
		// The stream must close, which finishes the zip, before the editor reads the project.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(prj)))
		{
			zip.putNextEntry(new ZipEntry("workflow/metadata/geometry.xml"));
			zip.write(workflow.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("workflow/metadata/batch.xml"));
			zip.write("<BATCH_MODE><SCHEDULER default='true'><PLUG_IN class='standin.scheduler.DOESequence'/></SCHEDULER><RUN/></BATCH_MODE>"
				.getBytes(StandardCharsets.UTF_8));
		}
		// The factory places the new node at the origin of the geometry that EditedNode creates on
		// the temporary folder.
		EditedNode<SchedulingPrjNode> edited = new EditedNode<>(SchedulingPrjNodeManager.class.getResource(
			"/it/velrotix/integration/schedulingprj/nodemanagers.list"), dir.toFile(), geometry -> new SchedulingPrjNode(geometry, 0, 0, 0));
		// The project is set before any dialog opens, so the editor starts on it.
		edited.node.setProjectFile(prj.toURI());
		return edited;
	}

	@Test
	void okSavesTheProjectAndTheSchedulerOfItsRunSettings() throws Exception
	{
		File prj = dir.resolve("opt.prj").toFile();
		EditedNode<SchedulingPrjNode> edited = nodeOnProject(prj, "<WORKFLOW><GEOMETRY/></WORKFLOW>");
		// The handler clicks OK as soon as the editor is shown.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(prj, new File(edited.node.getProjectFile()));
		// The scheduler properties keep the run settings' tree, so the PLUG_IN class written by
		// nodeOnProject must come back unchanged.
		assertEquals("standin.scheduler.DOESequence", edited.node.getSchedulerProperties().getChildByTagName("BATCH_MODE")
			.getChildByTagName("SCHEDULER").getChildByTagName("PLUG_IN").getStringAttribute("class"));
	}

	@Test
	void editProjectOpensTheProjectInTheApplication() throws Exception
	{
		File prj = dir.resolve("opt.prj").toFile();
		EditedNode<SchedulingPrjNode> edited = nodeOnProject(prj, "<WORKFLOW><GEOMETRY/></WORKFLOW>");
		// the application started on the project: here a script that notes the project it was given
		Path seen = dir.resolve("seen");
		// The script writes its first argument, followed by a newline, into the file "seen".
		Path program = Files.writeString(dir.resolve("frontier"), "#!/bin/sh\necho \"$1\" > " + seen + "\n");
		// Without the execute bit the script could not be started as a program.
		program.toFile().setExecutable(true);
		System.setProperty("velrotix.program.frontier", program.toString());
		try
		{
			// The action is found by its localized label and performed as a click would perform
			// it.
			edited.perform(edited.action(SchedulingPrjNodeManager.getString("schedulingprj.label.edit.prj")));
			// The program runs on its own, so the test polls up to 100 times at 100 ms (about 10
			// s) for the file; if it never appears, readString throws and the test fails.
			for (int i = 0; i < 100 && !Files.exists(seen); i++)
			{
				Thread.sleep(100);
			}
			// The echo adds the newline after the absolute path the editor passed.
			assertEquals(prj.getAbsolutePath() + "\n", Files.readString(seen));
		}
		finally
		{
			System.clearProperty("velrotix.program.frontier");
		}
	}

	@Test
	void aFailedConversionOfAnOldProjectIsReportedAndClearsTheProject() throws Exception
	{
		// Apart from its file name, this project differs from the other tests only in metadata
		// that has no GEOMETRY element.
		EditedNode<SchedulingPrjNode> edited = nodeOnProject(dir.resolve("old.prj").toFile(), "<WORKFLOW/>");
		// the application asked to save the project in the current version: here a program that saves nothing
		Path program = Files.writeString(dir.resolve("frontier"), "#!/bin/sh\n");
		program.toFile().setExecutable(true);
		System.setProperty("velrotix.program.frontier", program.toString());
		try
		{
			// Each handler registers the next one before clicking, since the click is what opens
			// that next dialog: OK on the confirmation leads to the error dialog, and OK on the
			// error leads back to the editor.
			whenShown(SchedulingPrjNodeManager.getString("schedulingprj.project.conversion.autorization.title"), confirm -> {
				whenShown(SchedulingPrjNodeManager.getString("schedulingprj.project.conversion.error.title"), error -> {
					// The confirmation and error dialogs use a plain "OK" label, while the editor
					// uses SwingUtils.OK_LABEL.
					find(error, JButton.class, "OK").doClick();
					whenShown(edited.editor.getTitle(), dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
				});
				find(confirm, JButton.class, "OK").doClick();
			});
			assertTrue(edited.showDialog());
			// After the failed conversion, confirming the editor leaves the node with no project.
			assertNull(edited.node.getProjectFile());
		}
		finally
		{
			System.clearProperty("velrotix.program.frontier");
		}
	}
}
