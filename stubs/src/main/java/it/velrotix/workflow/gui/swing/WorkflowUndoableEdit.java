package it.velrotix.workflow.gui.swing;

import it.velrotix.workflow.Edge;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Host stand-in: WorkflowUndoableEdit, one named change of a workflow model, prepared before the
 * change; undo takes back the nodes and edges added to the model since.
 */
public class WorkflowUndoableEdit extends AbstractUndoableEdit
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final WorkflowGeometry geometry;
	private final List<Node> nodesBefore;
	private final List<Edge> edgesBefore;

	public WorkflowUndoableEdit(String name, WorkflowModel model)
	{
		this.name = name;
		this.geometry = model.getWorkflowGeometry();
		this.nodesBefore = new ArrayList<Node>(geometry.getNodes());
		this.edgesBefore = new ArrayList<Edge>(geometry.getEdges());
	}

	@Override
	public String getPresentationName()
	{
		return name;
	}

	@Override
	public void undo()
	{
		super.undo();
		geometry.getNodes().retainAll(nodesBefore);
		geometry.getEdges().retainAll(edgesBefore);
	}
}
