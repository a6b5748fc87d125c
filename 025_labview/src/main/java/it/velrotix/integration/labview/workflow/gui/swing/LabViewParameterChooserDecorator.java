package it.velrotix.integration.labview.workflow.gui.swing;

import it.velrotix.integration.labview.props.LabViewPort;
import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;
import it.velrotix.integration.utils.parameterchooser.ParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.parameterchooser.trees.gui.IntroTreeNodeRenderer;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.util.XMLUtils;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

/**
 * The DefaultDecorator for LabView node.
 * 
 */
public class LabViewParameterChooserDecorator
		extends
			DefaultDecorator {

	/**
	 * Normal mode
	 */
	public static final int NORMAL_INTRO_MODE = 0;

	/**
	 * Running VI mode
	 */
	public static final int RUNNING_VI_INTRO_MODE = 1;

	/**
	 * Introspect VI mode
	 */
	public static final int INTROSPECTION_VI_INTRO_MODE = 2;

	/**
	 * Compared with each tree element's "parentpath" attribute to decide which nodes get the check
	 * overlay.
	 */
	String selectedVI;

	/**
	 * Only a non-normal mode makes the renderer mark the selected VI.
	 */
	int introMode = NORMAL_INTRO_MODE;

	/**
	 * Set the selected VI
	 * 
	 * @param selectedVI the selected vi
	 */
	public void setSelectedVI(final String selectedVI) {
		this.selectedVI = selectedVI;
	}

	/**
	 * Set the intro mode
	 * 
	 * @param introMode the intro mode
	 */
	public void setIntroMode(final int introMode) {
		this.introMode = introMode;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator
	 * #getIntegrationPortClass()
	 */
	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		return LabViewPort.class;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator
	 * #getStringFromResource(java.lang.String)
	 */
	public String getStringFromResource(String key) {
		return LabViewNodeManager.getString(key);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator
	 * #getIconFromResource(java.lang.String)
	 */
	public Icon getIconFromResource(String key) {
		return LabViewNodeManager.getIcon(key);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator
	 * #getIntroTreeNodeIcon(org.w3c.dom.Element)
	 */
	public Icon getIntroTreeNodeIcon(final Element element) {
		// Icon lookup falls back in steps. First the element's "icon" attribute is tried, e.g.
		// icon="Cluster" gives "labview.icon.cluster". On any exception, such as a missing
		// attribute or resource, the element name is tried. Then "labview.icon.unknown" is used,
		// and finally the default decorator's icon.
		try {
			String imageKey;
			try {
				String selParameterKey = XMLUtils.getStringAttribute(
					element, "icon");

				imageKey = "labview.icon." + selParameterKey.toLowerCase();

				return LabViewNodeManager.getIcon(imageKey);
			} catch (Exception e) {
				imageKey = "labview.icon."
						+ element.getNodeName().toLowerCase();

				return LabViewNodeManager.getIcon(imageKey);
			}
		} catch (Exception ee) {
			try {
				return LabViewNodeManager.getIcon("labview.icon.unknown");
			} catch (Exception eee) {
				return super.getIntroTreeNodeIcon(element);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator
	 * #isMultipleInputEnabled()
	 */
	public boolean isMultipleInputEnabled() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator
	 * #getIntroTreeNodeRenderer(boolean)
	 */
	public IntroTreeNodeRenderer getIntroTreeNodeRenderer(
		final boolean isInput) {
		return new VITreeRenderer(isInput);
	}

	class VITreeRenderer extends IntroTreeNodeRenderer {

		/**
		 * Constructor.
		 * 
		 * @param isInput boolean that indicates whether the renderer is referred
		 *            to an input node
		 */
		public VITreeRenderer(final boolean isInput) {
			super(isInput);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent
		 * (javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int,
		 * boolean)
		 */
		public Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus) {

			IntroTreeNodeRenderer renderer = (IntroTreeNodeRenderer) super.
				getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
					row, hasFocus);

			// The tree holds DefaultMutableTreeNode values wrapping IntroTreeNode objects; the
			// sample nodes of a new JTree, drawn before the introspection's model is set, keep
			// the default icon.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			if (!(node.getUserObject() instanceof IntroTreeNode)) {
				return renderer;
			}

			IntroTreeNode introTreeNode = (IntroTreeNode) node.getUserObject();

			renderer.setIcon(paintSelectedIcon(introTreeNode));

			return renderer;
		}

		private Icon paintSelectedIcon(
			final IntroTreeNode introTreeNode) {
			if (introMode != NORMAL_INTRO_MODE && isSelected(introTreeNode)) {
				// The image takes the node icon's width but a fixed 16-pixel height. ABGR keeps
				// transparency so the check icon can be drawn over the node icon at the same
				// origin.
				BufferedImage bufferedImage = new BufferedImage(
					introTreeNode.getIcon().getIconWidth(), 16,
					BufferedImage.TYPE_4BYTE_ABGR);

				introTreeNode.getIcon().paintIcon(this,
					bufferedImage.getGraphics(), 0, 0);

				Icon selectedIcon = ParameterChooser.OK_16_ICON;
				selectedIcon.paintIcon(this, bufferedImage.getGraphics(), 0, 0);

				return new ImageIcon(bufferedImage);

			} else {
				return introTreeNode.getIcon();
			}
		}

		private boolean isSelected(final IntroTreeNode introTreeNode) {
			Element xml = introTreeNode.getXMLElement();
			// DOM returns "" for a missing attribute. An empty parent path never counts as
			// selected, even when selectedVI is "".
			String viName = xml.getAttribute("parentpath");
			if (viName != null && !viName.equals("")
					&& viName.equals(selectedVI)) {
				return true;
			}

			return false;
		}
	}
}
