package it.velrotix.integration.utils.parameterchooser.bounds;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.procint.workflow.InputNode;

import java.awt.Component;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Asks the user whether the input nodes whose bounds reach outside the introspected ranges should
 * take the narrowed bounds.
 */
public class ConfirmBounds {

	private static final String TITLE = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.bounds.title");
	private static final String MESSAGE = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.bounds.message");
	private static final String NARROWED_ROW = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.bounds.row.narrowed");
	private static final String DISJOINT_ROW = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.bounds.row.disjoint");

	private final ArrayList<InputVariableBounds> boundsList;

	/**
	 * @param boundsList the proposed bounds, one entry per input node
	 */
	public ConfirmBounds(ArrayList<InputVariableBounds> boundsList) {
		this.boundsList = boundsList;
	}

	/**
	 * Lists each input node with its current and its proposed bounds and, when the user agrees,
	 * sets the proposed bounds on the nodes. A node whose range does not overlap the introspected
	 * one (NaN bounds) is listed but left unchanged.
	 *
	 * @param parent the component the dialog is centred on
	 */
	public void showDialog(Component parent) {
		StringBuilder message = new StringBuilder(MESSAGE);
		for (InputVariableBounds bounds : boundsList) {
			InputNode node = bounds.getInputNode();
			message.append('\n');
			if (isDisjoint(bounds)) {
				message.append(String.format(DISJOINT_ROW, node.getName(), node.getLowerBound(), node.getUpperBound()));
			} else {
				message.append(String.format(NARROWED_ROW, node.getName(), node.getLowerBound(), node.getUpperBound(),
						bounds.getLowerBound(), bounds.getUpperBound()));
			}
		}
		int answer = JOptionPane.showConfirmDialog(parent, message.toString(), TITLE, JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		for (InputVariableBounds bounds : boundsList) {
			if (isDisjoint(bounds)) {
				continue;
			}
			// The proposed range lies within the current one, so setting the lower bound first
			// never leaves the node with a lower bound above its upper bound.
			try {
				bounds.getInputNode().setLowerBound(bounds.getLowerBound());
				bounds.getInputNode().setUpperBound(bounds.getUpperBound());
			} catch (Exception e) {
				Logger.getLogger(ConfirmBounds.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	private static boolean isDisjoint(InputVariableBounds bounds) {
		return Double.isNaN(bounds.getLowerBound()) || Double.isNaN(bounds.getUpperBound());
	}
}
