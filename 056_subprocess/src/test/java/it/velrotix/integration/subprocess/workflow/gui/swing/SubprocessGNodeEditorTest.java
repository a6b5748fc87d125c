package it.velrotix.integration.subprocess.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.subprocess.SubprocessProjects;
import it.velrotix.integration.subprocess.workflow.SubprocessIntrospector;
import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.swing.SwingUtils;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Subprocess editor as the host opens it, under Xvfb: its dialog, its parameter chooser and its Edit Subprocess action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SubprocessGNodeEditorTest
{
	@TempDir
	Path dir;

	private SubprocessNode node;
	private EditedNode<SubprocessNode> edited;

	@BeforeEach
	void createNode() throws Exception
	{
		File prj = SubprocessProjects.project(dir.toFile(), true);
		edited = new EditedNode<>(SubprocessNodeManager.class.getResource("/it/velrotix/integration/subprocess/nodemanagers.list"),
			dir.toFile(), geometry -> new SubprocessNode(geometry, 0, 0, 0));
		node = edited.node;
		node.setDocumentFile(prj.toURI());
	}

	@Test
	void okSavesTheLoopSettings()
	{
		node.setTypeLoop(SubprocessNode.CONDITIONAL_LOOP_KEY);
		node.setLoopConditionPosition(SubprocessNode.AFTER_KEY);
		node.setLoopConditionExpression("_loopCounter < 2");
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(SubprocessNode.CONDITIONAL_LOOP_KEY, node.getTypeLoop());
		assertEquals(SubprocessNode.AFTER_KEY.intValue(), node.getLoopConditionPosition());
		assertEquals("_loopCounter < 2", node.getLoopConditionExpression());
		assertTrue(node.isUseLoops());
	}

	@Test
	void parameterChooserShowsTheProjectVariablesWithForeachVectors() throws Exception
	{
		node.setTypeLoop(SubprocessNode.FOREACH_LOOP_KEY);
		whenShown(dialog -> dialog.getTitle().startsWith("Parameter Chooser"), dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		edited.perform(edited.action("Parameter Chooser"));
		String intro = Files.readString(new File(node.getUsrDataDir(), "introspection.xml").toPath());
		assertTrue(intro.contains(SubprocessIntrospector.FOREACH_ITERABLE_VECTORS_NAME));
	}

	@Test
	void editSubprocessOpensTheModelerOnTheProject()
	{
		edited.perform(edited.action(SubprocessNodeManager.getString("gnode.edit.process.button.label")));
		for (Frame frame : Frame.getFrames())
		{
			if (frame.isShowing() && "scale.prj".equals(frame.getTitle()))
			{
				frame.dispose();
				return;
			}
		}
		throw new AssertionError("no modeler window");
	}
}
