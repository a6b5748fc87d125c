/*
 * Drives the node's Swing editor as a user would. Each test first registers handlers with
 * whenShown for the dialogs it expects, then opens the editor through edit, which returns only
 * when the dialog closes, and checks what was saved on the node. One test also runs the edited
 * node through the host to see its new rule applied. Another checks that a template picked in the
 * file chooser is copied into the workflow.
 */
package it.velrotix.integration.inputtemplate.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.showing;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.inputtemplate.Templates;
import it.velrotix.integration.inputtemplate.workflow.InputTemplateNode;
import it.velrotix.integration.inputtemplate.workflow.ReplaceRuleListPort;
import it.velrotix.integration.inputtemplate.workflow.library.InputTemplateNodeManager;
import it.velrotix.integration.utils.EditorDialogs;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.textfile.replacerule.gui.swing.InputTemplateEditor;
import it.velrotix.textfile.replacerule.gui.swing.InputTemplateTextPane;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The node's editor as the start opens it, under Xvfb: configuring the node, and defining rules in its template. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class InputTemplateGNodeEditorTest
{
	@TempDir
	Path dir;

	private static void click(Container container, String text)
	{
		find(container, AbstractButton.class, text).doClick();
	}

	/**
	 * Opens the node's configuration dialog on a GNode in the node's own workflow model and
	 * returns the dialog's result, which is true after OK in these tests.
	 */
	private boolean edit(InputTemplateNode node)
	{
		return node.getNodeManager().getNodeConfigurationEditor().showEditorDialog(null, null,
			new GNode(node, node.getWorkflowGeometry().getWorkflowModel()));
	}

	@Test
	void okSavesTheTimeoutAndTheForkFlag() throws Exception
	{
		InputTemplateNode node = Templates.read(dir.toFile(), "specification='4.1' fork='true'", "", "");
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		whenShown(editor.getTitle(), dialog -> {
			JTable table = find(dialog, CategoryTable.class, null);
			// Rows are found by the label in column 0 and edited in column 1, so the test does not
			// depend on the order of the properties.
			for (int row = 0; row < table.getRowCount(); row++)
			{
				if (IntegrationUtils.FORK_LABEL.equals(table.getValueAt(row, 0)))
					table.setValueAt(Boolean.FALSE, row, 1);
				if (IntegrationNodeEditor.TIMEOUT_LABEL.equals(table.getValueAt(row, 0)))
					table.setValueAt("30", row, 1);
			}
			click(dialog, SwingUtils.OK_LABEL);
		});
		// Fork was read as true, so false here shows that the table edit was saved on OK.
		assertTrue(edit(node));
		assertFalse(node.isFork());
		assertEquals(30, node.getTimeout());
	}

	@Test
	void aRuleAddedAtTheCaretInTheTemplateEditorIsSavedOnTheVariablesPortAndRuns() throws Exception
	{
		Files.writeString(dir.resolve("deck.inp"), "title = beam\nload = 0.0\n");
		InputTemplateNode node = Templates.read(dir.toFile(), "specification='4.1' templatefile='deck.inp' lineseparator='UNIX'", "",
			Templates.inputs("t"));
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		// A template is already set, so Edit Template opens the template editor on it with no file
		// chooser.
		whenShown(editor.getTitle(), dialog -> click(dialog, InputTemplateNodeManager.getString("inputtemplate.label.edit.template")));
		whenShown(InputTemplateEditor.TITLE, dialog -> {
			@SuppressWarnings("unchecked")
			JList<Object> variables = find(dialog, JList.class, null);
			for (int i = 0; i < variables.getModel().getSize(); i++)
				if ("X".equals(variables.getModel().getElementAt(i).toString()))
					variables.setSelectedIndex(i);
			InputTemplateTextPane text = find(dialog, InputTemplateTextPane.class, null);
			// The caret marks where the new rule writes its value, here the start of 0.0; the text
			// field takes the rule's format.
			text.setCaretPosition(text.getText().indexOf("0.0"));
			find(dialog, JTextField.class, null).setText("%.2f");
			click(dialog, InputTemplateEditor.ADD_RULE_LABEL);
			click(dialog, SwingUtils.OK_LABEL);
			// Queued rather than clicked at once, so the node editor's OK runs only after the
			// template editor has closed.
			SwingUtilities.invokeLater(() -> click(showing(editor.getTitle()), SwingUtils.OK_LABEL));
		});
		assertTrue(edit(node));
		ReplaceRuleListPort port = (ReplaceRuleListPort) node.getPort(1, 2);
		// A port's name lists its rules' names in brackets; only X's port received the new rule.
		assertEquals("[X]", port.getName());
		assertEquals("X", port.getRuleList().iterator().next().getName());
		assertTrue(((ReplaceRuleListPort) node.getPort(1, 3)).getRuleList().isEmpty());
		IntegrationHelper<?> helper = HostRuns.helper(node);
		try
		{
			HostRuns.run(HostRuns.setUp(helper));
			// The title keeps its template text because T has no rule, and 0.0 becomes X's value
			// with two decimals.
			assertEquals("title = beam\nload = 2.50\n", Files.readString(new File(helper.getJobDir(), "deck.inp").toPath()));
		}
		finally
		{
			// The job directory is removed even when the run or the check fails.
			HostRuns.deleteJobDir(helper);
		}
	}

	@Test
	void withoutATemplateEditTemplateEmbedsTheChosenFileInTheWorkflow() throws Exception
	{
		File chosen = Files.writeString(dir.resolve("chosen.inp"), "n 1\n").toFile();
		InputTemplateNode node = Templates.read(dir.toFile(), "specification='4.1'", "", "");
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		whenShown(editor.getTitle(), dialog -> click(dialog, InputTemplateNodeManager.getString("inputtemplate.label.edit.template")));
		// Without a template, Edit Template first asks for a file, and the template editor then
		// opens on the chosen one.
		whenShown(JFileChooser.class, dialog -> EditorDialogs.chooseFile(dialog, chosen));
		whenShown(InputTemplateEditor.TITLE, dialog -> {
			click(dialog, SwingUtils.OK_LABEL);
			SwingUtilities.invokeLater(() -> click(showing(editor.getTitle()), SwingUtils.OK_LABEL));
		});
		assertTrue(edit(node));
		// The chosen file is copied into the workflow under the node's name, Deck, and the node
		// refers to that copy.
		assertEquals(new File(dir.toFile(), "workflow/nodes/Deck/templatefile/chosen.inp"), node.getUriHandler().resolve(node.getTemplateFile()));
		assertEquals("n 1\n", Files.readString(node.getUriHandler().resolve(node.getTemplateFile()).toPath()));
	}
}
