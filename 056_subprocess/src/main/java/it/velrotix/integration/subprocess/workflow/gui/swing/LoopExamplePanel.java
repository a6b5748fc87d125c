/*
 * Shows one loop diagram image on a white, non-opaque panel with a shadow-coloured border on the
 * left, bottom and right. The caller picks the diagram with setDiagram. Both icons load once, when
 * the class initializes, through SubprocessNodeManager's bundle lookup, so a missing key fails at
 * class load rather than on first display.
 */
package it.velrotix.integration.subprocess.workflow.gui.swing;

import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.swing.UIComponent;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LoopExamplePanel extends JPanel
{
	private JLabel loopDiagramStyle = null;
	private static final long	serialVersionUID		= 1L;
	private static final Icon BEFORE_DIAGRAM_ICON = SubprocessNodeManager.getIcon("loop.before.condition.diagram");
	private static final Icon AFTER_DIAGRAM_ICON = SubprocessNodeManager.getIcon("loop.after.condition.diagram");


	public LoopExamplePanel()
	{
		setLayout(new GridBagLayout());
		setBackground(Color.WHITE);
		
		loopDiagramStyle = new JLabel();
		UIComponent.constrain(this, loopDiagramStyle, 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH,	GridBagConstraints.NORTH, 1);

		setOpaque(false);
		setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
	}

	/**
	 * Only SubprocessNode.AFTER_KEY selects the after-condition diagram; any other value,
	 * including unknown keys, shows the before-condition one.
	 */
	public void setDiagram(int position_key)
	{
		if (position_key == SubprocessNode.AFTER_KEY)
			loopDiagramStyle.setIcon(AFTER_DIAGRAM_ICON);
		else
			loopDiagramStyle.setIcon(BEFORE_DIAGRAM_ICON);
	}
}
