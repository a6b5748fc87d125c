/*
 * Inline editor for variable nodes in a TreeLinker tree, showing a composite icon label beside a
 * text field that holds the node's name. getTreeCellEditorComponent records the edited tree node
 * in varNode. getCellEditorValue later reads that same field, passes the typed text through the
 * parent tree's editVarNodeName and writes the returned name back to the VarTreeNode.
 */
package it.velrotix.integration.utils.parameterchooser.trees.gui;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.util.swing.AutoSelectJTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class VarNodeEditor extends DefaultCellEditor {

	private static final Icon LINK_ICON = IntegrationUtils.getIcon("integration.intro.image.link");

	/**
	 * Set when editing starts and read when it stops, so the two calls must pair up for the same
	 * node.
	 */
	private DefaultMutableTreeNode varNode;
	private final TreeLinker<?> parentTree;

	private AutoSelectJTextField label;
	private final JLabel button;

	private final JPanel component;

	public VarNodeEditor(TreeLinker<?> parentTree) {
		super(new AutoSelectJTextField());
		this.parentTree = parentTree;
		label = (AutoSelectJTextField) getComponent();

		label.setBorder(BorderFactory.createEmptyBorder());

		// validate is overridden to repaint right after layout, so an icon set just before
		// invalidate is drawn at once.
		component = new JPanel() {
			@Override
			public void validate() {
				super.validate();
				repaint();
			}
		};
		button = new JLabel();
		component.setOpaque(false);

		component.setLayout(new GridBagLayout());
		// Column 0 holds the icon at its preferred width plus 2 pixels of internal padding; column
		// 1 takes all spare width for the text field.
		component.add(button, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 2, 0));
		component.add(label, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
		varNode = (DefaultMutableTreeNode) value;
		// Nodes whose user object is not a VarTreeNode get the panel back unchanged, still showing
		// the previous edit's content.
		if (varNode.getUserObject() instanceof VarTreeNode) {
			VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
			// Passing the name makes the text field start from it rather than from the tree node's
			// toString.
			value = varTreeNode.getName();

			label = (AutoSelectJTextField) super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);

			label.setBackground(Color.ORANGE);
			label.selectAll();

			button.setIcon(getIcon(varTreeNode.getDataNodeIcon(), varTreeNode.isLinked()));

			component.invalidate();
			label.selectAll();
		}
		return component;
	}

	private Icon getIcon(Icon parameterIcon, boolean isSelected) {

		// The image is twice the icon's width and 16 pixels high. With a 16-pixel icon it is
		// 32x16: the link badge fills x 0 to 15 and the variable icon x 16 to 31.
		BufferedImage bufferedImage = new BufferedImage(parameterIcon.getIconWidth() * 2, 16, BufferedImage.TYPE_4BYTE_ABGR);

		parameterIcon.paintIcon(button, bufferedImage.getGraphics(), 16, 0);

		if (isSelected) {
			Icon selectedIcon = LINK_ICON;
			selectedIcon.paintIcon(button, bufferedImage.getGraphics(), 0, 0);
		}

		return new ImageIcon(bufferedImage);
	}

	@Override
	public Object getCellEditorValue() {
		// Assumes editing began on a VarTreeNode row; otherwise this cast throws.
		VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
		String newName = parentTree.editVarNodeName(varNode,  label.getText());
		varTreeNode.setName(newName);

		return varTreeNode;
	}
}
