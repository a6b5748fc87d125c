package it.velrotix.integration.utils.parameterchooser.trees.gui;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.TreeFinder;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the nodes of the introspection tree: the node's label and icon, the link mark and a bold
 * font once it is linked, grey when disabled, the finder colours on search matches and italics
 * on their ancestors. Returns itself, so subclasses may change the icon after calling it.
 */
public class IntroTreeNodeRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	private static final Color BACKGROUND_BLUE = new Color(21, 153, 255);
	private static final Color BACKGROUND_GREEN = new Color(55, 177, 55);

	private static final Icon LINKED_ICON = IntegrationUtils.getIcon("integration.intro.image.link");

	private final Color defaultBackground;

	public IntroTreeNodeRenderer(boolean isInput) {
		// Green selection for input trees, blue for output trees, as in the variable tree.
		setBackgroundSelectionColor(isInput ? BACKGROUND_GREEN : BACKGROUND_BLUE);
		defaultBackground = getBackgroundNonSelectionColor();
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
		if (!(userObject instanceof IntroTreeNode)) {
			setBackgroundNonSelectionColor(defaultBackground);
			return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
		IntroTreeNode node = (IntroTreeNode) userObject;
		if (node.isOnFinderCurrent()) {
			setBackgroundNonSelectionColor(TreeFinder.CURRENT_OCCURENCY_BACKGROUND_COLOR);
		} else if (node.isOnFinder()) {
			setBackgroundNonSelectionColor(TreeFinder.OCCURENCY_BACKGROUND_COLOR);
		} else {
			setBackgroundNonSelectionColor(defaultBackground);
		}
		super.getTreeCellRendererComponent(tree, node.getLabel(), selected, expanded, leaf, row, hasFocus);
		setEnabled(node.isEnabled());

		int style = node.isLinked() ? Font.BOLD : Font.PLAIN;
		if (node.isOnFinderPath()) {
			style |= Font.ITALIC;
		}
		// Font and icon are set after the superclass call, which would otherwise put back its own.
		setFont(tree.getFont().deriveFont(style));
		Icon icon = node.getIcon();
		if (icon != null && node.isLinked()) {
			icon = getLinkedIcon(icon);
		}
		setIcon(icon);
		return this;
	}

	/**
	 * The node icon with the link mark drawn over its top left corner.
	 */
	private Icon getLinkedIcon(Icon nodeIcon) {
		BufferedImage image = new BufferedImage(Math.max(nodeIcon.getIconWidth(), 1), Math.max(nodeIcon.getIconHeight(), 1),
				BufferedImage.TYPE_4BYTE_ABGR);
		nodeIcon.paintIcon(this, image.getGraphics(), 0, 0);
		LINKED_ICON.paintIcon(this, image.getGraphics(), 0, 0);
		return new ImageIcon(image);
	}
}
