/*
 * Tree linker for curve-fitting tabs. It carries the tab's port type, set by the chooser after
 * construction. It accepts a drag drop only onto an intro tree leaf that is currently enabled.
 * Each time the linker changes, it recomputes enabled flags over the whole intro tree from the
 * model's selectability rule and repaints. Only after that does it pass the change on to the
 * superclass.
 */
package it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.build;

import it.velrotix.integration.curvefitting.workflow.gui.swing.CurveFittingIntrospector;
import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.editableparameters.EditableParametersDetails;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

public class CurveFittingTreeLinker extends TreeLinker<EditableParametersDetails> {

	/**
	 * Null until setPortType is called; the chooser sets it right after construction.
	 */
	private CurveFittingIntrospector.CurveFittingPortType type;
	
	public CurveFittingTreeLinker(Element element, ParameterChooserDecorator decorator, boolean isInput,
			NodeLibrary nodeLibrary, Hashtable<Node, LinkedList<Port>> ports) {
		super(element, decorator, isInput, nodeLibrary, ports);
	}

	public boolean canImportIntroNodeFromDrag(JTree.DropLocation dropLocation) {
		// A missing drop location or path rejects the drop.
		if (dropLocation != null && dropLocation.getPath() != null) {
			// The cast assumes every intro tree node is a DefaultMutableTreeNode holding an
			// IntroTreeNode user object.
			DefaultMutableTreeNode introNode = (DefaultMutableTreeNode) dropLocation.getPath().getLastPathComponent();
			IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
			return introNode.isLeaf() && introTreeNode.isEnabled();
		}
		return false;
	}

	@Override
	protected void fireTreeLinkerChanged() {
		// Enabled flags are recomputed and the renderer repainted before
		// super.fireTreeLinkerChanged runs.
		updateIntroTreeEnableModel(getIntroTree().getRoot());
		getTreeLinkerRenderer().repaint();
		super.fireTreeLinkerChanged();
	}

	/**
	 * Works bottom-up and recursively. A leaf is enabled when the model says it is selectable, and
	 * a branch is enabled when at least one child ends up enabled. For example, a branch whose
	 * children come out false and true becomes enabled. A node with no children is a leaf and is
	 * asked of the model directly.
	 */
	protected void updateIntroTreeEnableModel(DefaultMutableTreeNode introNode) {

		IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
		if (introNode.isLeaf()) {
			introTreeNode.setEnabled(getTreeLinkerModel().isIntroNodeSelectable(introTreeNode));
		} else {
			boolean isEnabled = false;
			// Every child is visited with no early exit, so each subtree is updated even after one
			// enabled child is found.
			for (int i = 0; i < introNode.getChildCount(); i++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) introNode.getChildAt(i);
				updateIntroTreeEnableModel(child);
				IntroTreeNode childIntroNode = (IntroTreeNode) child.getUserObject();
				isEnabled |= childIntroNode.isEnabled();
			}
			introTreeNode.setEnabled(isEnabled);
		}
	}
	
	public void setPortType(CurveFittingIntrospector.CurveFittingPortType type) {
		this.type = type;
	}
	
	public CurveFittingIntrospector.CurveFittingPortType getPortType() {
		return type;
	}
	
}
