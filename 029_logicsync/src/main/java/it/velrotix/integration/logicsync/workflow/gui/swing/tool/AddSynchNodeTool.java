/*
 * Canvas tool that places a linked pair of sync nodes, a start and an end, as one undoable step,
 * either on a mouse release or when its transferable is dropped on a canvas. Both routes call
 * undoableAddNode, which opens an undoable edit, runs addNode, and then commits the edit or undoes
 * it on any exception. addNode creates both nodes in the canvas's subsystem, adds them to the
 * model, and records each node's id as the other's companion. Both node managers hand out this
 * tool, so either one always adds the whole pair.
 */
package it.velrotix.integration.logicsync.workflow.gui.swing.tool;

import it.velrotix.integration.logicsync.workflow.SyncEndNode;
import it.velrotix.integration.logicsync.workflow.SyncStartNode;
import it.velrotix.integration.logicsync.workflow.library.SyncStartNodeManager;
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

public class AddSynchNodeTool extends AbstractWorkflowTool {

    /**
     * The undoable edit label and the veto message are read from the start node manager's bundle,
     * whichever manager built the tool.
     */
    private final static String UNDOABLE_ADD_NODE = SyncStartNodeManager.getString("logicsync.start.label.insert.node");

    private final static String NODE_CREATION_VETOED = SyncStartNodeManager.getString("logicsync.start.error.insert.node.vetoed");

    public AddSynchNodeTool(WorkflowEditor workflowEditor, NodeManager nodeManager) {
        // The icon and name shown for the tool come from the manager passed in, which can be
        // either the start or the end manager.
        super(workflowEditor, nodeManager.getToolBarSmallIcon(), nodeManager.getDescriptorName());
    }

    public void processMouseReleased(WorkflowPane workflowPane, MouseEvent evt) {
        // A release in a read-only project or with the right button does nothing.
        if (workflowEditor.getActiveWorkflowProject().isEditable() && !SwingUtilities.isRightMouseButton(evt)) {
            WorkflowCanvas canvas = workflowPane.getWorkflowCanvas();
            canvas.clearSelection();
            undoableAddNode(canvas, evt.getPoint());
            
            // Holding Ctrl keeps this tool selected so more pairs can be placed; without it
            // resetCurrentTool is called after one pair.
            if (!evt.isControlDown()) {
                getWorkflowEditor().resetCurrentTool();
            }
        }
    }

    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    private void addNode(WorkflowCanvas canvas, Point2D componentLocation) throws WorkflowModelVetoException {

        // A workflow node is associated with a subsystem
        int subsystem = canvas.getSubsystemId();
        WorkflowModel model = canvas.getWorkflowModel();
        
        // the node position is expressed in Canvas space
        Point2D point = canvas.toCanvasPoint2D(componentLocation);
        // The cast truncates, so a canvas point of (120.7, 80.2) gives a start node at (120, 80)
        // and an end node 50 units right and down, at (170, 130).
        int x = (int) point.getX();
        int y = (int) point.getY();

        SyncStartNode syncStartNode = new SyncStartNode(model.getWorkflowGeometry(), subsystem, x,        y);
        SyncEndNode syncEndNode   = new SyncEndNode(  model.getWorkflowGeometry(), subsystem, x + 50, y + 50);

        // The start node is added first; if adding the end node is vetoed, the start node stays in
        // the model until the caller undoes the edit.
        model.addNode(syncStartNode);
        model.addNode(syncEndNode);

        // supply the companionID to each node
        syncStartNode.setCompanionID(syncEndNode.getIdObj());
        syncEndNode.setCompanionID(syncStartNode.getIdObj());
    }

    private void undoableAddNode(WorkflowCanvas canvas, Point2D componentLocation) {
        // The edit is prepared before any model change, so a single commit or undo covers both
        // nodes.
        WorkflowUndoableEdit undoableEdit = getWorkflowEditor().prepareUndoableEdit(UNDOABLE_ADD_NODE);

        try {
            addNode(canvas, componentLocation);
            getWorkflowEditor().commitUndoableEdit(undoableEdit);
        } catch (WorkflowModelVetoException ex) {
            // On a veto the message is used as both the dialog title and the body, and then the
            // partial change is undone.
            JOptionPane.showMessageDialog(canvas, NODE_CREATION_VETOED, NODE_CREATION_VETOED, JOptionPane.INFORMATION_MESSAGE);
            undoableEdit.undo();
        } catch (Exception ex) {
            // Any other failure is logged at INFO level with its stack trace and rolled back the
            // same way, and no dialog is shown.
            Logger.getLogger(this.getClass().getPackage().getName()).log(Level.INFO, ex.getMessage(), ex);
            undoableEdit.undo();
        }
    }

    public Transferable getTransferable() {
        return new AddNodeToolTransferable();
    }

   public class AddNodeToolTransferable implements Transferable {

        public DataFlavor[] getTransferDataFlavors() {
            // Offers one flavor built from WorkflowTransfer.MIME_TYPE; if the class it names
            // cannot be loaded, an empty array is returned and nothing is offered.
            DataFlavor[] flavours = new DataFlavor[1];
            String mimeType = WorkflowTransfer.MIME_TYPE;
            try {
                flavours[0] = new DataFlavor(mimeType);
            } catch (ClassNotFoundException cnfe) {
                flavours = new DataFlavor[0];
            }
            return flavours;
        }

        public boolean isDataFlavorSupported(DataFlavor flavour) {
            // Matches only JVM-local object references whose representation class can hold a
            // WorkflowTransfer.
            return "application".equals(flavour.getPrimaryType()) &&
                    "x-java-jvm-local-objectref".equals(flavour.getSubType()) &&
                    flavour.getRepresentationClass().isAssignableFrom(WorkflowTransfer.class);
        }

        public Object getTransferData(DataFlavor flavour)
                throws UnsupportedFlavorException, IOException {
            if (!isDataFlavorSupported(flavour)) {
                throw new UnsupportedFlavorException(flavour);
            }
            // Each call returns a new action bound to this tool instance.
            return new AddNodeAction();
        }
    }

    public class AddNodeAction implements WorkflowTransfer {

        public WorkflowEditor getWorkflowEditor() {
            return AddSynchNodeTool.this.getWorkflowEditor();
        }

        /**
         * On a drop the project's editable flag is not checked and the current tool is not reset,
         * unlike the mouse release path.
         */
        public void performTransfer(WorkflowCanvas canvas, Point location) {
            canvas.clearSelection();
            undoableAddNode(canvas, location);
        }
    }
}
