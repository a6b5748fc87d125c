/*
 * Drives the output-file node's configuration dialog, and the template editor it opens, through
 * handlers registered with whenShown before edit shows the dialog. One test changes the file name
 * and clears template inclusion, then checks that the stored template file is deleted. The other
 * picks a sample report in a file chooser and marks text and variables in the template editor. It
 * then checks the mining rules that result, the file name taken from the sample, and the copy of
 * the sample kept as template.
 */
package it.velrotix.integration.outputfile.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.chooseFile;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.outputfile.Workflows;
import it.velrotix.integration.outputfile.workflow.OutputFileNode;
import it.velrotix.integration.outputfile.workflow.library.OutputFileNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.MiningRule;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.gui.swing.GNode;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The node editor and its template editor as the host opens them, under Xvfb. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class OutputFileGNodeEditorTest {

	@TempDir
	Path dir;

	private OutputFileNode load(String attributes) throws Exception {
		DefaultWorkflowGeometry geometry = Workflows.load(Workflows.workflow(attributes, ""), dir.toFile());
		return (OutputFileNode) geometry.getNodeFromName("OutputFile1");
	}

	/**
	 * Opens the node manager's configuration editor on a GNode for the node. The returned flag is
	 * asserted true after OK is clicked.
	 */
	private static boolean edit(OutputFileNode node) {
		return node.getNodeManager().getNodeConfigurationEditor().showEditorDialog(null, null,
				new GNode(node, node.getWorkflowModel()));
	}

	/** Sets the value of the property row with that label in the dialog's property table. */
	private static void setProperty(JDialog dialog, String label, Object value) {
		// Column 0 holds the labels and column 1 the values. Every row whose label matches is set.
		JTable table = find(dialog, JTable.class, null);
		for (int row = 0; row < table.getRowCount(); row++) {
			if (label.equals(table.getValueAt(row, 0))) {
				table.setValueAt(value, row, 1);
			}
		}
	}

	@Test
	void okSavesTheFileNameAndDropsTheTemplateWhenItIsNoLongerIncluded() throws Exception {
		OutputFileNode node = load("filename=\"solver.out\" includetemplate=\"true\"");
		// A template file is written first, so the test can see it removed once inclusion is
		// turned off.
		Files.createDirectories(node.getTemplateFile().getParentFile().toPath());
		Files.writeString(node.getTemplateFile().toPath(), Workflows.REPORT);

		// Registered before edit, because edit shows the dialog that this handler fills in and
		// confirms.
		whenShown(OutputFileNodeManager.getString("outputfile.label.output.file.properties"), dialog -> {
			setProperty(dialog, OutputFileNodeManager.getString("outputfile.label.output.file.name"), "result.txt");
			setProperty(dialog, OutputFileNodeManager.getString("outputfile.label.include.template"), Boolean.FALSE);
			find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});

		assertTrue(edit(node));
		assertEquals("result.txt", node.getFileName());
		assertFalse(node.isIncludeTemplate());
		assertFalse(node.getTemplateFile().exists());
	}

	/** Selects the text in the template, the variable's row in the table, and runs the editor's action named by key. */
	private static void mark(JDialog dialog, String text, String variable, String key) {
		// Selects the first occurrence of text. The variable's row is then found by column 1 of
		// the table.
		JTextArea area = find(dialog, JTextArea.class, null);
		int start = area.getText().indexOf(text);
		area.select(start, start + text.length());
		JTable table = find(dialog, JTable.class, null);
		for (int row = 0; row < table.getRowCount(); row++) {
			if (variable.equals(table.getValueAt(row, 1))) {
				table.setRowSelectionInterval(row, row);
			}
		}
		String label = OutputFileNodeManager.getString(key);
		// The editor's action is chosen by the event's command string, which is the localized menu
		// label, so no menu needs to be opened.
		find(dialog, OutputTemplateEditor.class, null).actionPerformed(new ActionEvent(new JMenuItem(label), 0, label));
	}

	@Test
	void rulesMarkedOnASampleFileAreSavedWithACopyOfIt() throws Exception {
		OutputFileNode node = load("includetemplate=\"true\"");
		File sample = Files.writeString(Files.createDirectories(dir.resolve("sample")).resolve("solver.out"), Workflows.REPORT).toFile();

		whenShown(OutputFileNodeManager.getString("outputfile.label.output.file.properties"), nodeDialog -> {
			// The nested handlers must be registered before the edit button is clicked. That click
			// shows the file chooser, and then the editor titled with the editor-title label.
			whenShown(JFileChooser.class, chooserDialog -> chooseFile(chooserDialog, sample));
			whenShown(OutputFileNodeManager.getString("outputfile.label.editor.title"), dialog -> {
				mark(dialog, "250.0", "Stress", "outputfile.label.menu.absolute");
				// A relative anchor followed by selectrel on the value forms one rule, asserted as
				// "Total energy" #1 with +0 lines and 1 column.
				mark(dialog, "Total energy", "Energy", "outputfile.label.menu.relative");
				mark(dialog, "1.2345E+03", "Energy", "outputfile.label.menu.selectrel");
				// Block anchor, then tag, then value: the three marks together give Disp[2]'s
				// block rule, tagged uz, one line down.
				mark(dialog, "Displacements", "Disp[2]", "outputfile.label.menu.block");
				mark(dialog, "uz", "Disp[2]", "outputfile.label.menu.selecttag");
				mark(dialog, "3.5", "Disp[2]", "outputfile.label.menu.selectrel");
				// an anchor without its value makes no rule
				mark(dialog, "ux", "Disp[0]", "outputfile.label.menu.relative");
				find(dialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
			});
			find(nodeDialog, AbstractButton.class, OutputFileNodeManager.getString("outputfile.label.edit.output.file")).doClick();
			find(nodeDialog, AbstractButton.class, SwingUtils.OK_LABEL).doClick();
		});

		// The node dialog is confirmed only after the editor closes, so edit returns with the
		// rules applied.
		assertTrue(edit(node));
		DataNode disp = (DataNode) node.getWorkflowGeometry().getNodeFromName("Disp");
		assertEquals("line 7, column 3", rule(node, "Stress").toString());
		assertEquals("\"Total energy\" #1, +0 lines, 1 columns", rule(node, "Energy").toString());
		assertEquals("\"Displacements\" #1 / \"uz\" #1, +1 lines, 0 columns", node.getMiningRule(disp, 2).toString());
		assertNull(node.getMiningRule(disp, 0));
		// No file name was configured, so it is taken from the chosen sample's name.
		assertEquals("solver.out", node.getFileName());
		// Line separators are normalized because the copied template may be written with the
		// platform's separator.
		assertEquals(Workflows.REPORT, Files.readString(node.getTemplateFile().toPath()).replace(System.lineSeparator(), "\n"));
	}

	private static MiningRule rule(OutputFileNode node, String name) {
		return node.getMiningRule((DataNode) node.getWorkflowGeometry().getNodeFromName(name));
	}
}
