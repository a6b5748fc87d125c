/*
 * Toolbar tool that places a linked pair of queue start and end nodes on a workflow canvas, either
 * on mouse release or through a drag-and-drop transfer. Both paths call undoableAddNode, which
 * wraps addNode in one undoable edit and undoes it on any exception. addNode puts the start node
 * at the given point and the end node 50 canvas units right and down, adds both to the model, and
 * sets each node's companion id to the other. The transferable returns an AddNodeAction that
 * reuses this same add logic.
 */
package it.velrotix.integration.logicqueue.workflow.gui.swing.tool;

import it.velrotix.integration.logicqueue.workflow.QueueEndNode;
import it.velrotix.integration.logicqueue.workflow.QueueStartNode;
import it.velrotix.integration.logicqueue.workflow.library.QueueStartNodeManager;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.WorkflowPane;
import it.velrotix.workflow.gui.swing.WorkflowTransfer;
import it.velrotix.workflow.gui.swing.WorkflowUndoableEdit;
import it.velrotix.workflow.gui.swing.tool.AbstractWorkflowTool;
import it.velrotix.workflow.library.NodeManager;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class AddQueueNodeTool extends AbstractWorkflowTool {

    private static final String UNDOABLE_ADD_NODE = QueueStartNodeManager.getString("logicqueue.start.label.insert.node");
    private static final String NODE_CREATION_VETOED = QueueStartNodeManager.getString("logicqueue.start.error.insert.node.vetoed");

    public AddQueueNodeTool(WorkflowEditor workflowEditor, NodeManager nodeManager)  {
        super(workflowEditor, nodeManager.getToolBarSmallIcon(), nodeManager.getDescriptorName());
    }

    /**
     * Nothing happens unless the active project is editable. A right-button release adds no nodes.
     */
    public void processMouseReleased(WorkflowPane workflowPane, MouseEvent evt) {
        if (workflowEditor.getActiveWorkflowProject().isEditable()) {
            if (!SwingUtilities.isRightMouseButton(evt)) {
                WorkflowCanvas canvas = workflowPane.getWorkflowCanvas();
                canvas.clearSelection();
                undoableAddNode(canvas, evt.getPoint());
            }
            // With Ctrl held, the tool stays current so more pairs can be placed; otherwise
            // resetCurrentTool is called.
            if (!evt.isControlDown()) {
                getWorkflowEditor().resetCurrentTool();
            }
        }
    }

    private void addNode(WorkflowCanvas canvas, Point2D componentLocation)
            throws WorkflowModelVetoException {
        WorkflowModel model = canvas.getWorkflowModel();
        int subsystem = canvas.getSubsystemId();
        // The point is converted from component to canvas coordinates and then cut to int; for
        // example, 120.7 becomes 120.
        Point2D point = canvas.toCanvasPoint2D(componentLocation);
        int x = (int) point.getX();
        int y = (int) point.getY();

        QueueStartNode queueStartNode = new QueueStartNode(model.getWorkflowGeometry(), subsystem, x, y);
        // The end node sits 50 units right and 50 down from the start; a start at (120, 80) puts
        // the end at (170, 130).
        QueueEndNode queueEndNode = new QueueEndNode(model.getWorkflowGeometry(), subsystem, x + 50, y + 50);

        model.addNode(queueStartNode);
        model.addNode(queueEndNode);

        // The two nodes are linked in both directions, which lets the end node's editor reach the
        // start node's queue length through its companion.
        queueStartNode.setCompanionID(queueEndNode.getIdObj());
        queueEndNode.setCompanionID(queueStartNode.getIdObj());
    }

    private void undoableAddNode(WorkflowCanvas canvas, Point2D componentLocation) {
        // The edit is prepared before any change to the model, so both node additions and the
        // links are committed or undone as one step.
        WorkflowUndoableEdit undoableEdit =
                getWorkflowEditor().prepareUndoableEdit(UNDOABLE_ADD_NODE);
        try {
            addNode(canvas, componentLocation);
            getWorkflowEditor().commitUndoableEdit(undoableEdit);
        } catch (WorkflowModelVetoException ex) {
            JOptionPane.showMessageDialog(canvas, NODE_CREATION_VETOED, NODE_CREATION_VETOED,
                    JOptionPane.INFORMATION_MESSAGE);
            // A veto can come after the start node is already added; undoing removes that partial
            // change.
            undoableEdit.undo();
        } catch (Exception ex) {
            // Other failures show no dialog: they are logged at INFO under this class's package
            // name and then undone.
            Logger.getLogger(this.getClass().getPackage().getName()).log(Level.INFO, ex.getMessage(), ex);
            undoableEdit.undo();
        }
    }

    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    public Transferable getTransferable() {
        return new AddNodeToolTransferable();
    }

    public class AddNodeToolTransferable implements Transferable {
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // Offers a single flavor built from WorkflowTransfer.MIME_TYPE, or an empty array if
            // that flavor's class cannot be loaded.
            DataFlavor[] flavors = new DataFlavor[1];
            String mimeType = WorkflowTransfer.MIME_TYPE;
            try {
                flavors[0] = new DataFlavor(mimeType);
            } catch (ClassNotFoundException cnfe) {
                flavors = new DataFlavor[0];
            }

            return flavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Accepts only JVM-local object-reference flavors whose representation class can hold
            // a WorkflowTransfer.
            return "application".equals(flavor.getPrimaryType()) &&
                    "x-java-jvm-local-objectref".equals(flavor.getSubType()) &&
                    flavor.getRepresentationClass().isAssignableFrom(WorkflowTransfer.class);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
                                                                IOException {
            // Unsupported flavors are rejected before any action is created.
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }

            // Each call returns a new action tied to this tool instance.
            return new AddNodeAction();
        }
    }

    public class AddNodeAction implements WorkflowTransfer {
        public WorkflowEditor getWorkflowEditor() {
            return AddQueueNodeTool.this.getWorkflowEditor();
        }

        /**
         * A drop follows the same path as a click: it clears the selection, then adds the pair at
         * the drop location as one undoable edit.
         */
        public void performTransfer(WorkflowCanvas canvas, Point location) {
            canvas.clearSelection();
            undoableAddNode(canvas, location);
        }
    }
}
