package it.velrotix.integration.utils;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

	/** A tree of a root and two parameters, with the finder's field and bar. */
	@BeforeEach
	void showTree() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("MADYMO");
			root.add(new DefaultMutableTreeNode("End time"));
			root.add(new DefaultMutableTreeNode("MASS"));
			field = finder.getFinderPanel();
			finder.getFinderBar();
			finder.initTree(new JTree(root));
			for (DefaultMutableTreeNode node = root; node != null; node = node.getNextNode())
				finder.setNodeLabel(node, node.toString());
		});
	}

	@Test
	void theTypedSearchUpdatesTheFinderOnTheEventThread() throws Exception
	{
		CompletableFuture<Boolean> onEventThread = new CompletableFuture<>();
		JButton next = find(field, JButton.class, null);
		next.addPropertyChangeListener("enabled", e -> onEventThread.complete(SwingUtilities.isEventDispatchThread()));
		SwingUtilities.invokeAndWait(() -> find(field, JTextField.class, null).setText("time"));
		assertTrue(onEventThread.get(5, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> assertEquals(TreeFinder.RESOURCES.getString("integration.finder.label.next") + " (1/1)", next.getText()));
	}
}
