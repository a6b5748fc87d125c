/*
 * Opens the Exa node editor through EditedNode and drives its dialogs from handlers that whenShown
 * registers before the blocking showDialog or action call. Nested dialogs rely on that order: an
 * outer handler registers the handler of the inner dialog before it clicks the button that opens
 * it, then closes its own dialog with OK. After showDialog returns true, each test checks the
 * node's state or the files the editor saved. The timeout runs each test on a separate thread, so
 * a dialog that never closes fails the test instead of hanging it.
 */
package it.velrotix.integration.exa.workflow.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.textfile.replacerule.gui.swing.InputTemplateEditor;
import it.velrotix.textfile.replacerule.gui.swing.InputTemplateTextPane;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The Exa editor as the host opens it, under Xvfb: OK, the SSH options, Edit Model on the stand-in tool, and the two
 * scripts with their variables.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ExaGNodeEditorTest
{
	/**
	 * Serves as the project dir of EditedNode and, in some tests, as the model folder.
	 */
	@TempDir
	Path dir;

	private ExaNode node;
	private EditedNode<ExaNode> edited;

	@BeforeEach
	void createNode()
	{
		// Each test gets a new ExaNode created in the geometry that EditedNode supplies.
		edited = new EditedNode<>(ExaNodeManager.class.getResource("/it/velrotix/integration/exa/nodemanagers.list"),
			dir.toFile(), geometry -> new ExaNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	/** Clicks the button of the editor's tool bar that shows the action. */
	private static void clickTool(JDialog dialog, String action)
	{
		// Matches on the button's Action NAME rather than on its text.
		findWhere(dialog, AbstractButton.class, b -> b.getAction() != null && action.equals(b.getAction().getValue(Action.NAME))).doClick();
	}

	@Test
	void okKeepsTheModelStepsToleranceAndSshOptions()
	{
		// The model, the case switch and the tolerance are set before the dialog opens, and OK
		// must keep them; delta keeps its default, enabled.
		node.setModelFolderPath(dir.toUri());
		node.setCaseEnabled(false);
		node.setDeltaTolerance(0.05);
		// Registered before showDialog, which blocks until this handler clicks OK.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(dir.toFile(), new File(node.getModelFolderPath()));
		assertFalse(node.isCaseEnabled());
		assertTrue(node.isDeltaEnabled());
		assertEquals(0.05, node.getDeltaTolerance());
	}

	@Test
	void editPowerFlowScriptSavesTheScriptAndANewVariableWithItsRule() throws Exception
	{
		// The script must exist in the user data dir, and the node must name it, before the editor
		// can open it.
		File script = new File(node.getUsrDataDir(), "flow.sh");
		script.getParentFile().mkdirs();
		Files.writeString(script.toPath(), "#!/bin/sh\npowerflow.sh -nt 2 -solve cdifile.cdi\n");
		node.setPowerFlowScriptName(script.getName());
		// The manager's handler registers the editor's handler first, then clicks Edit Script to
		// open the editor.
		whenShown(ExaNodeManager.getString("exa.title.powerflow.script.varmanager"), manager -> {
			whenShown(ExaNodeManager.getString("exa.title.powerflow.scripteditor"), editor -> {
				find(editor, JButton.class, SwingUtils.ADD_LABEL).doClick();
				findWhere(editor, JList.class, list -> list.getModel().getSize() > 0).setSelectedIndex(0);
				InputTemplateTextPane text = find(editor, InputTemplateTextPane.class, null);
				// The caret goes on the 2 of "-nt 2", the token the new rule replaces.
				text.setCaretPosition(text.getText().indexOf(" 2 ") + 1);
				find(editor, JButton.class, InputTemplateEditor.ADD_RULE_LABEL).doClick();
				find(editor, JButton.class, SwingUtils.OK_LABEL).doClick();
			});
			find(manager, JButton.class, ExaNodeManager.getString("exa.label.edit.script")).doClick();
			find(manager, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// The tool bar action opens the variable manager that the handler above drives.
		whenShown(ExaNodeManager.getString("exa.label.prop.title"), dialog -> {
			clickTool(dialog, ExaNodeManager.getString("exa.label.edit.powerflow.script"));
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		// The one variable added gets the default name variable0.
		assertEquals(List.of("variable0"), new ArrayList<>(node.getPowerFlowVariables().keySet()));
		ReplaceRule rule = node.getPowerFlowReplaceRules().get("variable0").iterator().next();
		// locate must still find the rule's spot in the file as saved.
		assertArrayEquals(new int[] { 1, 2 }, rule.locate(Files.readAllLines(script.toPath())));
	}

	@Test
	void editPowerInsightScriptSavesTheScriptOpenedAsTheNodesScript() throws Exception
	{
		File script = new File(node.getUsrDataDir(), "insight.sh");
		script.getParentFile().mkdirs();
		Files.writeString(script.toPath(), "#!/bin/sh\n");
		node.setPowerInsightScriptName(script.getName());
		whenShown(ExaNodeManager.getString("exa.title.powerinsight.script.varmanager"), manager -> {
			whenShown(ExaNodeManager.getString("exa.title.powerinsight.scripteditor"), editor -> {
				// Replacing the text and pressing OK is expected to write it to the script file.
				find(editor, InputTemplateTextPane.class, null).setText("powerinsight.sh -export car.pins\n");
				find(editor, JButton.class, SwingUtils.OK_LABEL).doClick();
			});
			find(manager, JButton.class, ExaNodeManager.getString("exa.label.edit.script")).doClick();
			find(manager, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		whenShown(ExaNodeManager.getString("exa.label.prop.title"), dialog -> {
			clickTool(dialog, ExaNodeManager.getString("exa.label.edit.powerinsight.script"));
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals("powerinsight.sh -export car.pins\n", Files.readString(script.toPath()));
	}

	@ParameterizedTest
	@ValueSource(strings = { "powerflow", "powerinsight" })
	void aScriptLeftUnreadWhenItsCharsetIsNotChosenKeepsItsText(String tool) throws Exception
	{
		// The charset x-unknown is expected to bring up a JOptionPane prompt when the script is
		// opened.
		DefaultWorkflowGeometry geometry = HostRuns.read(ExaNodeManager.class.getResource("/it/velrotix/integration/exa/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + ExaNode.class.getName() + "' id='1' name='Exa1'><" + tool.toUpperCase()
				+ "_SCRIPT scriptname='script.sh' charset='x-unknown'/></NODE></GEOMETRY>", dir.toFile());
		ExaNode read = (ExaNode) geometry.getNodeFromName("Exa1");
		File script = new File(read.getUsrDataDir(), "script.sh");
		script.getParentFile().mkdirs();
		Files.writeString(script.toPath(), "#!/bin/sh\n");
		String editorTitle = ExaNodeManager.getString("exa.title." + tool + ".scripteditor");
		whenShown(ExaNodeManager.getString("exa.title." + tool + ".script.varmanager"), manager -> {
			// Before cancelling the prompt, the handler registers one more for whatever window
			// comes next, the script editor or another option pane, and clicks OK there.
			whenShown(JOptionPane.class, prompt -> {
				// shown != prompt keeps this handler from matching the prompt it was registered
				// inside.
				whenShown(shown -> shown != prompt && (editorTitle.equals(shown.getTitle()) || find(shown, JOptionPane.class, null) != null),
					shown -> find(shown, JButton.class, SwingUtils.OK_LABEL).doClick());
				find(prompt, JButton.class, SwingUtils.CANCEL_LABEL).doClick();
			});
			find(manager, JButton.class, ExaNodeManager.getString("exa.label.edit.script")).doClick();
			find(manager, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		whenShown(ExaNodeManager.getString("exa.label.prop.title"), dialog -> {
			clickTool(dialog, ExaNodeManager.getString("exa.label.edit." + tool + ".script"));
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// Edits the node read from XML, not the one createNode made.
		assertTrue(new EditedNode<>(geometry, read).showDialog());
		assertEquals("#!/bin/sh\n", Files.readString(script.toPath()));
	}

	@Test
	void checkingTheSshOptionSavesTheOptionsOfItsDialog()
	{
		// Checking the SSH box opens the options dialog; its handler sets port 2223 and clicks OK.
		whenShown(ExaNodeManager.getString("exa.label.prop.title"), dialog -> {
			whenShown(ExaNodeManager.getString("exa.label.powerflow.ssh.title"), options -> {
				CategoryTable table = find(options, CategoryTable.class, null);
				table.setValueAt("2223", row(table, ExaNodeManager.getString("exa.label.prop.portnumber")), 1);
				find(options, JButton.class, SwingUtils.OK_LABEL).doClick();
			});
			CategoryTable table = find(dialog, CategoryTable.class, null);
			// The tree is expanded so that row can find the SSH property.
			table.expandAll();
			// The editor of column 1 in this row is a check box; clicking it opens the options
			// dialog.
			table.editCellAt(row(table, ExaNodeManager.getString("exa.label.powerflow.ssh")), 1);
			((JCheckBox) table.getEditorComponent()).doClick();
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		// The host was never set, so it reads as localhost.
		assertEquals("localhost:2223", node.getPowerFlowSshOptions().getStringAttribute("hostname") + ":"
			+ node.getPowerFlowSshOptions().getStringAttribute("portnumber"));
	}

	/** @return the row of the property with that label */
	private static int row(CategoryTable table, String label)
	{
		// Compares labels in column 0 and returns -1 when no row matches.
		for (int row = 0; row < table.getRowCount(); row++)
		{
			if (label.equals(table.getValueAt(row, 0)))
			{
				return row;
			}
		}
		return -1;
	}

	@Test
	void editModelOpensTheFrameInThePowerDeltaProgram() throws Exception
	{
		// The script writes its first argument into visual.sh.out beside it; the test expects the
		// PowerDELTA launch to run it with the frame file.
		Path visual = Path.of("target/visual.sh");
		Path shown = Path.of("target/visual.sh.out");
		Files.writeString(visual, "#!/bin/sh\necho \"$1\" > \"$0.out\"\n");
		visual.toFile().setExecutable(true);
		// Removes the output of an earlier run, so the poll sees only this run's file.
		Files.deleteIfExists(shown);
		Files.writeString(dir.resolve("car.frm"), "height = 1.45\n");
		node.setModelFolderPath(dir.toUri());
		whenShown(ExaNodeManager.getString("exa.label.model.editor"), chooser -> {
			// Picks PowerDELTA in the chooser, then closes it.
			find(chooser, JButton.class, ExaNodeManager.getString("exa.label.tool.powerdelta")).doClick();
			chooser.dispose();
		});
		edited.perform(edited.action(ExaNodeManager.getString("exa.label.edit.model.exa")));
		// Polls up to 100 × 100 ms = 10 s, because the file may appear only after perform returns.
		for (int i = 0; i < 100 && !Files.exists(shown); i++)
		{
			Thread.sleep(100);
		}
		// Both sides are made canonical, so relative forms and symbolic links compare equal.
		assertEquals(dir.resolve("car.frm").toFile().getCanonicalPath(), new File(Files.readString(shown).trim()).getCanonicalPath());
	}
}
