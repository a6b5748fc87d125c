/*
 * Opens the Output Template node editor on a node built in a fresh geometry and drives each dialog
 * it raises through whenShown handlers, which are registered before showDialog or an action opens
 * them. createNode gives the node two OutputNodes wired from its connector 3, the second retyped
 * as a three-element double array. One test sets values on the node and presses OK to see them
 * saved; the other chooses a report file, anchors a rule for each output in the template editor,
 * and then reads the embedded template back through both ports' rules to check the values they
 * extract.
 */
package it.velrotix.integration.outputtemplate.workflow.gui.swing;

import static it.velrotix.integration.outputtemplate.Workflows.REPORT;
import static it.velrotix.integration.utils.EditorDialogs.chooseFile;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.outputtemplate.workflow.MiningRulePort;
import it.velrotix.integration.outputtemplate.workflow.OutputTemplateNode;
import it.velrotix.integration.outputtemplate.workflow.library.OutputTemplateNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.procint.workflow.OutputNode;
import it.velrotix.textfile.miningrule.gui.swing.OutputTemplateEditor;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.Edge;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Output Template editor as the host opens it, under Xvfb: its settings and the rules set on the template. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class OutputTemplateGNodeEditorTest {

	@TempDir
	Path dir;

	private OutputTemplateNode node;
	private EditedNode<OutputTemplateNode> edited;
	/**
	 * Filled inside the geometry callback of createNode; index 1 is retyped below as a double
	 * array of three.
	 */
	private final OutputNode[] outputs = new OutputNode[2];

	@BeforeEach
	void createNode() throws Exception {
		edited = new EditedNode<>(OutputTemplateNodeManager.class.getResource(
				"/it/velrotix/integration/outputtemplate/nodemanagers.list"), dir.toFile(), geometry -> {
					// Built inside the callback so the node and its outputs share the geometry
					// that EditedNode supplies.
					OutputTemplateNode created = new OutputTemplateNode(geometry, 0, 0, 0);
					for (int i = 0; i < outputs.length; i++) {
						outputs[i] = new OutputNode(geometry, 0, 0, 0);
						geometry.addNode(outputs[i]);
						// Each edge joins the node's connector 3 to an output's connector 0, which
						// is how getPort(3, id) later finds a MiningRulePort for each output.
						geometry.getEdges().add(new Edge(created.getConnector(3), outputs[i].getConnector(0)));
					}
					return created;
				});
		// Typed after creation so the displacement rule set on it yields the three values 0.1,
		// -0.25 and 3.5.
		outputs[1].setDataType(double[].class);
		outputs[1].setDim0Size(3);
		node = edited.node;
	}

	@Test
	void okSavesTheSettingsAndTheCharsetsCanonicalName() {
		node.setTail(5);
		node.setFork(false);
		// latin1 is an alias; after OK the node holds the canonical name ISO-8859-1.
		node.setCharset("latin1");
		// Registered before showDialog so it presses OK once the dialog is up; showDialog then
		// returns true.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(5, node.getTail());
		assertFalse(node.isFork());
		assertEquals("ISO-8859-1", node.getCharset());
	}

	/** Selects the variable's row, puts the caret on the value after the anchor text and sets the rule. */
	private static void setRule(JDialog dialog, String variable, String anchor, String value) {
		JTextArea text = find(dialog, JTextArea.class, null);
		JTable table = find(dialog, JTable.class, null);
		// The anchor is taken at its first occurrence in the text and pinned with the Anchor
		// button before the variable's row is chosen.
		int at = text.getText().indexOf(anchor);
		text.select(at, at + anchor.length());
		find(dialog, JButton.class, "Anchor").doClick();
		for (int row = 0; row < table.getRowCount(); row++) {
			// A variable missing from the table leaves the current row selection as it was.
			if (variable.equals(table.getValueAt(row, 0))) {
				table.setRowSelectionInterval(row, row);
			}
		}
		// The value is searched from the anchor's start, so the 0.1 after Displacements is taken
		// rather than any earlier 0.1 in the text.
		text.setCaretPosition(text.getText().indexOf(value, at));
		find(dialog, JButton.class, "Rule").doClick();
	}

	@Test
	void editTemplateEmbedsTheChosenFileAndSetsTheRulesOfTheOutputs() throws Exception {
		File report = new File(dir.toFile(), "solver.out");
		Files.writeString(report.toPath(), REPORT);
		// The chooser handler picks the written report; the node then holds a copy of it as its
		// embedded template.
		whenShown(JFileChooser.class, chooser -> chooseFile(chooser, report));
		// The template editor opens after the file is chosen; both rules are set before its OK
		// closes it.
		whenShown(OutputTemplateEditor.class, templateEditor -> {
			setRule(templateEditor, outputs[0].getName(), "Total energy", "1.2345E+03");
			setRule(templateEditor, outputs[1].getName(), "Displacements", "0.1");
			find(templateEditor, JButton.class, "OK").doClick();
		});
		whenShown(MiningRuleConnectorEditor.class, nodeEditor -> {
			// The open button is matched by its action's name rather than by its text.
			findWhere(nodeEditor, AbstractButton.class, button -> button.getAction() != null && OutputTemplateNodeManager
					.getString("outputtemplate.editor.open").equals(button.getAction().getValue(Action.NAME))).doClick();
			find(nodeEditor, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());

		// The chosen file now lives inside the node under its own file name.
		assertEquals("embedded:templatefile/solver.out", node.getTemplateFile().toString());
		List<String> lines = Arrays.asList(Files.readString(node.getUriHandler().resolve(node.getTemplateFile()).toPath())
				.split("\n"));
		MiningRulePort energy = (MiningRulePort) node.getPort(3, outputs[0].getIdObj());
		MiningRulePort disp = (MiningRulePort) node.getPort(3, outputs[1].getIdObj());
		// 1.2345E+03 in the report reads back as 1234.5 through the energy port's rule.
		assertEquals(1234.5, energy.getMiningRule().createMiningRuleInterpreter().interpret(lines));
		assertArrayEquals(new double[] { 0.1, -0.25, 3.5 },
				(double[]) disp.getMiningRule().createMiningRuleInterpreter().interpret(lines));
	}
}
