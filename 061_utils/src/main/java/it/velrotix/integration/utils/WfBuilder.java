/*
 * Builds a default integration workflow around an application node inside the workflow editor. The
 * constructor gathers the editor, graphical node, model and node library from the configuration
 * editor. It then calls the subclass hooks addApplications and introspectApplication before
 * createWorkflow. createWorkflow hands a task to the Swing event thread. That task adds a start
 * node and an end node if none exist, places the subclass's input and output nodes in two rows,
 * and lets the subclass connect them. The nodes map and the placement cursors are shared between
 * that task and the add methods.
 */
package it.velrotix.integration.utils;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.procint.workflow.ExitNode;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.procint.workflow.OutputNode;
import it.velrotix.util.Resources;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.tool.WorkflowTool;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.NodeManager;

import java.awt.geom.Point2D;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * Abstract coder base-supplier for a parametrized integration solution.
 * </p>
 * 
 */
public abstract class WfBuilder {

	/**
	 * Localized message texts, loaded once at class initialization from the shared resource
	 * bundle.
	 */
	public static final String ERROR_NAME_ALREADY_ASSIGNED = Resources.shared.getString("wizard.workspace.ERROR_NAME_ALREADY_ASSIGNED");
	
	public static final String ERROR_ILLEGAL_NAME = Resources.shared.getString("wizard.workspace.ERROR_ILLEGAL_NAME");
	
	public static final String ERROR_ILLEGAL_CHARACTERS = Resources.shared.getString("wizard.workspace.ERROR_ILLEGAL_CHARACTERS");
	
	public static final String ERROR_NAME_TOO_SHORT = Resources.shared.getString("wizard.workspace.ERROR_NAME_TOO_SHORT");
	
	public static final String ERROR_NAME_TOO_LONG = Resources.shared.getString("wizard.workspace.ERROR_NAME_TOO_LONG");
	
	public static final String OK = Resources.shared.getString("wizard.workspace.OK");
	
	public static final String MESSAGE1 = Resources.shared.getString("wizard.logger.MESSAGE1");
	
	public static final String MESSAGE2 = Resources.shared.getString("wizard.logger.MESSAGE2");
	
	public static final String MESSAGE3 = Resources.shared.getString("wizard.logger.MESSAGE3");
	
	public static final String MESSAGE4 = Resources.shared.getString("wizard.logger.MESSAGE4");
	
	public static final String DONE = Resources.shared.getString("wizard.logger.DONE");
	
	public static final String CLOSE = Resources.shared.getString("wizard.logger.CLOSE");
	
	/**
	 * Horizontal step between neighbouring I/O nodes, and also the end node's offset from the
	 * application node.
	 */
	protected static final int DELTA_X = 60;

    protected static final int DELTA_Y = 0;

    protected static final int INPUT_START_X = 100;

    protected static final int INPUT_START_Y = 40;

    protected static final int OUTPUT_START_X = 100;

    protected static final int OUTPUT_START_Y = 430;

    private static final int SCHEDULER_START_X = 30;

    private static final int SCHEDULER_START_Y = 230;

    protected static final int APPLICATION_START_X = 260;

    protected static final int APPLICATION_START_Y = 230;

    private static final int END_START_X = 360;

    private static final int END_START_Y = 230;

    /**
     * Placement cursors for the next input and output node; createWorkflow resets them to the
     * start constants on every run, so repeated runs lay out their rows from the same origin.
     */
    protected int inputX = 0;

    protected int inputY = 0;

    protected int outputX = 0;

    protected int outputY = 0;

    /**
     * Set from createIONodes inside createWorkflow and null before that; the add methods remove
     * vetoed nodes from it, so createConnections sees only nodes that entered the model.
     */
    private HashMap<String, Node> nodes;

    protected WorkflowModel wfModel;

    protected GNode gnode;

    protected GridApplicationNode applicationNode;

    private final NodeLibrary nodeLibrary;

    protected final WorkflowEditor workflowEditor;
    
    protected DefaultNodeConfigurationEditor<? extends Node> gnodeEditor;

    /**
     * The three hooks run in this fixed order from the constructor, before any subclass field
     * initializers execute, so their implementations can't rely on subclass fields set by
     * initializers or by the subclass constructor body.
     */
    public WfBuilder(Object[] args, DefaultNodeConfigurationEditor<? extends Node> gnodeEditor) throws Exception {
    	this.gnodeEditor = gnodeEditor;
    	gnode = gnodeEditor.getGnode();
        wfModel = gnode.getWorkflowModel();
        nodeLibrary = wfModel.getWorkflowGeometry().getNodeLibrary();
        workflowEditor = gnodeEditor.getWorkflowEditor();
        addApplications();
        introspectApplication(args);
        createWorkflow();
    }

    protected abstract void introspectApplication(Object[] args);

    protected abstract void createConnections(HashMap<String, Node> nodes)
	    throws WorkflowModelVetoException;

    protected abstract HashMap<String, Node> createIONodes();

