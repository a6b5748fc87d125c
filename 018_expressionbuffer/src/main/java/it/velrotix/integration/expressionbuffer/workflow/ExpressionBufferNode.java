/*
 * Holds a script expression, keeps it in a file named by EXPRESSION_LOCAL_FILE under the node's
 * user data directory, and checks how the node is wired to its neighbours. Validation builds an
 * ExpressionTreeNode tree of upstream expression buffers through getParentTree, uses it to find
 * loops and to check that the chain is fed by or feeds an application or file node, then parses
 * the expression and matches its input variables against the names of connected data nodes. The
 * same tree, flattened leaves first, orders the buffers that getBufferDependencyList returns.
 */
package it.velrotix.integration.expressionbuffer.workflow;

import it.velrotix.expression.Expression;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.expressionbuffer.workflow.library.ExpressionBufferNodeManager;
import it.velrotix.javascript.JSUtils;
import it.velrotix.procint.vectorinput.workflow.VectorInputNode;
import it.velrotix.procint.vectoroutput.workflow.VectorOutputNode;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.procint.workflow.OutputNode;
import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.procint.workflow.logic.ProcIntLogicValidator;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelEvent;
import it.velrotix.workflow.library.datanodes.interfaces.BufferInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ConversionDelegateNode;
import it.velrotix.workflow.library.datanodes.interfaces.ExpressionBufferInterface;
import it.velrotix.workflow.library.datanodes.interfaces.NodeConversion;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

import org.mozilla.javascript.RhinoException;

