package it.velrotix.integration.trainer.workflow.gui;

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
import it.velrotix.util.swing.SwingUtils;

import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JButton;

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
	private static final String DESCRIPTOR = "/it/velrotix/integration/trainer/nodemanagers.list";

	@TempDir
	Path dir;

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
		whenShown(dialog -> {
			try
			{
				editor.getDataModelProperty().setValue(model("id,category,in:x[0:4],out:cost"));
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			assertFalse(editor.isPluginDefined());
			editor.getPluginProperty().select(new PolynomialRSM());
			assertTrue(editor.isParameterChooserButtonEnabled());
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		TrainerNode node = edited.node;
		assertEquals("cost", node.getFrontierDesignDb().getGoals().getAbsoluteNameAt(1));
		Element selected = XMLUtils.getChildElementByAttributeValue(node.getPluginPreferences(), "selected", "true");
		assertEquals(PolynomialRSM.class.getName(), selected.getAttribute("class"));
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
		assertEquals("y", edited.node.getFrontierDesignDb().getGoals().getAbsoluteNameAt(0));
	}
}
