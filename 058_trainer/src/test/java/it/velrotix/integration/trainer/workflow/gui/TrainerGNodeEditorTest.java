/*
 * Opens the trainer and DOE designer editors through EditedNode, which reads the module's
 * descriptor, builds a geometry and the node, and shows the host's editor dialog. Each test
 * registers its dialog actions with whenShown before showDialog, because the dialog blocks until
 * it closes. The actions set a design table, pick a plug-in and click OK, and the test then checks
 * what was saved on the node. The second test links the trainer between a DOE designer and another
 * trainer to drive the design table cell's menu. The third shows that replacing the table drops
 * the selected plug-in.
 */
package it.velrotix.integration.trainer.workflow.gui;

import static it.velrotix.integration.utils.EditorDialogs.chooseFile;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.trainer.workflow.DoeDesignerNode;
import it.velrotix.integration.trainer.workflow.TrainerNode;
import it.velrotix.integration.trainer.workflow.library.TrainerNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.Edge;
import it.velrotix.workflow.Node;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import standin.doe.FullFactorialDOE;
import standin.rsm.PolynomialRSM;

/** The editors as the host opens them, under Xvfb: a model and a plug-in chosen, OK saves them in the node. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TrainerGNodeEditorTest
{
	/**
	 * The descriptor that registers the module's node managers; EditedNode reads it to build the
	 * geometry.
	 */
	private static final String DESCRIPTOR = "/it/velrotix/integration/trainer/nodemanagers.list";

	@TempDir
	Path dir;

	/**
	 * A table of just one header row: variables and bounds, with no designs.
	 */
	private static FrontierDesignDB model(String header) throws Exception
	{
		return FrontierDesignDB.parse(null, Arrays.asList(header));
	}

	@Test
	void okSavesTheModelThePlugInAndSaveToFiles() throws Exception
	{
		EditedNode<TrainerNode> edited = new EditedNode<>(TrainerNodeManager.class.getResource(DESCRIPTOR), dir.toFile(),
			geometry -> new TrainerNode(geometry, 0, 0, 0));
		TrainerGNodeEditor<?> editor = (TrainerGNodeEditor<?>) edited.editor;
		// Runs once the dialog is shown; it must be registered before showDialog below, which
		// returns only after OK closes the dialog.
		whenShown(dialog -> {
			try
			{
				editor.getDataModelProperty().setValue(model("id,category,in:x[0:4],out:cost"));
			}
			catch (Exception e)
			{
				// The lambda cannot throw the checked exception of model(), so it is wrapped.
				throw new IllegalStateException(e);
			}
			// A model alone does not define a plug-in; selecting one enables the parameter chooser
			// button.
			assertFalse(editor.isPluginDefined());
			editor.getPluginProperty().select(new PolynomialRSM());
			assertTrue(editor.isParameterChooserButtonEnabled());
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		TrainerNode node = edited.node;
		// Absolute index 0 holds the input x and index 1 the output cost, as the last test's index
		// 0 holding y also shows.
		assertEquals("cost", node.getFrontierDesignDb().getGoals().getAbsoluteNameAt(1));
		Element selected = XMLUtils.getChildElementByAttributeValue(node.getPluginPreferences(), "selected", "true");
		assertEquals(PolynomialRSM.class.getName(), selected.getAttribute("class"));
	}

	@Test
	void theDesignTableCellOffersItsActionsAndEachWorksOnTheTableShown() throws Exception
	{
		// One-element arrays let the node factory lambda hand the extra nodes back to the test.
		DoeDesignerNode[] doe = new DoeDesignerNode[1];
		TrainerNode[] next = new TrainerNode[1];
		EditedNode<TrainerNode> edited = new EditedNode<>(TrainerNodeManager.class.getResource(DESCRIPTOR), dir.toFile(), geometry -> {
			TrainerNode trainer = new TrainerNode(geometry, 0, 0, 0);
			doe[0] = new DoeDesignerNode(geometry, 0, 0, 0);
			next[0] = new TrainerNode(geometry, 0, 0, 0);
			for (Node node : new Node[] { doe[0], next[0] })
				geometry.addNode(node);
			// The edges make doe the trainer's predecessor and next its successor, the nodes that
			// the inherit and export actions read from and write to.
			trainer.addInEdge(new Edge(geometry, doe[0].getMainOutputConnector(), trainer.getMainInputConnector()));
			trainer.addOutEdge(new Edge(geometry, trainer.getMainOutputConnector(), next[0].getMainInputConnector()));
			return trainer;
		});
		File csv = dir.resolve("table.csv").toFile();
		// Only the previous node holds a model at first; the trainer gets it through the inherit
		// action.
		doe[0].setFrontierDesignDb(model("id,category,in:x[0:4],out:cost"));
		whenShown(dialog -> {
			CategoryTable table = find(dialog, CategoryTable.class, null);
			int row = 0;
			while (!TrainerNodeManager.getString("trainer.design.table.editor.label").equals(table.getValueAt(row, 0)))
				row++;
			// The null entry stands for the export to file, whose menu label is fixed text.
			// Inheriting runs first so that the later exports carry the inherited table.
			for (String action : new String[] { "trainer.inherit.model.label", "trainer.export.model.label", null })
			{
				// Each pass starts a new cell edit, whose button opens the action menu.
				table.editCellAt(row, 1);
				((JButton) table.getEditorComponent()).doClick();
				if (action == null)
					whenShown(JFileChooser.class, chooser -> chooseFile(chooser, csv));
				String item = action == null ? "Export to File" : TrainerNodeManager.getString(action);
				// The popup may sit in its own window, so every open window is searched for the
				// item.
				Arrays.stream(Window.getWindows()).map(window -> find(window, JMenuItem.class, item)).filter(Objects::nonNull).findFirst().get().doClick();
			}
			((TrainerGNodeEditor<?>) edited.editor).getPluginProperty().select(new PolynomialRSM());
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		assertEquals("cost", edited.node.getFrontierDesignDb().getGoals().getAbsoluteNameAt(1));
		assertEquals("cost", next[0].getFrontierDesignDb().getGoals().getAbsoluteNameAt(1));
		// The exported header writes the bounds as doubles, so [0:4] comes back as [0.0:4.0].
		assertEquals("id,category,in:x[0.0:4.0],out:cost\n", Files.readString(csv.toPath()));
	}

	@Test
	void aNewModelClearsTheChosenPlugIn() throws Exception
	{
		EditedNode<DoeDesignerNode> edited = new EditedNode<>(TrainerNodeManager.class.getResource(DESCRIPTOR), dir.toFile(),
			geometry -> new DoeDesignerNode(geometry, 0, 0, 0));
		TrainerGNodeEditor<?> editor = (TrainerGNodeEditor<?>) edited.editor;
		whenShown(dialog -> {
			try
			{
				editor.getDataModelProperty().setValue(model("id,category,in:x[0:4]"));
				editor.getPluginProperty().select(new FullFactorialDOE());
				assertTrue(editor.isPluginDefined());
				// Replacing the model drops the plug-in chosen for the old one.
				editor.getDataModelProperty().setValue(model("id,category,in:y[0:1]"));
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			assertFalse(editor.isPluginDefined());
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		// The saved table is the second one, with y at index 0.
		assertEquals("y", edited.node.getFrontierDesignDb().getGoals().getAbsoluteNameAt(0));
	}
}
