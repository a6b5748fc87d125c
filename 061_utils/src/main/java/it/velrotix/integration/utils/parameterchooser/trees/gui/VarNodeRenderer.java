/*
 * Draws each row of a variable tree. A String user object marks the root, shown in plain text with
 * the workflow icon. Any other user object is treated as a VarTreeNode: it gets a "* " prefix when
 * it is not a workflow variable, and it is greyed unless both enabled and selectable. When linked,
 * it is bold with a link badge composed beside its own icon.
 */
package it.velrotix.integration.utils.parameterchooser.trees.gui;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.util.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class VarNodeRenderer extends DefaultTreeCellRenderer {

	private static final Color BACKGROUND_BLUE = new Color(21, 153, 255);
	private static final Color BACKGROUND_GREEN = new Color(55, 177, 55);

	private static final Icon SELECTED_ICON = IntegrationUtils.getIcon("integration.intro.image.link");

	private static final ImageIcon ROOT_ICON = Resources.shared.getImageIcon("main.workflow.icon");

	public VarNodeRenderer(boolean isIntro) {
		// Intro trees highlight selected rows in green, others in blue.
		setBackgroundSelectionColor(isIntro ? BACKGROUND_GREEN : BACKGROUND_BLUE );
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

		DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
		Object nodeInfo = node.getUserObject();

		Component component;
		Font font;
		Icon icon;
		if (nodeInfo instanceof String) {
			String rootName = (String) nodeInfo;
			icon = ROOT_ICON;
			component = super.getTreeCellRendererComponent(tree, rootName, selected, expanded, leaf, row, hasFocus);
			font = getFont().deriveFont(Font.PLAIN);
		} else {
			// Any non-String user object must be a VarTreeNode or this cast fails.
			VarTreeNode varNode = (VarTreeNode) nodeInfo;
			String name = varNode.getName();

			icon = varNode.getDataNodeIcon();

			if (!varNode.isWorkflowVar()) {
				name = "* " + name;
			}

			component = super.getTreeCellRendererComponent(tree, name, selected, expanded, leaf, row, hasFocus);
			component.setEnabled(varNode.isEnabled() && varNode.isSelectable());

			boolean isLinked = varNode.isLinked();
			icon = getIcon(icon, isLinked);

			font = isLinked ? getFont().deriveFont(Font.BOLD) : getFont().deriveFont(Font.PLAIN);
		}
		// Font and icon are set after the superclass call, which picks its own leaf or folder
		// icon. Because one renderer instance draws every row, plain fonts are set explicitly so
		// bold does not carry over to the next row.
		setFont(font);
		setIcon(icon);
		return component;
	}

	private Icon getIcon(Icon parameterIcon, boolean isSelected) {

		// Same layout as the editor: a 16-pixel icon gives a 32x16 image with the badge at x 0 and
		// the icon at x 16. A new image is built on every render.
		BufferedImage bufferedImage = new BufferedImage(parameterIcon.getIconWidth() * 2, 16, BufferedImage.TYPE_4BYTE_ABGR);

		parameterIcon.paintIcon(this, bufferedImage.getGraphics(), 16, 0);

		if (isSelected) {
			Icon selectedIcon = SELECTED_ICON;
			selectedIcon.paintIcon(this, bufferedImage.getGraphics(), 0, 0);
		}

		return new ImageIcon(bufferedImage);
	}
}
