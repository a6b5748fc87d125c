package it.velrotix.procint.workflow.gui.swing.action;

import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Host stand-in: ExportDbToDesignSpaceAction, which would copy the edited node's design database into the project's
 * design space; this stand-in host has no design space, so the action stays disabled.
 */
public class ExportDbToDesignSpaceAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	public ExportDbToDesignSpaceAction(DefaultNodeConfigurationEditor<?> editor)
	{
		super("Export to Design Space");
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e)
	{
	}
}
