/*
 * Tests the RSM node editor and the design-space function chooser. Node tests set where the
 * function comes from, press OK through ok(), and check what OK read from the function: its name,
 * output, class and input count. Chooser tests take the cell component of an RsmFunctionEditor and
 * click its button on the event thread. The dialog handler then presses tree rows with mouse
 * events before OK, and the test checks that the editor returns the very same function instance.
 * Functions read with RSMUtils.read before each test feed the design space the chooser shows, and
 * the last test works on the shared ProjectXML instance.
 */
package it.velrotix.integration.rsm.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.frontier.project.ProjectXML;
import it.velrotix.frontier.rsm.RSMUtils;
import it.velrotix.frontier.rsm.RsmFunction;
import it.velrotix.integration.rsm.RsmFiles;
import it.velrotix.integration.rsm.props.RsmFunctionEditor;
import it.velrotix.integration.rsm.props.RsmFunctionPropertyImpl;
import it.velrotix.integration.rsm.workflow.RsmNode;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.swing.SwingUtils;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import nanoxml.XMLElement;

/** The RSM editor as the host opens it, under Xvfb: OK reads the chosen function into the node; the design space's chooser. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RsmGNodeEditorTest
{
	@TempDir
	Path dir;

	private RsmNode node;
	private EditedNode<RsmNode> edited;

	@BeforeEach
	void createNode()
	{
		edited = new EditedNode<>(RsmFiles.DESCRIPTOR, dir.toFile(), geometry -> new RsmNode(geometry, 0, 0, 0));
		node = edited.node;
	}

	/** Shows the editor and presses its OK. */
	private void ok()
	{
		// The first lambda makes the handler wait until the dialog has an OK button; the second
		// presses it.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null,
			dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
	}

	@Test
	void okReadsTheFunctionOfTheFileWithAVectorCountedOnce() throws Exception
	{
		// The inputs w[1] and w[2] belong to one vector w and count once, so with t the node has 2
		// inputs.
		File file = RsmFiles.save(dir.resolve("load.rsm").toFile(), RsmFiles.function("Load", new String[] { "w[1]", "w[2]", "t" }, "load",
			new double[] { 0, 1, 1, 1 }, null, false));
		// The node has only the file. OK must read the name, output, class and input count from it
		// and keep the file URI.
		node.setRsmFile(file.toURI());
		ok();
		assertEquals("Load", node.getFunctionName());
		assertEquals("load", node.getOutName());
		assertEquals("standin.rsm.PolynomialRSM", node.getRSMClass());
		assertEquals(2, node.getNumberOfInVars());
		assertEquals(file.toURI(), node.getRsmFile());
	}

	@Test
	void aFunctionOfTheDesignSpaceIsKeptByOk() throws Exception
	{
		RSMUtils.read(RsmFiles.save(dir.resolve("space.rsm").toFile(), RsmFiles.function("Space", new String[] { "a", "b", "c" }, "out",
			new double[] { 0, 1, 1, 1 }, null, false)));
		// The node names the function and its output. OK finds Space, reading its class and its
		// three inputs while the file stays null.
		node.setRsmFromDesignSpace(true);
		node.setOutName("out");
		node.setFunctionName("Space");
		ok();
		assertTrue(node.isRsmFromDesignSpace());
		assertEquals(null, node.getRsmFile());
		assertEquals("standin.rsm.PolynomialRSM", node.getRSMClass());
		assertEquals(3, node.getNumberOfInVars());
	}

	@Test
	void theChooserOfTheDesignSpaceGivesTheFunctionDoubleClickedThenConfirmed() throws Exception
	{
		RsmFunction wanted = RSMUtils.read(RsmFiles.save(dir.resolve("a.rsm").toFile(),
			RsmFiles.function("Wanted", new String[] { "x" }, "chosen", new double[] { 0, 1 }, null, false)));
		RSMUtils.read(RsmFiles.save(dir.resolve("b.rsm").toFile(),
			RsmFiles.function("Other", new String[] { "x" }, "chosen", new double[] { 0, 2 }, null, false)));
		RsmFunctionEditor editor = new RsmFunctionEditor();
		RsmFunctionPropertyImpl property = new RsmFunctionPropertyImpl("f", "F");
		Container cell = (Container) editor.getTableCellEditorComponent(new JTable(), property, true, 0, 1);
		// Waits until the tree has more than three rows, so the functions read above are listed
		// before the search.
		whenShown(dialog -> find(dialog, JTree.class, null) != null && find(dialog, JTree.class, null).getRowCount() > 3, dialog -> {
			JTree tree = find(dialog, JTree.class, null);
			for (int row = 0; row < tree.getRowCount(); row++)
			{
				Object user = ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
				if (user == wanted)
				{
					Rectangle bounds = tree.getRowBounds(row);
					// A press with click count 2, 5 pixels into the row at half its height, counts
					// as a double click on that row.
					tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
						bounds.x + 5, bounds.y + bounds.height / 2, 2, false, MouseEvent.BUTTON1));
				}
			}
			// the tree is drawn again before OK, as it is while the user moves to the button
			tree.paintImmediately(tree.getVisibleRect());
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		// The click opens the chooser answered by the handler above.
		SwingUtilities.invokeAndWait(() -> find(cell, JButton.class, null).doClick());
		// assertSame: the editor must return the chosen instance, not a copy or the other
		// function.
		assertSame(wanted, editor.getCellEditorValue());
	}

	@Test
	void theChooserGivesTheFunctionItShowsAfterAnotherIsPressedOnce() throws Exception
	{
		RsmFunction wanted = RSMUtils.read(RsmFiles.save(dir.resolve("a.rsm").toFile(),
			RsmFiles.function("Wanted", new String[] { "x" }, "chosen", new double[] { 0, 1 }, null, false)));
		RsmFunction other = RSMUtils.read(RsmFiles.save(dir.resolve("b.rsm").toFile(),
			RsmFiles.function("Other", new String[] { "x" }, "chosen", new double[] { 0, 2 }, null, false)));
		RsmFunctionEditor editor = new RsmFunctionEditor();
		Container cell = (Container) editor.getTableCellEditorComponent(new JTable(), new RsmFunctionPropertyImpl("f", "F"), true, 0, 1);
		// Waits until the tree has more than two rows before pressing.
		whenShown(dialog -> find(dialog, JTree.class, null) != null && find(dialog, JTree.class, null).getRowCount() > 2, dialog -> {
			JTree tree = find(dialog, JTree.class, null);
			// Presses wanted with click count 2, then other once. The assertion below shows the
			// single press on other leaves wanted as the result.
			for (Object[] press : new Object[][] { { wanted, 2 }, { other, 1 } })
			{
				for (int row = 0; row < tree.getRowCount(); row++)
				{
					Rectangle bounds = tree.getRowBounds(row);
					if (((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject() == press[0])
					{
						tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
							bounds.x + 5, bounds.y + bounds.height / 2, (Integer) press[1], false, MouseEvent.BUTTON1));
					}
				}
			}
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		SwingUtilities.invokeAndWait(() -> find(cell, JButton.class, null).doClick());
		assertSame(wanted, editor.getCellEditorValue());
	}

	@Test
	void theRsmsStoredInTheProjectReplaceItsOldRsmElement() throws Exception
	{
		// An RSM element is added to the shared project XML, standing for one written earlier.
		XMLElement old = new XMLElement("RSM");
		ProjectXML.getInstance().addChild(old);
		// Run on the event thread. Writing the stored functions must leave a single RSM element in
		// the project, a new one in place of the old.
		SwingUtilities.invokeAndWait(() -> new RsmFunctionsTree(null).setXMLElement());
		List<XMLElement> rsms = ProjectXML.getInstance().getChildrenByTagName("RSM");
		assertEquals(1, rsms.size());
		assertNotSame(old, rsms.get(0));
	}
}
