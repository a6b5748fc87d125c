package it.velrotix.workflow.gui.swing;

import it.velrotix.util.props.gui.swing.OptionsPropertiesDialog;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.WorkflowProject;
import it.velrotix.workflow.library.NodeLibrary;

import javax.swing.JPanel;
import javax.swing.undo.UndoManager;

/**
 * Host stand-in: WorkflowEditor of the workflow platform, the panel editing one workflow model, with its preferences
 * dialog. Dialogs opened over it look for the window holding it.
 */
public class WorkflowEditor extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final WorkflowModel workflowModel;
	private final OptionsPropertiesDialog preferencesDialog;
	/** The project of the workflow; the start opens every workflow for editing. */
	private final WorkflowProject activeWorkflowProject = new WorkflowProject(true);
	private final UndoManager undoManager = new UndoManager();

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

	public WorkflowProject getActiveWorkflowProject()
	{
		return activeWorkflowProject;
	}

	/** Goes back to the default tool; this stand-in editor has no tool palette, so its tool is always the default one. */
	public void resetCurrentTool()
	{
	}

	/** @return an edit of that name that takes back what is added to the workflow from now on */
	public WorkflowUndoableEdit prepareUndoableEdit(String name)
	{
		return new WorkflowUndoableEdit(name, workflowModel);
	}

	/** Puts the edit in the editor's undo history. */
	public void commitUndoableEdit(WorkflowUndoableEdit edit)
	{
		undoManager.addEdit(edit);
	}
}
