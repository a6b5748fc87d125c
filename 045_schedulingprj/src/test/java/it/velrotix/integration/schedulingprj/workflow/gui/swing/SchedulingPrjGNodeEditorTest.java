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
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The node's editor: OK keeps the project and takes the scheduler of the project's run settings. */
@Timeout(60)
class SchedulingPrjGNodeEditorTest
{
	@TempDir
	Path dir;

	@Test
	void okSavesTheProjectAndTheSchedulerOfItsRunSettings() throws Exception
	{
		File prj = dir.resolve("opt.prj").toFile();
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
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(prj, new File(edited.node.getProjectFile()));
		assertEquals("standin.scheduler.DOESequence", edited.node.getSchedulerProperties().getChildByTagName("BATCH_MODE")
			.getChildByTagName("SCHEDULER").getChildByTagName("PLUG_IN").getStringAttribute("class"));
	}
}