public class ExpressionBufferNode extends ParametricNode implements
		BufferInterface, ExpressionBufferInterface, ConversionDelegateNode {

	private static final String MISSING_OUT_APPLICATION_NODE = ExpressionBufferNodeManager
			.getString("missing.out.application.node"); //$NON-NLS-1$

	private static final String MISSING_IN_APPLICATION_NODE = ExpressionBufferNodeManager
			.getString("missing.in.application.node"); //$NON-NLS-1$

	private static final String EXPRESSION_UNDEFINED_ERROR = ExpressionBufferNodeManager
			.getString("missing.expression.error"); //$NON-NLS-1$

	private static final String UNUSED_VAR = ExpressionBufferNodeManager
			.getString("unused.input.variable"); //$NON-NLS-1$

	private static final String ILLEGAL_VAR_NAME = ExpressionBufferNodeManager
			.getString("expression.error.illegal.name.iovar"); //$NON-NLS-1$

	private static final String UNKNOWN_VAR = ExpressionBufferNodeManager
			.getString("expression.error.unknown.iovar"); //$NON-NLS-1$

	private static final String LOOP_IN_CHAIN_IDENTIFIED = ExpressionBufferNodeManager
			.getString("expression.error.loop.found"); //$NON-NLS-1$
	
	private static final String PREFIX = ExpressionBufferNodeManager
			.getString("buffer.node.label"); //$NON-NLS-1$

	/**
	 * Event type obtained once at class load and passed to nodeChanged each time setExpression
	 * runs.
	 */
	private static final int EXPRESSION_CHANGED = WorkflowModelEvent.getEventType();

	public static final ImageIcon ICON_16 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.genericBuffer.16"); //$NON-NLS-1$

	public static final ImageIcon ICON_24 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.genericBuffer.24"); //$NON-NLS-1$

	private static final ImageIcon ICON_SCALAR_16 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.scalarNode.16"); //$NON-NLS-1$

	private static final ImageIcon ICON_SCALAR_24 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.scalarNode.24"); //$NON-NLS-1$

	private static final ImageIcon ICON_SCALAR_36 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.scalarNode.36"); //$NON-NLS-1$

	private static final ImageIcon ICON_SCALAR_48 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.scalarNode.48"); //$NON-NLS-1$

	private static final ImageIcon ICON_STRING_16 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.stringNode.16"); //$NON-NLS-1$

	private static final ImageIcon ICON_STRING_24 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.stringNode.24"); //$NON-NLS-1$

	private static final ImageIcon ICON_STRING_36 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.stringNode.36"); //$NON-NLS-1$

	private static final ImageIcon ICON_STRING_48 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.stringNode.48"); //$NON-NLS-1$

	private static final ImageIcon ICON_MATRIX_16 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.matrixNode.16"); //$NON-NLS-1$

	private static final ImageIcon ICON_MATRIX_24 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.matrixNode.24"); //$NON-NLS-1$

	private static final ImageIcon ICON_MATRIX_36 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.matrixNode.36"); //$NON-NLS-1$

	private static final ImageIcon ICON_MATRIX_48 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.matrixNode.48"); //$NON-NLS-1$

	private static final ImageIcon ICON_ARRAY_16 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.vectorNode.16"); //$NON-NLS-1$

	private static final ImageIcon ICON_ARRAY_24 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.vectorNode.24"); //$NON-NLS-1$

	private static final ImageIcon ICON_ARRAY_36 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.vectorNode.36"); //$NON-NLS-1$

	private static final ImageIcon ICON_ARRAY_48 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.vectorNode.48"); //$NON-NLS-1$

	private static final ImageIcon ICON_DESIGNDB_16 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.designDBNode.16"); //$NON-NLS-1$

	private static final ImageIcon ICON_DESIGNDB_24 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.designDBNode.24"); //$NON-NLS-1$

	private static final ImageIcon ICON_DESIGNDB_36 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.designDBNode.36"); //$NON-NLS-1$

	private static final ImageIcon ICON_DESIGNDB_48 = ExpressionBufferNodeManager
			.getIcon("workflow.icons.designDBNode.48"); //$NON-NLS-1$

	public static final String SCRIPT_FILE_ATTR = "scriptfile"; //$NON-NLS-1$

	public static final String EXPRESSION_LOCAL_FILE = "expression.js"; //$NON-NLS-1$

	/**
	 * Each icon array holds the 16, 24, 36 and 48 pixel variants in that order; getIconArrayByType
	 * picks one by data type.
	 */
	private static ImageIcon[] scalarArray = { ICON_SCALAR_16, ICON_SCALAR_24,
			ICON_SCALAR_36, ICON_SCALAR_48 };

	private static ImageIcon[] arrayArray = { ICON_ARRAY_16, ICON_ARRAY_24,
			ICON_ARRAY_36, ICON_ARRAY_48 };

	private static ImageIcon[] matrixArray = { ICON_MATRIX_16, ICON_MATRIX_24,
			ICON_MATRIX_36, ICON_MATRIX_48 };

	private static ImageIcon[] stringArray = { ICON_STRING_16, ICON_STRING_24,
			ICON_STRING_36, ICON_STRING_48 };

	private static ImageIcon[] designDBArray = { ICON_DESIGNDB_16,
			ICON_DESIGNDB_24, ICON_DESIGNDB_36, ICON_DESIGNDB_48 };

	private String expression = ""; //$NON-NLS-1$

	/**
	 * Transient, so Java serialization skips it; it is set only through setNodeConversion.
	 */
	private transient NodeConversion nodeConversion;

	public ExpressionBufferNode(WorkflowGeometry workflowGeometry,
			String namePrefix, int subsystem, int x, int y) {
		super(workflowGeometry, namePrefix, subsystem, x, y);
	}

	public ExpressionBufferNode(WorkflowGeometry workflowGeometry,
			int subsystem, int x, int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
	}

	/**
	 * The expression is not in the XML written by toXMLElement; getExpression reads it from the
	 * script file on first use.
	 */
	public ExpressionBufferNode(WorkflowGeometry workflowGeometry,
			XMLElement nodeElement) throws ClassNotFoundException {
		super(workflowGeometry, nodeElement);
	}

	/**
	 * Only the main input connector accepts links, and only from input, output, vector input,
	 * vector output or parametric nodes.
	 */
	@Override
	public boolean acceptData(final Connector connector, Node node) {
		return connector == getMainInputConnector()
				&& (node instanceof InputNode || node instanceof VectorInputNode
						|| node instanceof OutputNode || node instanceof VectorOutputNode || node instanceof ParametricNode);
	}

	@Override
	protected Connector createMainInputConnector() {
		return new Connector(this, true, 0, 0, Integer.MAX_VALUE,
				DATA_INPUT_LABEL, "", ConnectorType.DATA_TYPE); //$NON-NLS-1$
	}

	/**
	 * Whitespace-only text counts as no expression; because it goes through getExpression, the
	 * call may read the script file.
	 */
	public boolean hasExpression() {
		return !getExpression().trim().isEmpty();
	}

	/**
	 * True only while nothing is linked to the main output connector; one downstream link gives a
	 * size of 1 and returns false.
	 */
	@Override
	public boolean canChangeDataType() {
		final int connectedNodes = getOutNodes(getMainOutputConnector()).size();
		return connectedNodes == 0;
	}

	@Override
	public void validate(LogicValidator validator) {
		super.validate(validator);
		validateOthers(validator);
		if (!hasExpression()) {
			validator.addLogicError(EXPRESSION_UNDEFINED_ERROR, this);
		}
		// This node is the first ring, the last buffer of a chain, when none of its out-nodes is
		// an expression buffer; only such a node checks the chain's ends.
		boolean isFirstRing = true;
		for (Node node: getOutNodes()) {
			if (ExpressionBufferNode.class.isInstance(node)) {
				isFirstRing = false;
			}
		}
		boolean hasAnApplicationNode = hasApplicationNodeAfter();
		// Stays true unless the leaf check below runs and finds a leaf with no application or file
		// node before it.
		boolean hasApplicationNodesBefore = true;
		try {
			// getParentTree throws when a buffer repeats on one path, and the catch below turns
			// that loop message into a logic error.
			final ExpressionTreeNode rootNode = new ExpressionTreeNode(null,this);
			getParentTree(rootNode);
			if (isFirstRing) {
				final ArrayList<ExpressionTreeNode> leafs = rootNode.getLeafsNodes();
				// Leaves are checked only when nothing downstream is an application or file node:
				// in a chain A→B→file node no source check runs, while in A→B→data node leaf A
				// gets an error unless an application or file node feeds it. With no upstream
				// buffers the root is the only leaf.
				if (!hasApplicationNodeAfter()) {
					for (ExpressionTreeNode leaf : leafs) {
						if (!hasApplicationNodeBefore(leaf.getNode())) {
							validator.addLogicError(MISSING_IN_APPLICATION_NODE,leaf.getNode());
							hasApplicationNodesBefore = false; 
						}
					}
				}
			}
		} catch (Exception e) {
			validator.addLogicError(e.getMessage(),this);
		}
		if (isFirstRing && !hasAnApplicationNode && !hasApplicationNodesBefore) {
			validator.addLogicError(MISSING_OUT_APPLICATION_NODE, this);
		}
		ArrayList<String> inVars = new ArrayList<String>();
		ArrayList<String> outVars = new ArrayList<String>();
		// Only inVars is used below; if parsing fails, the checks below still run with whatever
		// the lists hold.
		try {
			Expression.getIOVariables(getExpression(), inVars, outVars);
		} catch (RhinoException ex) {
			// Rhino errors carry a source position, so the message adds source name, line and
			// column.
			String message = " " + ex.details() + ": " + ex.sourceName()
					+ ", line=" + ex.lineNumber() + ", column="
					+ ex.columnNumber();
			validator.addLogicError(message, this);
		} catch (Exception e) {
			String message = " " + e.getCause() + ": " + e.getMessage();
			validator.addLogicError(message, this);
		}
		HashSet<String> vars = new HashSet<String>();
		// Each data node feeding this one stands for a variable of the same name: a reserved
		// script word is an error, a name not in inVars is an unused warning, and matched names go
		// into vars.
		for (Node node : getInNodes()) {
			if (node instanceof DataNode) {
				if (JSUtils.RESERVED_WORDS.contains(node.getName())) {
					validator.addLogicError(ILLEGAL_VAR_NAME + ": "  //$NON-NLS-1$
							+ node.getName(), this);
				} else {
					if (inVars.contains(node.getName())) {
						vars.add(node.getName());
					} else {
						validator.addLogicWarning(UNUSED_VAR + ": "  //$NON-NLS-1$
								+ node.getName(), this);
					}
				}
			}
		}
		// Reverse check: inVars [a, b] with only a data node named a warns that b is unknown.
		for (String name : inVars) {
			if (!vars.contains(name)) {
				validator.addLogicWarning(UNKNOWN_VAR + ": "  //$NON-NLS-1$
						+ name, this);
			}
		}
	}
	
	/**
	 * Looks one step downstream: true when any out-node is an application or file node.
	 */
	private boolean hasApplicationNodeAfter() {
		boolean hasAnApplicationNode = false;
		for (Node node : getOutNodes()) {
			if (node instanceof ApplicationNode) {
				hasAnApplicationNode = true;
			} else if (node instanceof FileNode) {
				hasAnApplicationNode = true;
			}
		}			
		return hasAnApplicationNode;
	}
	
	/**
	 * Looks two steps upstream of the given buffer: through in-nodes that are buffers, output or
	 * parametric nodes but not expression buffers, true when one of their own in-nodes is an
	 * application or file node.
	 */
	private boolean hasApplicationNodeBefore(ExpressionBufferNode expnode) {
		boolean hasAnApplicationNode = false;
		for (Node node : expnode.getInNodes()) {
			if ((node instanceof BufferInterface
					|| node instanceof OutputNode
					|| node instanceof ParametricNode)
					&& !(node instanceof ExpressionBufferInterface)) {
				for (Node preNode : node.getInNodes()) {
					if (preNode instanceof ApplicationNode) {
						hasAnApplicationNode = true;
					} else if (preNode instanceof FileNode) {
						hasAnApplicationNode = true;
					}
				}
			}				
		}
		return hasAnApplicationNode;
	}

	/**
	 * Adds one error when there are no incoming edges and one when there are no outgoing edges;
	 * validate calls it right after the parent's checks.
	 */
	protected void validateOthers(LogicValidator validator) {
		if (numberOfInEdges() == 0) {
			validator.addLogicError(ProcIntLogicValidator.MISSING_INPUT_CONNECTIONS,
					this);
		}
		if (numberOfOutEdges() == 0) {
			validator.addLogicError(ProcIntLogicValidator.MISSING_OUTPUT_CONNECTIONS,
					this);
		}
	}

	@Override
	protected ImageIcon[] getIconArrayByType() {
		return getIconArrayByType(getDataType());
	}

	/**
	 * Any type other than Double, double[], double[][], String or FrontierDesignDB throws.
	 */
	protected ImageIcon[] getIconArrayByType(Class<?> type) {
		if (type == Double.class) {
			return scalarArray;
		}
		if (type == double[].class) {
			return arrayArray;
		}
		if (type == double[][].class) {
			return matrixArray;
		}
		if (type == String.class) {
			return stringArray;
		}
		if (type == FrontierDesignDB.class) {
			return designDBArray;
		}
		throw new javax.help.UnsupportedOperationException("Unsupported dataType " //$NON-NLS-1$
				+ getDataType().getName());
	}

	/**
	 * Adds under parent one tree node for each expression buffer feeding this node, directly or
	 * through one intermediate parametric node, and recurses so the whole upstream chain is built
	 * depth-first. existNode checks only the path up to the root, so a buffer met again on its own
	 * path throws the loop exception, while one reached by two separate branches is added once per
	 * branch.
	 */
	public void getParentTree(ExpressionTreeNode parent) throws Exception {
		for (Node node : getInNodes()) {
			if (ExpressionBufferNode.class.isInstance(node)) {
				if (!parent.existNode(node)) {
					ExpressionTreeNode treeNode = new ExpressionTreeNode(parent,(ExpressionBufferNode)node);
					((ExpressionBufferNode)node).getParentTree(treeNode);
					parent.addChild(treeNode);
				} else {
					throw new Exception(LOOP_IN_CHAIN_IDENTIFIED+node.getName());
				}
			} else if (ParametricNode.class.isInstance(node)) {
				for (Node pNode : node.getInNodes()) {
					if (ExpressionBufferNode.class.isInstance(pNode)) {
						if (!parent.existNode(pNode)) {
							ExpressionTreeNode treeNode = new ExpressionTreeNode(parent, (ExpressionBufferNode)pNode);
							((ExpressionBufferNode) pNode).getParentTree(treeNode);
							parent.addChild(treeNode);
						} else {
							throw new Exception(LOOP_IN_CHAIN_IDENTIFIED
									+ pNode.getName());
						}
					}
				}
			}
		}
	}

	@Override
	public Collection<? extends Node> getBufferDependencyList() throws Exception {
		// Example: with C feeding B and B feeding this node A, the tree is A→B→C, flattening gives
		// [C, B] and A is appended, so each buffer follows those it depends on.
		final ExpressionTreeNode rootNode = new ExpressionTreeNode(null,this);
		getParentTree(rootNode);
		ArrayList<Node> nodeList = new ArrayList<Node>();
		// treeToList removes the children it lists, so the loop ends once the root has none left;
		// the tree is consumed.
		while (!rootNode.getChildren().isEmpty()) {
			ExpressionTreeNode.treeToList(rootNode, nodeList);
		}
		nodeList.add(this);
		return nodeList;
	}

	@Override
	public ArrayList<ExpressionBufferInterface> getDeeperExpBuf() {
		// Follows out-links downstream through expression buffers and returns the last buffers
		// that feed a data node; A→B→data node gives [B] for both A and B.
		final ArrayList<ExpressionBufferInterface> leafs = new ArrayList<ExpressionBufferInterface>();
		boolean hasOutDataNode = false;
		for (Node node : getOutNodes()) {
			if (node instanceof ExpressionBufferNode) {
				leafs.addAll(((ExpressionBufferInterface)node).getDeeperExpBuf());
			}
			if (node instanceof DataNode) {
				hasOutDataNode = true;
			}
		}
		// This node adds itself only when no deeper buffer was found and one of its out-nodes is a
		// data node; otherwise the result can be empty.
		if (leafs.isEmpty() && hasOutDataNode) {
			leafs.add(this);
		}
		return leafs;
	}

	public void setExpression(String expression) {
		this.expression = expression;
		nodeChanged(EXPRESSION_CHANGED);
	}

	public String getExpression() {
		// an empty expression is loaded from the node's local script file
		if (expression == null || expression.trim().isEmpty()) {
			// A missing or unreadable file gives an empty string, so the read is retried on every
			// call while the expression stays empty; a null field also ends up empty.
			expression = getStringFromFile(EXPRESSION_LOCAL_FILE);
		}
		return expression;
	}

	/**
	 * A file that cannot be read, or an IOException, which is logged, yields an empty string.
	 */
	public String getStringFromFile(String fileName) {
		String fileContent = ""; //$NON-NLS-1$
		File inputFile = new File(getUsrDataDir(), fileName);
		if (inputFile.canRead()) {
			try {
				fileContent = IOUtils.stringFromFile(inputFile, ""); //$NON-NLS-1$
			} catch (IOException e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
						e.getMessage(), e);
			}
		}
		return fileContent;
	}

	private void saveStringToFile(String fileName, String content) {
		File outputFile = new File(getUsrDataDir(), fileName);
		try {
			// getBytes uses the platform default charset; any failure is logged and not passed to
			// the caller.
			final InputStream is = new ByteArrayInputStream(content.getBytes());
			IOUtils.fileFromInputStream(is,outputFile);
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override
	public XMLElement toXMLElement() {
		// Writes the expression to the script file as a side effect; going through getExpression
		// means an expression still only on disk is written back unchanged.
		XMLElement nodeElement = super.toXMLElement();
		saveStringToFile(EXPRESSION_LOCAL_FILE, getExpression());
		return nodeElement;
	}

	@Override
	public Map<String, Icon> getVariables() {
		// A vector node adds one name per index from 0 to getSize()-1; a repeated name keeps the
		// last icon, and other node types add nothing.
		ArrayList<Node> nodes = getInNodes(getValueInputConnector());
		HashMap<String, Icon> varNames = new HashMap<String, Icon>();
		for (Node node : nodes) {
			if (node instanceof InputNode || node instanceof OutputNode) {
				varNames.put(node.getName(), node.getSmallIcon());
			} else if (node instanceof VectorInputNode) {
				VectorInputNode vectorNode = (VectorInputNode) node;
				for (int i = 0; i < vectorNode.getSize(); i++) {
					varNames.put(vectorNode.getName(i),vectorNode.getSmallIcon());
				}
			} else if (node instanceof VectorOutputNode) {
				VectorOutputNode vectorNode = (VectorOutputNode) node;
				for (int i = 0; i < vectorNode.getSize(); i++) {
					varNames.put(vectorNode.getName(i),vectorNode.getSmallIcon());
				}
			}
		}
		return varNames;
	}

	public void setNodeConversion(NodeConversion nodeConversion) {
		this.nodeConversion = nodeConversion;
	}

	@Override
	public NodeConversion getNodeConversion() {
		return nodeConversion;
	}
}
