package it.velrotix.workflow.gui.swing;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/** Host stand-in: UndoableStringCellEditor, a text cell editor whose committed edit joins the workflow editor's undo history. */
public class UndoableStringCellEditor extends DefaultCellEditor
{
	private static final long serialVersionUID = 1L;

	private final WorkflowEditor workflowEditor;
	private final String editName;

	/** @param editName the name of the edit in the undo history */
	public UndoableStringCellEditor(WorkflowEditor workflowEditor, String editName)
	{
		super(new JTextField());
		this.workflowEditor = workflowEditor;
		this.editName = editName;
	}

	/** The table takes the value while the edit is being recorded. */
	@Override
	public boolean stopCellEditing()
	{
		WorkflowUndoableEdit edit = workflowEditor.prepareUndoableEdit(editName);
		boolean stopped = super.stopCellEditing();
		workflowEditor.commitUndoableEdit(edit);
		return stopped;
	}
}
