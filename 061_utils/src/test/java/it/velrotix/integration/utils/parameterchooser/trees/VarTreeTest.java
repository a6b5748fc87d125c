/*
 * Checks that a variable node added to the parameter chooser's tree becomes the tree's selection.
 */
package it.velrotix.integration.utils.parameterchooser.trees;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.trees.node.LinkedVarDataNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/** The parameter chooser's tree of variables. */
class VarTreeTest
{
	@Test
	void anAddedVariableIsSelected() throws Exception
	{
		// The tree building and the assertion both run inside invokeAndWait on the event thread,
		// so a failed assertion there surfaces as an exception of invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			VarTree<ParameterChooserDecorator.TreeDetails> varTree = new VarTree<>(true, null);
			varTree.fillTree("Input Variables", new HashSet<VarTreeNode>());
			LinkedVarDataNode dataNode = new LinkedVarDataNode(Double.class);
			dataNode.setIcon(new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)));
			LinkedList<LinkedVarDataNode> dataNodes = new LinkedList<LinkedVarDataNode>();
			dataNodes.add(dataNode);
			// The variable x wraps a list holding the one Double data node.
			DefaultMutableTreeNode varNode = new DefaultMutableTreeNode(new VarTreeNode(dataNodes, "x"));
			varTree.addNode(varNode);
			// The selection path must run from the tree's root to exactly the added node.
			assertEquals(new TreePath(varNode.getPath()), varTree.getTree().getSelectionPath());
		});
	}
}
