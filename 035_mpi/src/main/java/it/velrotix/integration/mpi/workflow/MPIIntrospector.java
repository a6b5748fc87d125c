/*
 * Extends the generic introspector for MPI nodes with an injection-chooser mode. The two-argument
 * constructor turns that mode on and gathers injection points, input nodes and a node-to-point
 * map, either from one parameter property or from the double[] data nodes on the MPI node's other
 * input connector. In that mode refreshIntrospection starts the process, and performIntrospection
 * runs the introspection job and replaces connectionsMap with the map held by the returned
 * MPIJobBean. parseXMLIntro is skipped in that mode. updateWorkflow then reads connectionsMap to
 * clear old injection ports, create or reuse VectorInputNodes, place and connect the new ones, and
 * add one port per injection point.
 */
package it.velrotix.integration.mpi.workflow;

import it.velrotix.integration.mpi.MPIUtils;
import it.velrotix.integration.mpi.job.MPIJobBean;
import it.velrotix.integration.mpi.props.MPIParameterProperty;
import it.velrotix.integration.mpi.props.MPIPort;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionPoint;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.MPIInjectionNode;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.vectorinput.workflow.VectorInputNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelInterface;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MPIIntrospector extends Introspector<MPINode> {

	// //////////////////////////////////////////////////////////////////////////////////////
	// MPI XML PARAMETER FILE ELEMENT ATTRIBUTE
	// //////////////////////////////////////////////////////////////////////////////////////
	public static final String ELEMENT_TYPE_ATTR = "element_type";

	public static final String WTAB_KEY = "wtab";
	public static final String TSET_KEY = "tset";
	public static final String UITA_KEY = "uita";
	public static final String TCOD_KEY = "tcod";

	public static final String PARAMETER_ICON = "parameter";
	public static final String RESULT_ICON = "result";

	private static final String MESSAGE_MPI_STARTING = MPINodeManager
			.getString("mpi.injection.message.view.starting");

	/**
	 * Only the two-argument constructor sets this flag. It selects the chooser branches in
	 * refreshIntrospection, parseXMLIntro and performIntrospection.
	 */
	boolean injectionChooser = false;

	/**
	 * These collections are filled only by the two-argument constructor. With the one-argument
	 * constructor they stay null, and the getters return null.
	 */
	private HashMap<String, MPIInjectionPoint> injectionPoints;
	private ArrayList<MPIInjectionNode> inputNodes;
	private HashMap<MPIInjectionNode, MPIInjectionPoint> connectionsMap;
	/**
	 * Holds the MPIPort built from the single property, or null when every data node was scanned.
	 */
	private Object connectedObject;

	public MPIIntrospector(MPINode node) throws Exception {
		super(node);
	}

	public MPIIntrospector(MPINode mpiNode, MPIParameterProperty prop) throws Exception {
		super(mpiNode);
		abortEnabled = false;
		injectionChooser = true;

		injectionPoints = new HashMap<String, MPIInjectionPoint>();
		inputNodes = new ArrayList<MPIInjectionNode>();
		connectionsMap = new HashMap<MPIInjectionNode, MPIInjectionPoint>();

		if (prop != null) {
			// Single property
			MPIPort mpiPort = new MPIPort(prop.getValue());
			connectedObject = mpiPort;

			// injectionPoints is keyed by port name, so two ports with the same name keep only the
			// last point put.
			if (mpiPort != null && mpiPort.isInjectionPoint()) {
				connectionsMap.put(new MPIInjectionNode(prop.getKey()),
						mpiPort.getInjectionPoint());
				injectionPoints.put(mpiPort.getName(),
						mpiPort.getInjectionPoint());
				inputNodes.add(new MPIInjectionNode(prop.getKey()));
			}
		} else {
			// All vector data nodes connected to the MPI node
			connectedObject = null;

			// Only DataNodes carrying double[] are scanned. Scalar Double inputs, which MPINode
			// also accepts, are never offered here.
			for (Node node : mpiNode.getInNodes(mpiNode.getOtherInputConnector())) {
				if (node instanceof DataNode
						&& ((DataNode) node).getDataType().equals(double[].class)) {
					MPIPort mpiPort = (MPIPort) mpiNode.getPort(
							1, node.getIdObj());

					// A node with no port yet is listed as an input but left out of the map. A
					// node whose port is not an injection point is left out of both.
					if (mpiPort != null) {
						if (mpiPort.isInjectionPoint()) {
							connectionsMap
									.put(new MPIInjectionNode((DataNode) node),
											mpiPort.getInjectionPoint());
							injectionPoints.put(mpiPort.getName(),
									mpiPort.getInjectionPoint());

							inputNodes.add(new MPIInjectionNode((DataNode) node));
						}
					} else {
						inputNodes.add(new MPIInjectionNode((DataNode) node));
					}
				}
			}
		}
	}

	protected void checkFiles(Logger logger) throws FileNotFoundException {

		// The checks run only in LOCAL_MODE. The files are checked in a fixed order, and the first
		// one missing throws with its label as the message, so only one missing file is reported
		// per call.
		if (helper.getExecutionMode() == JobDispatcher.ExecutionMode.LOCAL_MODE) {
			File file = MPINodeManager.getNodePreferences().getMPIInstallDir();
			if (file == null || !file.exists()) {
				throw new FileNotFoundException(MPIUtils.MPI_INSTALL_DIR_LABEL);
			}
			file = MPINodeManager.getNodePreferences().getSynergyFile();
			if (file == null || !file.exists()) {
				throw new FileNotFoundException(MPIUtils.MPI_SYNERGY_EXE_LABEL);
			}
			file = MPINodeManager.getNodePreferences().getPROCFile();
			if (file == null || !file.exists()) {
				throw new FileNotFoundException(MPIUtils.MPI_PROC_DAT_LABEL);
			}
			file = MPINodeManager.getNodePreferences().getTCODFile();
			if (file == null || !file.exists()) {
				throw new FileNotFoundException(MPIUtils.MPI_TCODES_DAT_LABEL);
			}
			file = MPINodeManager.getNodePreferences().getTSETFile();
			if (file == null || !file.exists()) {
				throw new FileNotFoundException(MPIUtils.MPI_TSET_DAT_LABEL);
			}
		}
	}

	/**
	 * The getters return the live fields, so a caller that changes a collection also changes what
	 * updateWorkflow reads.
	 */
	public HashMap<String, MPIInjectionPoint> getInjectionPoints() {
		return injectionPoints;
	}

	public ArrayList<MPIInjectionNode> getInputNodes() {
		return inputNodes;
	}

	public HashMap<MPIInjectionNode, MPIInjectionPoint> getConnectionsMap() {
		return connectionsMap;
	}

	public Object getConnectedObject() {
		return connectedObject;
	}

	public boolean isInjectionChooser() {
		return injectionChooser;
	}

	@Override
	protected void refreshIntrospection(Logger logger) throws Exception {
		if (isInjectionChooser()) {
			logger.info("Forcing local execution");
			// initProcess runs before performIntrospection because the chooser branch of
			// performIntrospection works on process.
			initProcess(logger);
			logger.info(MESSAGE_MPI_STARTING);
			performIntrospection(logger);
		} else {
			super.refreshIntrospection(logger);
		}
	}

	@Override
	protected void parseXMLIntro() throws Exception {
		// In chooser mode the result comes from the job bean rather than from the introspection
		// XML, so the parse is skipped.
		if (!isInjectionChooser()) {
			super.parseXMLIntro();
		}
	}

	@Override
	protected void performIntrospection(Logger logger) throws Exception,
			IOException, ParserConfigurationException, SAXException {
		if (isInjectionChooser()) {
			// run the introspection job
			process.introspectJob();

			// read the chosen connections from the job result
			IntegrationJobBean resultBean = process.getJobBean();

			// The map built in the constructor is replaced here. The cast throws
			// ClassCastException if the job bean is not an MPIJobBean. A null map makes
			// updateWorkflow return without edits.
			connectionsMap = ((MPIJobBean)resultBean).getConnectionsMap();
		}
		else
		{
			super.performIntrospection(logger);
		}
		
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// WORKFLOW EDIT METHODS
	// //////////////////////////////////////////////////////////////////////////////////////

	public void updateWorkflow() {
		// Any exception is printed and swallowed. A failure partway through the loop leaves the
		// nodes and ports edited before it in place.
		try {
			if (connectionsMap == null) {
				return;
			}

			WorkflowModelInterface wfModel = this.node
					.getWorkflowModel();

			// step counts only newly added nodes, so each one gets its own horizontal slot.
			int step = 0;

			// Old injection ports are removed first, so points dropped in the chooser do not
			// linger. Reused nodes get a fresh port from addPort below.
			removePortFromOtherNodes(wfModel, getNode());

			for (MPIInjectionNode injNode : connectionsMap.keySet()) {
				MPIInjectionPoint injPoint = connectionsMap.get(injNode);

				Node node = editVectorInput(wfModel, injPoint, injNode);

				// A node that already exists in the geometry is neither re-added nor reconnected;
				// it only gets new bounds and a new port.
				if (!wfModel.getWorkflowGeometry().containsNode(node)) {
					// create and add a new node to the workflow
					addInputNode(wfModel, node, step++);

					// add the connection
					addConnection(wfModel, node, injPoint);
				}

				// add the injection point to the port list
				addPort(injPoint, node);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Remove the previous injection points
	 * 
	 * @param wfModel
	 * 
	 * @param mpiNode
	 */
	private void removePortFromOtherNodes(WorkflowModelInterface wfModel,
			MPINode mpiNode) {
		// Only ports flagged as injection points are removed from index 1; ordinary parameter
		// ports stay.
		for (Node node : mpiNode.getInNodes(mpiNode.getOtherInputConnector())) {
			if (node instanceof DataNode) {
				MPIPort mpiPort = (MPIPort) mpiNode.getPort(
						1, node.getIdObj());
				if (mpiPort != null && mpiPort.isInjectionPoint()) {
					mpiNode.removePort(1, node
							.getIdObj());
				}
			}
		}
	}

	private final static String MESSAGE_DEFAULT_NODE_DESC = MPINodeManager
			.getString("mpi.injection.node.desc");

	/**
	 * Edits a vectorInput node
	 * 
	 * @param wfModel
	 * @param injPoint
	 * @param node
	 * @return the new or existing node
	 * @throws WorkflowModelVetoException
	 */
	private Node editVectorInput(WorkflowModelInterface wfModel,
			MPIInjectionPoint injPoint, MPIInjectionNode node)
			throws WorkflowModelVetoException {
		// Typed as Object because a lookup by name may return a node that is not a
		// VectorInputNode.
		Object vectorNode;

		if (node.isNew()) {
			// create a new vectorInputNode
			vectorNode = new VectorInputNode(wfModel.getWorkflowGeometry(), 0,
					0, 0);

			String baseName = getSafeName(node.getName());
			String nodeName = baseName;

			int i = 0;

			// Example: "Pt 1" becomes "Pt_1"; if "Pt_1" is taken, the loop tries "Pt_10", then
			// "Pt_11", and so on, because the first suffix is 0.
			while (wfModel.getWorkflowGeometry().getNodeFromName(nodeName) != null) {
				nodeName = baseName + i;
				++i;
			}

			((Node) vectorNode).setName(nodeName);

			((Node) vectorNode).setDescription(MESSAGE_DEFAULT_NODE_DESC);
		} else {
			// select the node with the same name
			vectorNode = wfModel.getWorkflowGeometry().getNodeFromName(
					node.getName());
		}

		// Dimension 0 takes the X range, 1 the Y range and 2 the Z range. Element 0 of each range
		// is passed as the first bound and element 1 as the second. A node of any other type keeps
		// its settings.
		if (vectorNode instanceof VectorInputNode) {
			((VectorInputNode) vectorNode).setSize(3);
			((VectorInputNode) vectorNode).setBounds(0, injPoint.getXRange()[0],
					injPoint.getXRange()[1]);
			((VectorInputNode) vectorNode).setBounds(1, injPoint.getYRange()[0],
					injPoint.getYRange()[1]);
			((VectorInputNode) vectorNode).setBounds(2, injPoint.getZRange()[0],
					injPoint.getZRange()[1]);
		}

		return (Node) vectorNode;
	}

	/**
	 * Places the input node next to the MPI node and adds it to the workflow
	 * 
	 * @param wfModel
	 * @param node
	 * @param step
	 */
	private void addInputNode(WorkflowModelInterface wfModel, Node node,
			int step) {

		// Example: with the MPI node at (500,300), step 0 goes to (440,240) and step 1 to
		// (380,240), so new nodes form a row 60 apart, one row above the MPI node.
		node.setX(getNode().getX() - 60 * (step + 1));
		node.setY(getNode().getY() - 60);

		try {
			wfModel.addNode(node);
			// The orientation is set only if the add is not vetoed; a veto skips it silently.
			node.setOrientation(0, false);
		} catch (WorkflowModelVetoException ex) {
			// do nothing
		}
	}

	/**
	 * Connects the input node to the MPI node
	 * 
	 * @param wfModel
	 * @param inputNode
	 * @param injPoint
	 */
	private void addConnection(WorkflowModelInterface wfModel, Node inputNode,
			MPIInjectionPoint injPoint) {
		try {
			// Output connector 2 of the input node is joined to input connector 1 of the MPI node.
			// A veto is ignored, so the node may stay unconnected.
			wfModel.addEdge(inputNode.getConnector(2), getNode().getConnector(1));
		} catch (WorkflowModelVetoException ex) {
			// do nothing
		}
	}

	/**
	 * Adds the properties port
	 * 
	 * @param injPoint
	 * @param inputNode
	 */
	private void addPort(MPIInjectionPoint injPoint, Node inputNode) {
		// Port index 1 is the input-port slot that removePortFromOtherNodes and MPINode.validate
		// also use, keyed by the input node's id.
		MPIPort port = new MPIPort(injPoint);
		getNode().addPort(1, inputNode
				.getIdObj(), port);
	}

	private String getSafeName(String name) {

		String result = name;

		if (name.length() != name.trim().length()) {
			result = result.trim();
		}

		// The letter test and the replace loop read the untrimmed name. For example, " 1a" trims
		// to "1a", fails the letter test on the leading space and becomes "INJ_PNT_1a". An empty
		// name throws at charAt(0).
		if (!Character.isLetter(name.charAt(0))) {
			result = "INJ_PNT_" + result;
		}

		for (char ch : name.toCharArray()) {
			// Each character outside letters, digits and '_' is replaced everywhere in the result.
			// For example, "a-b.c" becomes "a_b_c".
			if (!Character.isLetterOrDigit(ch) && ch != '_') {
				result = result.replace(ch, '_');
			}
		}

		return result;
	}
}
