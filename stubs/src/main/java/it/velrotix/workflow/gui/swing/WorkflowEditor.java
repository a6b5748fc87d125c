package it.velrotix.workflow.gui.swing;

import it.velrotix.util.props.gui.swing.OptionsPropertiesDialog;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.library.NodeLibrary;

import javax.swing.JPanel;

/**
 * Host stand-in: WorkflowEditor of the workflow platform, the panel editing one workflow model, with its preferences
 * dialog. Dialogs opened over it look for the window holding it.
 */
public class WorkflowEditor extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final WorkflowModel workflowModel;
	private final OptionsPropertiesDialog preferencesDialog;

	/** @param preferencesDialog the preferences dialog, or null when there is none */
	public WorkflowEditor(WorkflowModel workflowModel, OptionsPropertiesDialog preferencesDialog)
	{
		this.workflowModel = workflowModel;
		this.preferencesDialog = preferencesDialog;
	}

	public WorkflowModel getWorkflowModel()
	{
		return workflowModel;
	}

	/** @return the library of the node managers of the workflow */
	public NodeLibrary getNodeLibrary()
	{
		return workflowModel.getWorkflowGeometry().getNodeLibrary();
	}

	public OptionsPropertiesDialog getPreferencesDialog()
	{
		return preferencesDialog;
	}
}
