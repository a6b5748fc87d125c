package it.velrotix.integration.utils.parameterchooser;

import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.procint.design.DesignInputVariable;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitNode;
import it.velrotix.util.StringUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Edge;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelInterface;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.WorkflowUtils;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.tool.WorkflowTool;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.NodeManager;
import it.velrotix.workflow.library.datanodes.interfaces.BufferInterface;
import it.velrotix.workflow.library.datanodes.interfaces.InputFileInterface;
import it.velrotix.workflow.library.datanodes.interfaces.OutputFileInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterInputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterOutputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ParametricNodeInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ScalarInputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ScalarOutputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.TransferVarInterface;
import it.velrotix.workflow.library.datanodes.interfaces.VectorInputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.VectorOutputInterface;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Support for workflow creation.
 */
public class WorkflowBuilder {

	private static final int TOTAL_DISPLACEMENT = 480;

	private static final int DEFAULT_PADDING = 120;

	private static final int SCHEDULER_START_X = 30;

	private static final int SCHEDULER_START_Y = 160;

	private final ApplicationNode applicationNode;
	private final WorkflowModelInterface wfModel;
	private final ArrayList<TreeLinker<?>> treeLinkerList;
	private static final String NAME_ALREADY_USED_LABEL = WorkflowUtils.getString("node.name.is.already.used");
	private final NodeLibrary nodeLibrary;
	private final WorkflowEditor workflowEditor;

	private final List<Edge> createdEdges = new ArrayList<Edge>();

	/**
	 * Constructor.
	 * 
	 * @param applicationNode the node to which the data nodes are linked to.
	 * @param treeLinkerList the linker that contains the list of variables created along the parser (to check for name
	 *        conflicts)
	 * @param workflowEditor the editor.
	 */
	public WorkflowBuilder(ApplicationNode applicationNode, ArrayList<TreeLinker<?>> treeLinkerList,
			WorkflowEditor workflowEditor) {
		this.applicationNode = applicationNode;
		// The model and node library come from the application node once, at construction. Later
		// calls always act on that model.
		this.wfModel = applicationNode.getWorkflowModel();
		this.workflowEditor = workflowEditor;
		nodeLibrary = this.wfModel.getWorkflowGeometry().getNodeLibrary();
		this.treeLinkerList = treeLinkerList;
	}

	/**
	 * Removes all the unallowed chars from a node name.
	 * 
	 * @param name the given name.
	 * @return the safe name.
	 */
	public String getSafeName(String name) {
		// Example: "  my-var.1 " is trimmed, its symbols become spaces ("my var 1"), and the
		// result is "my_var_1". "1abc" becomes "Var_1abc".
		String result = name;
		// Null or blank input returns "" without the "Var_" prefix.
		if (name == null || name.trim().isEmpty()) {
			return "";
		}
		if (name.length() != name.trim().length()) {
			// removes left and right whitespace
			result = result.trim();
		}
		// The loop walks the original characters, and replace() swaps every occurrence at once, so
		// repeated symbols are simply replaced again with no effect.
		for (char ch : result.toCharArray()) {
			if (!Character.isLetterOrDigit(ch) && ch != ' ') {
				result = result.replace(ch, ' ');
			}
		}
		// replaces internal whitespace with underscore
		result = result.trim().replace(' ', '_');
		// the name has to start with an alphabetic character, so we add "Var_" if needed
		if (!result.isEmpty() && !Character.isLetter(result.charAt(0))) {
			result = "Var_" + result;
		}
		return result;
	}

	/**
	 * Checks if a name is available.
	 * 
	 * @param name the name to be checked.
	 * @return true if the name is available.
	 */
	public boolean isNameAvailable(String name) {
		try {
			checkName(name);
			// If no exception we have a valid name
			return true;
		} catch (Exception e) {
			// Any exception, not only a name clash, counts as unavailable.
			return false;
		}
	}

	/**
	 * Checks if a name is already used (in the workflow or in the parser nodes list).
	 * 
	 * @param name the name to check.
	 * @throws IllegalArgumentException if the name is already used.
	 */
	public void checkName(String name) {
		checkName(name, null);
	}

