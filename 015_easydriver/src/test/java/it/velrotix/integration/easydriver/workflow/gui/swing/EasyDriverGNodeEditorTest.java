/*
 * Drives the EasyDriver node editor through EditedNode on nodes built by
 * EasyDriverIntegrationTest.readNode. Dialog handlers are armed with whenShown, keyed by dialog
 * title, before perform opens the editor. When the editor opens the manual mining rule editor,
 * both handlers are armed in advance. After OK the tests check what the node saved: replace rules,
 * template, driver file and mining rules. Two tests also run the job again to check that the saved
 * rules still mine the expected value.
 */
package it.velrotix.integration.easydriver.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jidesoft.editor.CodeEditor;

import it.velrotix.integration.easydriver.job.EasyDriverIntegrationTest;
import it.velrotix.integration.easydriver.workflow.EasyDriverMiningRulePort;
import it.velrotix.integration.easydriver.workflow.EasyDriverNode;
import it.velrotix.integration.easydriver.workflow.EasyDriverReplaceRuleListPort;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.textfile.miningrule.OutputTemplateModel;
import it.velrotix.textfile.miningrule.OutputTemplateModel.OutputTemplateVariable;
import it.velrotix.textfile.miningrule.gui.swing.MiningRuleManualEditor;
import it.velrotix.textfile.miningrule.gui.swing.OutputTemplateEditor;
import it.velrotix.textfile.gui.swing.TemplateTextPane;
import it.velrotix.textfile.replacerule.InputTemplateVariable;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.textfile.replacerule.gui.swing.InputTemplateTextPane;
import it.velrotix.util.swing.JideCodeEditorPad;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Port;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.SimpleType;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The EasyDriver editor as the host opens it, under Xvfb: its template, driver and output editor, and what OK saves. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EasyDriverGNodeEditorTest
{
	@TempDir
	Path dir;

	@Test
	void editTemplatesAddsARuleAtTheCaretEditsTheDriverAndOkSavesRulesTemplateAndDriver() throws Exception
	{
		// The driver starts as "echo driver", so its edited text can be told apart afterwards.
		EasyDriverNode node = EasyDriverIntegrationTest.readNode(dir, "1", "echo driver\n");
		// Wraps the node's existing geometry, so edits apply to the node under test.
		EditedNode<EasyDriverNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		whenShown(EasyDriverNodeManager.getString("easydriver.label.editor.title"), dialog -> {
			// The variables list is the one whose first element is an InputTemplateVariable,
			// because the dialog holds other lists too.
			JList<?> variables = findWhere(dialog, JList.class, list -> list.getModel().getSize() > 0
				&& list.getModel().getElementAt(0) instanceof InputTemplateVariable);
			variables.setSelectedIndex(0);
			InputTemplateTextPane text = find(dialog, InputTemplateTextPane.class, null);
			// The caret goes just after the 0 of "x = 0" (indexOf("= 0") + 3), which is where Add
			// rule anchors the new rule for the selected variable.
			text.setCaretPosition(text.getText().indexOf("= 0") + 3);
			find(dialog, JButton.class, "Add rule").doClick();
			// The driver editor is the code editor that is not a template pane.
			findWhere(dialog, CodeEditor.class, editor -> !(editor instanceof TemplateTextPane)).setText("echo edited\n");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// Opening the edit script action runs the handler armed above.
		edited.perform(edited.action(EasyDriverNodeManager.getString("easydriver.label.edit.script")));

		EasyDriverReplaceRuleListPort x = (EasyDriverReplaceRuleListPort) node.getPort(1, 2);
		// Two rules: the one read from NODE and the one added, both in in.txt.
		assertEquals(2, x.getRuleList().size());
		for (ReplaceRule rule : x.getRuleList())
		{
			assertEquals("in.txt", rule.getFileName());
		}
		assertTrue(node.getPort(3, 3) instanceof EasyDriverMiningRulePort);
		// Adding a rule leaves the input template text on disk unchanged.
		assertEquals("# deck\nx = 0\n", Files.readString(new File(node.getUsrDataDir(), "inputtemplate/in.txt").toPath()));
		// OK wrote the edited driver into the unix driver file and made it executable.
		File driver = node.getDriverFiles().get("unix");
		assertEquals("echo edited\n", Files.readString(driver.toPath()));
		assertTrue(driver.canExecute());
	}

	@Test
	void manualEditRunsTheJythonScriptIntoTheOutputRules() throws Exception
	{
		EasyDriverNode node = EasyDriverIntegrationTest.readNode(dir, "1", "true\n");
		EditedNode<EasyDriverNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		// This handler runs when the button pressed by the next handler opens the manual editor,
		// so it is armed first.
		whenShown(MiningRuleManualEditor.TITLE, dialog -> {
			// The script builds a rule named Y, anchored one column after the first "result"
			// token, and stores it with setRule.
			find(dialog, JideCodeEditorPad.class, null).getEditor().setText("from it.velrotix.textfile.anchor import RelativeAnchor, StartOfFileAnchor, TokenAnchor\n"
				+ "from it.velrotix.textfile.miningrule import DefaultScalarParsingRule, MiningRule\n" + "setRule('Y', MiningRule('Y', RelativeAnchor(TokenAnchor("
				+ "StartOfFileAnchor(), 'result', 1), 0, 1), DefaultScalarParsingRule('.')))\n");
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		whenShown(EasyDriverNodeManager.getString("easydriver.label.editor.title"), dialog -> {
			findWhere(dialog, JButton.class, button -> button.getAction() instanceof OutputTemplateEditor.OutputTemplateEditorAction
				&& OutputTemplateEditor.MANUAL_EDIT_LABEL.equals(button.getAction().getValue(Action.NAME))).doClick();
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		edited.perform(edited.action(EasyDriverNodeManager.getString("easydriver.label.edit.script")));
		// The saved rule's text reflects the new anchor on "result", occurrence 1.
		assertTrue(((EasyDriverMiningRulePort) node.getPort(3, 3)).getMiningRule().toString().startsWith("\"result\" #1"));
	}

	@Test
	void manualEditOkOnTheGeneratedScriptKeepsTheRulesAndWhatTheyMine() throws Exception
	{
		// The driver doubles x, so X = 2.5 should still mine Y = 5.0 after the round trip.
		EasyDriverNode node = EasyDriverIntegrationTest.readNode(dir, "2.5", "awk '/^x =/ { print \"result y = \" $3 * 2 }' in.txt > out.txt\n");
		// The rule's text before editing, compared after OK on the generated script.
		String rule = ((EasyDriverMiningRulePort) node.getPort(3, 3)).getMiningRule().toString();
		EditedNode<EasyDriverNode> edited = new EditedNode<>((DefaultWorkflowGeometry) node.getWorkflowGeometry(), node);
		// OK without changes must leave the generated script's rule equal to the old one.
		whenShown(MiningRuleManualEditor.TITLE, dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		whenShown(EasyDriverNodeManager.getString("easydriver.label.editor.title"), dialog -> {
			findWhere(dialog, JButton.class, button -> button.getAction() instanceof OutputTemplateEditor.OutputTemplateEditorAction
				&& OutputTemplateEditor.MANUAL_EDIT_LABEL.equals(button.getAction().getValue(Action.NAME))).doClick();
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		edited.perform(edited.action(EasyDriverNodeManager.getString("easydriver.label.edit.script")));
		assertEquals(rule, ((EasyDriverMiningRulePort) node.getPort(3, 3)).getMiningRule().toString());
		// The run uses the saved rule on a real job; finally removes its job directory even when
		// the assertion fails.
		IntegrationHelper<?> helper = HostRuns.helper(node);
		try
		{
			assertEquals(5.0, HostRuns.run(HostRuns.setUp(helper)).get("Y"));
		}
		finally
		{
			HostRuns.deleteJobDir(helper);
		}
	}

	@Test
	void savingAnOutputWithoutNewRuleKeepsItsMiningRulePort() throws Exception
	{
		EasyDriverNode node = EasyDriverIntegrationTest.readNode(dir, "1", "true\n");
		Port y = node.getPort(3, 3);
		OutputTemplateModel model = new OutputTemplateModel();
		// A model that names Y but carries no rule.
		model.setVariables(List.of(new OutputTemplateVariable("Y", SimpleType.DOUBLE, null, null, null)));
		node.saveOutputModels(Map.of("out.txt", model));
		// Without a new rule, Y keeps its existing mining rule port, and out.txt maps to itself.
		assertEquals(y, node.getPort(3, 3));
		assertEquals(Map.of("out.txt", "out.txt"), node.getOutFileNameMap());
	}
}
