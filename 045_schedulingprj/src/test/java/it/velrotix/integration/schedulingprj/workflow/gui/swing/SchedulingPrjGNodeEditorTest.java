package it.velrotix.integration.schedulingprj.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

	/** @return a node on a project whose run settings name the stand-in DOE scheduler */
	private EditedNode<SchedulingPrjNode> nodeOnProject(File prj) throws Exception
	{
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(prj)))
		{
			zip.putNextEntry(new ZipEntry("workflow/metadata/geometry.xml"));
			zip.write("<WORKFLOW><GEOMETRY/></WORKFLOW>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("workflow/metadata/batch.xml"));
			zip.write("<BATCH_MODE><SCHEDULER default='true'><PLUG_IN class='standin.scheduler.DOESequence'/></SCHEDULER><RUN/></BATCH_MODE>"
				.getBytes(StandardCharsets.UTF_8));
		}
		EditedNode<SchedulingPrjNode> edited = new EditedNode<>(SchedulingPrjNodeManager.class.getResource(
			"/it/velrotix/integration/schedulingprj/nodemanagers.list"), dir.toFile(), geometry -> new SchedulingPrjNode(geometry, 0, 0, 0));
		edited.node.setProjectFile(prj.toURI());
		return edited;
	}

	@Test
	void okSavesTheProjectAndTheSchedulerOfItsRunSettings() throws Exception
	{
		File prj = dir.resolve("opt.prj").toFile();
		EditedNode<SchedulingPrjNode> edited = nodeOnProject(prj);
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(prj, new File(edited.node.getProjectFile()));
		assertEquals("standin.scheduler.DOESequence", edited.node.getSchedulerProperties().getChildByTagName("BATCH_MODE")
			.getChildByTagName("SCHEDULER").getChildByTagName("PLUG_IN").getStringAttribute("class"));
	}

	@Test
	void editProjectOpensTheProjectInTheApplication() throws Exception
	{
		File prj = dir.resolve("opt.prj").toFile();
		EditedNode<SchedulingPrjNode> edited = nodeOnProject(prj);
		// the application started on the project: here a script that notes the project it was given
		Path seen = dir.resolve("seen");
		Path program = Files.writeString(dir.resolve("frontier"), "#!/bin/sh\necho \"$1\" > " + seen + "\n");
		program.toFile().setExecutable(true);
		System.setProperty("velrotix.program.frontier", program.toString());
		try
		{
			edited.perform(edited.action(SchedulingPrjNodeManager.getString("schedulingprj.label.edit.prj")));
			for (int i = 0; i < 100 && !Files.exists(seen); i++)
			{
				Thread.sleep(100);
			}
			assertEquals(prj.getAbsolutePath() + "\n", Files.readString(seen));
		}
		finally
		{
			System.clearProperty("velrotix.program.frontier");
		}
	}
}