    /**
     * The task is a Thread object that is never started here; it serves only as the Runnable given
     * to SwingUtils.runInEventDispatchThread, so the model is edited on the event thread. Its
     * steps run in this order: start node, end node, I/O nodes, connections, then a resize of the
     * graphical node.
     */
    public void createWorkflow() {
	Thread createWfThread = new Thread("createWorkflow") {
		@Override
		public void run() {
		    try {
			inputX = INPUT_START_X;
			inputY = INPUT_START_Y;
			outputX = OUTPUT_START_X;
			outputY = OUTPUT_START_Y;
			addStartNode();
			addEndNode();

			nodes = createIONodes();

			// HashMap iteration order is unspecified, so the left-to-right order of I/O nodes does
			// not follow key order. The loop walks a copy, since a vetoed node is dropped from nodes.
			for (Node node : new ArrayList<Node>(nodes.values())) {
			    if (node instanceof InputNode) {
			    	addInputNode((InputNode) node);
			    } else if (node instanceof OutputNode) {
			    	addOutputNode((OutputNode) node);
			    }
			}

			// A veto here skips the resize below; the outer handler catches and prints it.
			createConnections(nodes);

			try {
			    if (gnode != null) {
			    	gnode.updateGNodeSize();
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    } catch (WorkflowModelVetoException ex) {
			ex.printStackTrace();
		    }
		}
	    };
	try {
	    SwingUtils.runInEventDispatchThread(createWfThread);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	} catch (InvocationTargetException e) {
	    e.printStackTrace();
	}
    }

    protected abstract void addApplications();

    /**
     * A start node is added only if the geometry has none. It is placed by simulating a click of
     * the library's add tool at (30, 230), then found again by scanning the nodes, since the tool
     * call returns nothing. Its connector 2 is joined to connector 0 of applicationNode, which
     * must already be set; any failure is printed and ignored.
     */
    public void addStartNode() {
		boolean addStart = true;
	
		for (Node node : wfModel.getWorkflowGeometry().getNodes()) {
		    if (node.isStartNode()) {
		    	addStart = false;
		    	break;
		    }
		}
	
		if (addStart) {
		    try {
			NodeManager startNodeManager = nodeLibrary.getDefaultStartNodeManager();
	
			int scheduler_x = SCHEDULER_START_X;
			int scheduler_y = SCHEDULER_START_Y;
	
			WorkflowTool wfTool = startNodeManager.getAddNodeTool(workflowEditor);
			wfTool.doClick(new Point2D.Double(scheduler_x, scheduler_y));
	
			Node startNode = getStartNode();
	
			if (startNode != null) {
			    wfModel.addEdge(startNode.getConnector(2), applicationNode.getConnector(0));
			}
		    } catch (Exception ex) {
		    	ex.printStackTrace();
		    }
		}
    }

    private Node getStartNode() {
		for (Node node : wfModel.getWorkflowGeometry().getNodes()) {
		    if (node.isStartNode()) {
		    	return node;
		    }
		}
		return null;
    }

    /**
     * Skipped if any ExitNode exists. The new node is created at (360, 230), joined from the
     * application's connector 2 to its own connector 0, then moved to the application's x plus 60:
     * an application at x 260 puts it at 320. Only a veto is caught here, so applicationNode must
     * not be null.
     */
    private void addEndNode() {
		boolean addEnd = true;
	
		for (Node node : wfModel.getWorkflowGeometry().getNodes()) {
		    if (node instanceof ExitNode) {
		    	addEnd = false;
		    	break;
		    }
		}
	
		if (addEnd) {
		    ExitNode endNode = new ExitNode(wfModel.getWorkflowGeometry(),
			    0, END_START_X, END_START_Y);
	
		    try {
		    	wfModel.addNode(endNode);
		    	wfModel.addEdge(applicationNode.getConnector(2), endNode.getConnector(0));
		    	endNode.setX(applicationNode.getX() + DELTA_X);
		    } catch (WorkflowModelVetoException ex) {
		    	ex.printStackTrace();
		    }
		}
    }

    /**
     * Inputs form one row at y = 40: x = 100, 160, 220, ... (DELTA_Y is 0). The cursor advances
     * even when addNode is vetoed; the vetoed node is dropped from nodes, so it is not connected.
     */
    protected void addInputNode(InputNode node){
    	node.setX(inputX);
        node.setY(inputY);
    	try {
		wfModel.addNode(node);
		node.setOrientation(0, false);
	    } catch (WorkflowModelVetoException ex) {
	    	ex.printStackTrace();
	    	nodes.values().remove(node);
	    }
    	
    	inputX += DELTA_X;
        inputY += DELTA_Y;
    }
    
	/**
	 * Outputs form one row at y = 430: x = 100, 160, 220, and so on; the cursor and veto handling
	 * work as in addInputNode.
	 */
	protected void addOutputNode(OutputNode node) {
    	node.setX(outputX);
        node.setY(outputY);
    	try {
		wfModel.addNode(node);
		node.setOrientation(0, false);
	    } catch (WorkflowModelVetoException ex) {
	    	ex.printStackTrace();
	    	nodes.values().remove(node);
	    }
    	
    	outputX += DELTA_X;
        outputY += DELTA_Y;
	}

}