	/**
	 * Checks if a name is already used (in the workflow or in the parser nodes list). Attention: accept also name equals
	 * to existing node name but with same id
	 * 
	 * @param name the name to check.
	 * @param originalDataNode the data node to which we want to assign the name.
	 * @throws IllegalArgumentException if the name is already used.
	 */
	public void checkName(String name, Node originalDataNode) {
		// check valid name
		if (wfModel.getWorkflowGeometry().getNodeFromName(name) != null) {
			// node exists with same name
			if ((originalDataNode != null
					&& wfModel.getWorkflowGeometry().getNodeFromName(name).compareTo(originalDataNode) == 0)) {
				// same node -> do nothing
			} else {
				throw new IllegalArgumentException(NAME_ALREADY_USED_LABEL);
			}
		}
		// Parser variables may not be in the workflow yet, but their names are still reserved.
		for (TreeLinker<?> treeLinker : treeLinkerList) {
			for (VarTreeNode varTreeNode : treeLinker.getAllVarNodes()) {
				if (varTreeNode.getName().equals(name)) {
					// other node with same name
					if ((originalDataNode != null && originalDataNode.compareTo(varTreeNode.getOriginalNode()) == 0)) {
						// same node -> do nothing
					} else {
						throw new IllegalArgumentException(NAME_ALREADY_USED_LABEL);
					}
				}
			}
		}
		DefaultWorkflowGeometry.checkNameIsLegal(name);
	}

