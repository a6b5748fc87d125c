package it.velrotix.integration.sh.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.sh.workflow.ShNode;
import it.velrotix.integration.sh.workflow.library.ShNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Sh editor as the host opens it, under Xvfb: its dialog and its edit script action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ShGNodeEditorTest
{
	@TempDir
	Path dir;

	private ShNode node;
	private GNode gnode;
	private WorkflowEditor workflowEditor;
	private NodeConfigurationEditor editor;

	@BeforeEach
	void createNode()
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			ShNodeManager.class.getResource("/it/velrotix/integration/sh/nodemanagers.list"), dir.toFile());
		node = new ShNode(geometry, 0, 0, 0);
		geometry.addNode(node);
		WorkflowModel model = new WorkflowModel(geometry);
		gnode = new GNode(node, model);
		workflowEditor = new WorkflowEditor(model, null);
		editor = node.getNodeManager().getNodeConfigurationEditor();
	}

	@Test
	void okSavesTheNodeWithForkClearingUseGrid()
	{
		node.setPriority(ShNode.BELOWNORMAL);
		node.setPwdVar("MY_PWD");
		node.setFork(true);
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(editor.showEditorDialog(null, workflowEditor, gnode));
		assertEquals(ShNode.BELOWNORMAL, node.getPriority());
		assertEquals("MY_PWD", node.getPwdVar());
		assertTrue(node.isFork());
		assertFalse(node.useGrid());
	}

	@Test
	void editScriptCreatesOpensAndSavesTheEmbeddedScript() throws Exception
	{
		whenShown(dialog -> {
			find(dialog, JTextArea.class, null).setText("echo hello\n");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		for (Action action : editor.getActions(workflowEditor, gnode))
		{
			if (ShNodeManager.getString("sh.label.edit.script").equals(action.getValue(Action.NAME)))
			{
				action.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, null));
			}
		}
		File script = node.getUriHandler().resolve(node.getScriptFile());
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + ShNode.SH_SCRIPT_NAME), script);
		assertEquals("echo hello\n", Files.readString(script.toPath()));
		assertEquals(script.lastModified(), node.getLastModified());
	}
}
