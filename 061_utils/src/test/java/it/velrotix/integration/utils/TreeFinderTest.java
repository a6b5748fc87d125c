package it.velrotix.integration.utils;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The search field under a tree, as the MADYMO parameter chooser shows it. */
class TreeFinderTest
{
	private final TreeFinder finder = new TreeFinder();
	private JPanel field;
	private JPanel bar;

	/** A tree of a root and two parameters, with the finder's field and bar. */
	@BeforeEach
	void showTree() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("MADYMO");
			root.add(new DefaultMutableTreeNode("End time"));
			root.add(new DefaultMutableTreeNode("MASS"));
			field = finder.getFinderPanel();
			bar = finder.getFinderBar();
			finder.initTree(new JTree(root));
			for (DefaultMutableTreeNode node = root; node != null; node = node.getNextNode())
				finder.setNodeLabel(node, node.toString());
		});
	}

	/** Types the text into the search field. @return whether the delayed search, once it found a match, ran on the event thread */
	private boolean search(String text) throws Exception
	{
		CompletableFuture<Boolean> onEventThread = new CompletableFuture<>();
		find(field, JButton.class, null).addPropertyChangeListener("enabled",
			e -> onEventThread.complete(SwingUtilities.isEventDispatchThread()));
		SwingUtilities.invokeAndWait(() -> find(field, JTextField.class, null).setText(text));
		return onEventThread.get(5, TimeUnit.SECONDS);
	}

	@Test
	void theTypedSearchUpdatesTheFinderOnTheEventThread() throws Exception
	{
		assertTrue(search("time"));
		SwingUtilities.invokeAndWait(() -> assertEquals(TreeFinder.RESOURCES.getString("integration.finder.label.next") + " (1/1)",
			find(field, JButton.class, null).getText()));
	}

	@Test
	void theBarMarksTheMatchOfATreeWhoseRowsHaveNoFixedHeight() throws Exception
	{
		search("mass");
		SwingUtilities.invokeAndWait(() -> {
			bar.setSize(8, 100);
			bar.paint(new BufferedImage(8, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
			assertEquals(1, bar.getComponentCount());
		});
	}
}
