package it.velrotix.integration.calculator.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.calculator.workflow.CalculatorNode;
import it.velrotix.integration.calculator.workflow.library.CalculatorNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.LineSeparator;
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

/** The calculator editor as the host opens it, under Xvfb: its dialog and its edit script action. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CalculatorGNodeEditorTest
{
	@TempDir
	Path dir;

	private CalculatorNode node;
	private GNode gnode;
	private WorkflowEditor workflowEditor;
	private NodeConfigurationEditor editor;

	@BeforeEach
	void createNode() throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(
			CalculatorNodeManager.class.getResource("/it/velrotix/integration/calculator/nodemanagers.list"), dir.toFile());
		node = new CalculatorNode(geometry, 0, 0, 0);
		geometry.addNode(node);
		WorkflowModel model = new WorkflowModel(geometry);
		gnode = new GNode(node, model);
		workflowEditor = new WorkflowEditor(model, null);
		editor = node.getNodeManager().getNodeConfigurationEditor();
	}

	@Test
	void okSavesTheNodeWithForkTurningGridOff()
	{
		node.setPwdVar("cwd");
		node.setUseGrid(true);
		whenShown(editor.getTitle(), dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(editor.showEditorDialog(null, workflowEditor, gnode));
		assertEquals("cwd", node.getPwdVar());
		assertTrue(node.isFork());
		assertFalse(node.useGrid());
	}

	@Test
	void editScriptCreatesOpensAndSavesTheEmbeddedScript() throws Exception
	{
		whenShown(CalculatorNodeManager.getString("calculator.label.expeditor.title"), dialog -> {
			find(dialog, JTextArea.class, null).setText("Y = X;\nZ = 2;");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		for (Action action : editor.getActions(workflowEditor, gnode))
		{
			if (CalculatorNodeManager.getString("calculator.label.edit.expression").equals(action.getValue(Action.NAME)))
			{
				action.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, null));
			}
		}
		File script = node.getUriHandler().resolve(node.getScriptFile());
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + CalculatorNode.CALCULATOR_SCRIPTNAME), script);
		assertEquals("Y = X;" + System.lineSeparator() + "Z = 2;", Files.readString(script.toPath()));
		assertEquals(LineSeparator.getLineSeparator(System.lineSeparator()), node.getTermination());
		assertEquals(script.lastModified(), node.getLastModified());
	}
}