	/**
	 * Computes the next free (standard) name that can be assigned to the node.
	 * 
	 * @param name the start string to search the nodes.
	 * @return the next free name.
	 */
	public String nextFreeName(String name) throws IllegalArgumentException {
		String prefix = name.trim();
		// An illegal base name throws IllegalArgumentException before any counter is tried.
		DefaultWorkflowGeometry.checkNameIsLegal(prefix);
		int offset = 0;
		// A numeric suffix after the last underscore becomes the starting counter. With a taken
		// "Var_3" the tries are Var_4, Var_5 and so on. Without an underscore, or with a
		// non-numeric suffix as in "a_b", the offset stays 0 and the first try is name_1.
		int index = name.lastIndexOf('_');
		if (index != -1) {
			try {
				// The index comes from the untrimmed name, so the suffix and prefix here are cut
				// from name, not from the trimmed prefix. "x_" yields an empty suffix and ends in
				// the NumberFormatException branch.
				offset = Integer.valueOf(name.substring(index + 1));
				prefix = name.substring(0, index);
			} catch (NumberFormatException ex) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.FINE, ex.getMessage(), ex);
			} catch (IndexOutOfBoundsException ex) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.FINE, ex.getMessage(), ex);
			}
		}

		// The requested name is tried unchanged first and returned as is if free.
		String legalName = name;
		IllegalArgumentException exception = null;
		try {
			checkName(legalName);
		} catch (IllegalArgumentException ex) {
			exception = ex;
		}
		// The loop ends only once checkName accepts a candidate.
		while (exception != null) {
			offset++;
			legalName = prefix + '_' + offset;
			try {
				exception = null;
				checkName(legalName);
			} catch (IllegalArgumentException ex) {
				exception = ex;
			}
		}
		return legalName;
	}

	/**
	 * Get the default name according to the data type and to the parser.
	 * 
	 * @param nodeTypeData the data type requested.
	 * @return the default name.
	 */
	public String getDefaultName(Class<?> nodeTypeData) {
		// "noname" is returned unchecked when the type matches none of the known interfaces.
		String defaultName = "noname";
		if (NodeLibrary.isDirectInterface(ParameterInputInterface.class, nodeTypeData)) {
			defaultName = nextFreeName(ParameterInputInterface.PREFIX);
		} else if (NodeLibrary.isDirectInterface(ScalarOutputInterface.class, nodeTypeData)) {
			defaultName = nextFreeName(ScalarOutputInterface.PREFIX);
		} else if (NodeLibrary.isDirectInterface(BufferInterface.class, nodeTypeData)) {
			defaultName = nextFreeName(BufferInterface.PREFIX);
		} else if (NodeLibrary.isDirectInterface(VectorInputInterface.class, nodeTypeData)) {
			defaultName = nextFreeName(VectorInputInterface.PREFIX);
		} else if (NodeLibrary.isDirectInterface(VectorOutputInterface.class, nodeTypeData)) {
			defaultName = nextFreeName(VectorOutputInterface.PREFIX);
		} else if (NodeLibrary.isDirectInterface(ParameterOutputInterface.class, nodeTypeData)) {
			defaultName = nextFreeName(ParameterOutputInterface.PREFIX);
		} else if (NodeLibrary.isDirectInterface(TransferVarInterface.class, nodeTypeData)) {
			defaultName = nextFreeName("TransVar");
		} else if (NodeLibrary.isDirectInterface(InputFileInterface.class, nodeTypeData)) {
			defaultName = nextFreeName("InputFile");
		} else if (NodeLibrary.isDirectInterface(OutputFileInterface.class, nodeTypeData)) {
			defaultName = nextFreeName("OutputFile");
		}
		return defaultName;
	}

	/**
	 * Creates a new data node.
	 * 
	 * @param selectedVarNode the original node to which the data node is linked to.
	 * @param dataSize the data size.
	 * @param i current progress in a loop through data nodes, to assign a specific location to the new node.
	 * @param size total number of descendant nodes, to assign a specific location to the new node.
	 * @param isInput a flag to establish whether the original node is related to a direct variable (and so the data
	 *        node is an input node) or if the original node relates to internal elements generated by the parser and so
	 *        the data node is an ouput node.
	 * @param upperBound upper bound of a range (eventually null)
	 * @param lowerBound lower bound of a range (eventually null)
	 * @param base base of a range or of a set (eventually null)
	 * @param defaultValue default value (eventually null).
	 * @param varKind representing variables Kind (lower or geq to upper).
	 * @return the new data node.
	 */
	public Node createDataNode(VarTreeNode selectedVarNode, String dataSize, int i, int size, boolean isInput,
			String upperBound, String lowerBound, String base, String defaultValue, String varKind) {

		// Positions are computed with integer division over a 480-wide band centred on the
		// application node. For example, with size 3, i = 0 gives x = appX - 240 + 480*1/4
		// = appX - 120, and i = 2 gives appX + 120. Inputs go above the node and outputs
		// below it, each 20 further away per index: i = 2 gives y = appY ∓ 160.
		// check where to set node position
		// x-position
		int x = applicationNode.getX() - TOTAL_DISPLACEMENT / 2 + TOTAL_DISPLACEMENT * (i + 1) / (size + 1);
		// y-position
		int y = applicationNode.getY() + (isInput ? -1 : 1) * (DEFAULT_PADDING + i * 20);

		Class<?> dataClass = selectedVarNode.getDataNode().getDataNodeClass();
		NodeManager apathNodeManager = nodeLibrary.getNodeManager(dataClass);
		Node dataNode = null;
		try {
			dataNode = apathNodeManager.newNode(wfModel.getWorkflowGeometry(), 0, x, y);
		} catch (Exception e1) {
			Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e1.getMessage(), e1);
		}

		// The first matching direct interface wins. This type-specific setup runs before
		// configureGenericNode names the node and adds it to the model.
		if (NodeLibrary.isDirectInterface(VectorInputInterface.class, dataClass)) {
			configureVectorInput(selectedVarNode, dataSize, upperBound, lowerBound, defaultValue,
					(VectorInputInterface) dataNode, varKind);
		} else if (NodeLibrary.isDirectInterface(VectorOutputInterface.class, dataClass)) {
			configureVectorOutput(dataSize, (VectorOutputInterface) dataNode);
		} else if (NodeLibrary.isDirectInterface(ScalarInputInterface.class, dataClass)) {
			configureScalarInput(upperBound, lowerBound, base, defaultValue, varKind,
					(ScalarInputInterface) dataNode);
		} else if (NodeLibrary.isDirectInterface(ParameterInputInterface.class, dataClass)) {
			configureParametricInput(selectedVarNode, dataSize, defaultValue, (ParameterInputInterface) dataNode);
		} else if (NodeLibrary.isDirectInterface(ParameterOutputInterface.class, dataClass)) {
			configureParametricOutput(selectedVarNode, dataSize, (ParameterOutputInterface) dataNode);
		} else if (NodeLibrary.isDirectInterface(BufferInterface.class, dataClass)) {
			configureParametricBuffer(selectedVarNode, dataSize, (BufferInterface) dataNode);
		} else if (NodeLibrary.isDirectInterface(InputFileInterface.class, dataClass)) {
			configureInputFile(defaultValue, (InputFileInterface) dataNode);
		} else if (NodeLibrary.isDirectInterface(OutputFileInterface.class, dataClass)) {
			configureOutputFile(defaultValue, (OutputFileInterface) dataNode);
		}

		// common nodes stuff
		configureGenericNode(selectedVarNode, isInput, dataNode);
		return dataNode;
	}

	/**
	 * Sets the generic stuff of nodes
	 * 
	 * @param selectedVarNode the original node to which the data node is linked to.
	 * @param isInput a flag to establish whether the original node is related to a direct variable (and so the data node
	 *        is an input node) or if the original node relates to internal elements generated by the parser and so the
	 *        data node is an ouput node.
	 * @param dataNode the new data node.
	 */
	private void configureGenericNode(VarTreeNode selectedVarNode, boolean isInput, Node dataNode) {
		try {
			dataNode.setName(selectedVarNode.getName());
			dataNode.setDescription("");
			// The node must be in the model before any edge to it can be added. A veto here or
			// later skips the remaining steps, which can leave the node added but not connected.
			wfModel.addNode(dataNode);
			dataNode.setOrientation(0, false);
			if (isInput) {
				dataNode.setLabelPosition(315);
				// Input data nodes feed from their connector 2 into connector 1 of the application
				// node. Output nodes are fed from application connector 3 into their connector 0.
				// Edges made here are not recorded in createdEdges, so removeCreatedEdges never
				// undoes them.
				wfModel.addEdge(dataNode.getConnector(2), applicationNode.getConnector(1));
			} else {
				dataNode.setLabelPosition(225);
				wfModel.addEdge(applicationNode.getConnector(3), dataNode.getConnector(0));
			}
		} catch (WorkflowModelVetoException ex) {
			Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
		}
	}

	/**
	 * Customizes the output file node.
	 * 
	 * @param fileName the default value eventually associated with the outpur file node.
	 * @param dataNode the new data node.
	 */
	private void configureOutputFile(String fileName, OutputFileInterface dataNode) {
		if (fileName != null && !fileName.isEmpty()) {
			try {
				dataNode.setAttachmentFileName(fileName);
			} catch (Exception e) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/**
	 * Customizes the input file node.
	 * 
	 * @param fileName the default value eventually associated with the input file node.
	 * @param dataNode the new data node.
	 */
	private void configureInputFile(String fileName, InputFileInterface dataNode) {
		if (fileName != null && !fileName.isEmpty()) {
			try {
				dataNode.setAttachmentFileName(fileName);
			} catch (Exception e) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/**
	 * Customizes the parametric buffer.
	 * 
	 * @param selectedVarNode the original node to which the data node is linked to.
	 * @param dataSize the data size.
	 * @param dataNode the new data node.
	 */
	private void configureParametricBuffer(VarTreeNode selectedVarNode, String dataSize, BufferInterface dataNode) {
		configureParametricDataType(selectedVarNode, dataNode);
		setDimension(dataSize, dataNode);
	}

	/**
	 * Customizes the parametric output node.
	 * 
	 * @param selectedVarNode the original node to which the data node is linked to.
	 * @param dataSize the data size.
	 * @param dataNode the new data node.
	 */
	private void configureParametricOutput(VarTreeNode selectedVarNode, String dataSize,
			ParameterOutputInterface dataNode) {
		configureParametricDataType(selectedVarNode, dataNode);
		setDimension(dataSize, dataNode);
	}

	/**
	 * Customizes the parametric input node.
	 * 
	 * @param selectedVarNode the original node to which the data node is linked to.
	 * @param dataSize the data size.
	 * @param defaultValue default value (eventually null).
	 * @param dataNode the new data node.
	 */
	private void configureParametricInput(VarTreeNode selectedVarNode, String dataSize, String defaultValue,
			ParameterInputInterface dataNode) {
		configureParametricDataType(selectedVarNode, dataNode);
		// configure default value
		if (defaultValue != null && !defaultValue.isEmpty()) {
			dataNode.setDefaultValueAsString(defaultValue);
		}
		setDimension(dataSize, dataNode);
	}

	/**
	 * Sets parametric node.
	 * 
	 * @param selectedVarNode the original node to which the data node is linked to.
	 * @param dataNode the new data node.
	 */
	private void configureParametricDataType(VarTreeNode selectedVarNode, ParametricNodeInterface dataNode) {
		try {
			dataNode.setDataType(selectedVarNode.getDataType());
		} catch (WorkflowModelVetoException e) {
			Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * Configure the scalar input node.
	 * 
	 * @param upperBound upper bound of a range (eventually null)
	 * @param lowerBound lower bound of a range (eventually null)
	 * @param base base of a range or of a set (eventually null)
	 * @param defaultValue default value (eventually null).
	 * @param varKind representing variables Kind (lower or geq to upper).
	 * @param dataNode the new data node.
	 */
	private void configureScalarInput(String upperBound, String lowerBound, String base, String defaultValue,
			String varKind, ScalarInputInterface dataNode) {
		// set default value
		if (defaultValue != null && !defaultValue.isEmpty()) {
			// Each field is parsed independently, so one bad value does not stop the others. Only
			// a non-numeric default is logged at FINE; the rest log at WARNING.
			try {
				// try to convert the default value to a number
				dataNode.setDefaultValue(Double.parseDouble(defaultValue));
			} catch (Exception e) {
				// ignore if it is not a number and leave node with default default value
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.FINE, "Unable to set Default Value", e);
			}
		}
		// set range upper bound
		if (upperBound != null && !upperBound.isEmpty()) {
			try {
				double ub = Double.parseDouble(upperBound);
				dataNode.setUpperBound(ub);
			} catch (Exception e) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
		// set range lower bound
		if (lowerBound != null && !lowerBound.isEmpty()) {
			try {
				double lb = Double.parseDouble(lowerBound);
				dataNode.setLowerBound(lb);
			} catch (Exception e) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
		// set range/set base
		if (base != null && !base.isEmpty()) {
			try {
				int b = Integer.parseInt(base);
				dataNode.setBase(b);
			} catch (Exception e) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
		// kinds lower/geq
		if (varKind != null && !varKind.isEmpty()) {
			try {
				int ordinal = Integer.parseInt(varKind);
				// varKind is the Kind ordinal as text; for example, "1" selects Kind.values()[1].
				// A bad number or index is logged and leaves the kind unchanged.
				DesignInputVariable.Kind kind = DesignInputVariable.Kind.values()[ordinal];
				dataNode.setKind(kind);
			} catch (Exception e) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/**
	 * Configure a vector output node.
	 * 
	 * @param dataSize the data size.
	 * @param dataNode the new data node.
	 */
	private void configureVectorOutput(String dataSize, VectorOutputInterface dataNode) {
		if (dataSize != null && !dataSize.isEmpty()) {
			try {
				int dimension = Integer.parseInt(dataSize);
				dataNode.setSize(dimension);
			} catch (Exception e) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/**
	 * Configure a vector input node.
	 * 
	 * @param selectedVarNode the original node to which the data node is linked to.
	 * @param dataSize the data size.
	 * @param upperBound upper bound of a range (eventually null)
	 * @param lowerBound lower bound of a range (eventually null)
	 * @param defaultValue default value (eventually null).
	 * @param dataNode the new data node.
	 * @param varKind representing variables Kind (lower or geq to upper).
	 */
	private void configureVectorInput(VarTreeNode selectedVarNode, String dataSize, String upperBound,
			String lowerBound, String defaultValue, VectorInputInterface dataNode, String varKind) {
		// set dimension
		if (dataSize != null && !dataSize.isEmpty()) {
			try {
				int dimension = Integer.parseInt(dataSize);
				dataNode.setSize(dimension);
			} catch (Exception e) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
		// set range bounds
		if (lowerBound != null && upperBound != null && !lowerBound.isEmpty() && !upperBound.isEmpty()) {
			// Bounds are applied only when both strings are present. The loop length comes from
			// lowerBounds, so upperBounds must have at least as many entries. These parses sit
			// outside any try, unlike size and kind.
			double[] lowerBounds = (double[]) StringUtils.jscriptStringToJavaObject(lowerBound, double[].class);
			double[] upperBounds = (double[]) StringUtils.jscriptStringToJavaObject(upperBound, double[].class);
			for (int j = 0; j < lowerBounds.length; j++) {
				dataNode.setBounds(j, lowerBounds[j], upperBounds[j]);
			}
		}
		// set default value
		if (defaultValue != null && !defaultValue.isEmpty()) {
			double[] values = (double[]) StringUtils.jscriptStringToJavaObject(defaultValue, double[].class);
			for (int j = 0; j < values.length; j++) {
				dataNode.setConstant(j, values[j]);
			}
		}
		// A kind set on the original data node takes precedence over the varKind string. In that
		// case the string is never parsed.
		if (selectedVarNode.getDataNode().getKind() != null) {
			dataNode.setType(selectedVarNode.getDataNode().getKind());
		} else if (varKind != null && !varKind.isEmpty()) {
			// kinds lower/geq
			try {
				// varKind here is an array of Kind ordinals, one per vector element. An
				// out-of-range ordinal aborts the remaining elements through the catch.
				int[] ordinals = (int[]) StringUtils.jscriptStringToJavaObject(varKind, int[].class);
				for (int i = 0; i < ordinals.length; i++) {
					DesignInputVariable.Kind itemKind = DesignInputVariable.Kind.values()[ordinals[i]];
					dataNode.setType(i, itemKind);
				}
			} catch (Exception e) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/**
	 * Sets dimension of a data node
	 * 
	 * @param dataSize the data size.
	 * @param dataNode the new data node.
	 */
	protected void setDimension(String dataSize, ParametricNodeInterface dataNode) {
		// parameter buffer support
		if (dataNode.getDataType() == double[].class && dataSize != null) {
			// Only double[] parameters get a dimension. An empty dataSize reaches parseInt and is
			// logged as a failure.
			try {
				dataNode.setDim0Size(Integer.parseInt(dataSize));
			} catch (Exception e) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/**
	 * Adds an end node if it is not present.
	 */
	public void addEndNode() {
		boolean addEnd = true;

		for (Node node : wfModel.getWorkflowGeometry().getNodes()) {
			if (node instanceof ExitNode) {
				addEnd = false;
				break;
			}
		}

		// An end node is added only when no ExitNode exists anywhere and the application node's
		// main output has nothing attached. The end node is placed 120 to the right and joined
		// from application connector 2.
		if (addEnd && applicationNode.getOutNodes(applicationNode.getMainOutputConnector()).size() == 0) {
			ExitNode endNode = new ExitNode(wfModel.getWorkflowGeometry(), 0,
					applicationNode.getX() + DEFAULT_PADDING, applicationNode.getY());
			try {
				wfModel.addNode(endNode);
				wfModel.addEdge(applicationNode.getConnector(2), endNode.getConnector(0));
			} catch (WorkflowModelVetoException ex) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Adds a start node if it is not present.
	 */
	public void addStartNode() {
		boolean addStart = true;

		for (Node node : wfModel.getWorkflowGeometry().getNodes()) {
			if (node.isStartNode()) {
				addStart = false;
				break;
			}
		}

		// Likewise, a start node is added only when none exists and the main input is unconnected.
		if (addStart && applicationNode.getInNodes(applicationNode.getMainInputConnector()).size() == 0) {
			try {
				NodeManager startNodeManager = nodeLibrary.getDefaultStartNodeManager();
				int scheduler_x = applicationNode.getX() - DEFAULT_PADDING * 2;
				int scheduler_y = applicationNode.getY();
				
				// Example: an application node at (200, 100) gives (-40, 100), which is clamped to
				// (30, 160).
				if (scheduler_x < SCHEDULER_START_X) {
					// not too much on the left
					scheduler_x = SCHEDULER_START_X;
				}
				if (scheduler_y < SCHEDULER_START_Y) {
					// not too much on the top
					scheduler_y = SCHEDULER_START_Y;
				}

				// The node is created through the editor's add-node tool by a simulated click, not
				// through wfModel.addNode. So it has to be looked up afterwards to wire it.
				WorkflowTool wfTool = startNodeManager.getAddNodeTool(workflowEditor);
				wfTool.doClick(new Point2D.Double(scheduler_x, scheduler_y));

				// The scan above found no start node, so the first one found now is the one just
				// clicked in. A null result skips the edge.
				Node startNode = getStartNode();
				if (startNode != null) {
					// The start node's connector 2 feeds application connector 0.
					wfModel.addEdge(startNode.getConnector(2), applicationNode.getConnector(0));
				}

			} catch (Exception ex) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * @return a node if the start node is present; null otherwise.
	 */
	private Node getStartNode() {
		for (Node node : wfModel.getWorkflowGeometry().getNodes()) {
			if (node.isStartNode()) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Connects an existing data node to the application node.
	 * 
	 * @param name the node name.
	 * @param isInput check if the original node the data node is linked to by a normal input connector.
	 * @return the data node or null if an error occurs.
	 */
	public DataNode connectNode(String name, boolean isInput) {
		// Null comes back when the name is unknown, the node is not a DataNode, the application
		// node rejects its data type, or adding the edge throws.
		Node node = wfModel.getWorkflowGeometry().getNodeFromName(name);
		if (node != null && node instanceof DataNode) {
			DataNode dataNode = (DataNode) node;
			boolean dataTypeSupported;
			if (isInput) {
				dataTypeSupported = applicationNode.acceptInputData(dataNode.getDataType());
			} else {
				dataTypeSupported = applicationNode.acceptOutputData(dataNode.getDataType());
			}
			if (dataTypeSupported) {
				try {
					if (isInput) {
						wfModel.addEdge(dataNode.getConnector(2), applicationNode.getConnector(1));
						// The edge is looked up after it is added and recorded, so
						// removeCreatedEdges can undo exactly what this method connected.
						createdEdges.add(wfModel.getWorkflowGeometry().getEdge(dataNode.getConnector(2),
								applicationNode.getConnector(1)));
					} else {
						wfModel.addEdge(applicationNode.getConnector(3), dataNode.getConnector(0));
						createdEdges.add(wfModel.getWorkflowGeometry().getEdge(applicationNode.getConnector(3),
								dataNode.getConnector(0)));
					}
					return dataNode;
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Removes all the edges created by the builder.
	 */
	public void removeCreatedEdges() {
		for (Edge edge : createdEdges) {
			try {
				wfModel.removeEdge(edge, true, true);
			} catch (WorkflowModelVetoException e) {
				Logger.getLogger(WorkflowBuilder.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
		// The list is cleared even when a removal was vetoed, so vetoed edges are not retried.
		createdEdges.clear();
	}

	/**
	 * Checks if a node is connectible to the application node (from the parser)
	 * 
	 * @param name the node name.
	 * @param dataTypes the accepted data types.
	 * @param input check if the node is linked by a normal input connector.
	 * @return true if the node is connectible.
	 */
	public boolean isNodeConnectible(String name, ArrayList<Class<?>> dataTypes, boolean input) {
		Node node = wfModel.getWorkflowGeometry().getNodeFromName(name);
		if (node != null && node instanceof DataNode) {
			DataNode dataNode = (DataNode) node;
			// A null type list means no node is connectible.
			if (dataTypes == null || !dataTypes.contains(dataNode.getDataType())) {
				return false;
			}
			if (input) {
				// Data flows out of the data node into an input, so the input case needs the
				// node's main output connector, and the output case needs its main input.
				return dataNode.getMainOutputConnector() != null;
			} else {
				return dataNode.getMainInputConnector() != null;
			}
		}
		return false;
	}
}
