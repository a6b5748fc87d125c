/*
 * Draws one small clickable marker of 8 by 5 pixels that stands for a tree node in the strip
 * beside the tree. Type 0 marks a search result and type 1 a link. A click passes the node and the
 * type to FindIntroTree.handleOccurencyComponentClicked. Search markers read the node's
 * onFinderCurrent flag again on each paint, so the highlight follows FinderMap's current result
 * without the marker being rebuilt.
 */
package it.velrotix.integration.utils.parameterchooser.finder;

import it.velrotix.integration.utils.parameterchooser.trees.FindIntroTree;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

public class OccurencyComponent extends JComponent {

	/**
	 * Size in pixels; the marker sits at x 0 and at the y given to the constructor.
	 */
	public static final int DEFAULT_WIDTH = 8;
	public static final int DEFAULT_HEIGHT = 5;
	public static final Color CURRENT_OCCURENCY_BACKGROUND_COLOR_BLUE = new Color(
			128, 185, 229);
	public static final Color CURRENT_OCCURENCY_BORDER_COLOR_BLUE = new Color(
			48, 138, 239);
	public static final Color OCCURENCY_BACKGROUND_COLOR_BLUE = new Color(190,
			220, 240);
	public static final Color OCCURENCY_BORDER_COLOR_BLUE = new Color(145, 202,
			251);
	public static final Color CURRENT_OCCURENCY_BACKGROUND_COLOR_GREEN = new Color(
			16, 234, 46);
	public static final Color CURRENT_OCCURENCY_BORDER_COLOR_GREEN = new Color(
			11, 188, 36);
	public static final Color OCCURENCY_BACKGROUND_COLOR_GREEN = new Color(
			157, 229, 155);
	public static final Color OCCURENCY_BORDER_COLOR_GREEN = new Color(114,
			229, 111);
	public static final Color LINK_BACKGROUND_COLOR = new Color(70, 70, 70);
	public static final Color LINK_BORDER_COLOR = new Color(10, 10, 10);

	// type: 0 = search occurrence, 1 = link
	private DefaultMutableTreeNode node;
	private int type;
	/**
	 * Colour pairs are fixed at construction from isInput, green when true and blue otherwise;
	 * type 1 markers ignore them.
	 */
	private Color backGroundColor;
	private Color borderColor;
	private Color currentBackGroundColor;
	private Color currentBorderColor;

	// input set true for green color
	public OccurencyComponent(final FindIntroTree finderIntroTree,
			final DefaultMutableTreeNode node, int rowY, int type,
			boolean isInput) {

		this.node = node;
		this.type = type;
		this.backGroundColor = isInput ? OCCURENCY_BACKGROUND_COLOR_GREEN
				: OCCURENCY_BACKGROUND_COLOR_BLUE;
		this.borderColor = isInput ? OCCURENCY_BORDER_COLOR_GREEN
				: OCCURENCY_BORDER_COLOR_BLUE;
		this.currentBackGroundColor = isInput ? CURRENT_OCCURENCY_BACKGROUND_COLOR_GREEN
				: CURRENT_OCCURENCY_BACKGROUND_COLOR_BLUE;
		this.currentBorderColor = isInput ? CURRENT_OCCURENCY_BORDER_COLOR_GREEN
				: CURRENT_OCCURENCY_BORDER_COLOR_BLUE;
		// rowY is the pixel offset inside the parent panel.
		setBounds(0, rowY, DEFAULT_WIDTH, DEFAULT_HEIGHT);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				finderIntroTree.handleOccurencyComponentClicked(node, type);
			}

			public void mouseEntered(MouseEvent e) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(Cursor.getDefaultCursor());
			}
		});

	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D graphics2D = (Graphics2D) g;
		// One pixel smaller than the bounds so that the stroked border, drawn at x 7 and y 4,
		// stays inside the 8 by 5 area.
		Rectangle2D.Double rectangle = new Rectangle2D.Double(0, 0,
				DEFAULT_WIDTH - 1, DEFAULT_HEIGHT - 1);
		boolean isCurrentSelection = false;
		if (type == 0) {
			// A node whose user object is not an IntroTreeNode is never drawn as current.
			if (node.getUserObject() instanceof IntroTreeNode) {
				IntroTreeNode introTreeNode = (IntroTreeNode) node
						.getUserObject();
				isCurrentSelection = introTreeNode.isOnFinderCurrent();
			}

			graphics2D.setPaint(isCurrentSelection ? currentBackGroundColor
					: backGroundColor);
			graphics2D.fill(rectangle);

			graphics2D.setPaint(isCurrentSelection ? currentBorderColor : borderColor);
			graphics2D.draw(rectangle);
		}
		// Link markers use fixed dark colours; a type other than 0 or 1 paints nothing.
		if (type == 1) {
			graphics2D.setPaint(LINK_BACKGROUND_COLOR);
			graphics2D.fill(rectangle);
			graphics2D.setPaint(LINK_BORDER_COLOR);
			graphics2D.draw(rectangle);

		}

	}

}
