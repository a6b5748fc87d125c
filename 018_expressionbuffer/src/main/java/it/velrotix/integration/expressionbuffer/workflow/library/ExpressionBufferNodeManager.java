/*
 * Registers the expression buffer node type with the workflow library by supplying its icons,
 * tooltip, editor, summary panel, job class and help set, and reads saved nodes back from XML.
 * Besides its own format, it accepts XML whose type attribute names the transfer-variable node
 * class, or the input node class with kind EXPRESSION. For those, readNode loads the expression
 * from an expression.js file or from the escaped expression attribute, then attaches a
 * NodeConversion. That conversion later either links data nodes to the expression's unbound
 * variables, or prunes or completes the node's outgoing branch.
 */
package it.velrotix.integration.expressionbuffer.workflow.library;

import it.velrotix.expression.Expression;
import it.velrotix.expression.ExpressionException;
import it.velrotix.expression.ExpressionLanguage;
import it.velrotix.integration.expressionbuffer.gui.swing.ExpressionBufferGNodeEditor;
import it.velrotix.integration.expressionbuffer.gui.swing.ExpressionBufferSummaryPanel;
import it.velrotix.integration.expressionbuffer.job.ExpressionBufferJob;
import it.velrotix.integration.expressionbuffer.workflow.ExpressionBufferNode;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.design.DesignInputVariable;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.OutputParameterNode;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Edge;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.NodeDefaults;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.tool.ParametricAddNodeTool;
import it.velrotix.workflow.gui.swing.tool.WorkflowTool;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.SummaryPanel;
import it.velrotix.workflow.library.datanodes.interfaces.NodeConversion;
import it.velrotix.workflow.library.datanodes.interfaces.OutputInterface;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

import org.apache.commons.lang.StringEscapeUtils;

public class ExpressionBufferNodeManager extends IntegrationNodeManager {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(ExpressionBufferNodeManager.class.getName());

	/** The class loader. */
	private static final ClassLoader CLASS_LOADER = ExpressionBufferNodeManager.class.getClassLoader();

	/** Resources bundle. */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.expressionbuffer.resources.expressionbuffer");

	/** Default Orientation. */
	private static final int defaultOrientation = 0;

	/** The node configuration editor. */
	private static NodeConfigurationEditor EDITOR;

	/** The tooltip description. */
	private static final String toolTip = getString("expressionbuffer.tooltip");

	/** The expressionbuffer helpset. */
	private static final String HELPSET = getString("expressionbuffer.helpset");

	/**
	 * the TransVarNode class name of Frontier 4.4.x
	 */
	private static final String FRONTIER_44x_TRANSFER_NODE = "it.velrotix.procint.workflow.TransVarNode";

	/**
	 * the node type attribute name of Frontier 4.4.x
	 */
	private static final String FRONTIER_44X_NODE_TYPE_ATTR = "type";

	/*
	 *  The InputNode class name of Frontier 4.4.x, shared between DoE variables and inputs with an expression
	 */
	private static final String FRONTIER_44x_INPUT_NODE = "it.velrotix.procint.workflow.InputNode";

	/** the kind Attribute to discriminate between the DoE input and Input with Expression. */
	private static final String FRONTIER_44x_INPUT_NODE_KIND_ATTR = "kind";


	/** the expression attribute in the XML. */
	private static final String XML_EXPRESSION_ATTRIBUTE = "expression";

	/**
	 * Gets the strings with the specified key.
	 *
	 * @param key the key
	 * @return the resource string
	 */
	public static String getString(String key) {
		// ResourceBundle.getString throws MissingResourceException for an unknown key, so each key
		// used here must exist in the bundle.
		return RESOURCES.getString(key);
	}

	/**
	 * Gets the icon with the specified key
	 *
	 * @param key the key
	 * @return the resource icon
	 */
	public static ImageIcon getIcon(String key) {
		// The key is resolved twice: first to a resource path through the bundle, then to a URL
		// through this class's loader.
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	/**
	 * Gets the GNodeDefaults with the specified default values.
	 *
	 * @return the GNodeDefaults
	 */
	@Override
	public NodeDefaults getGNodeDefaults() {
		return new NodeDefaults(defaultOrientation);
	}

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		// EDITOR is static, so one editor instance is created on first request and shared by every
		// manager of this class.
		if (EDITOR == null) {
			EDITOR = new ExpressionBufferGNodeEditor();
		}
		return EDITOR;
	}

	@Override
	public Icon getToolBarNormalIcon() {
		return ExpressionBufferNode.ICON_24;
	}

	@Override
	public Icon getToolBarSmallIcon() {
		return ExpressionBufferNode.ICON_16;
	}

	@Override
	public WorkflowTool getAddNodeTool(WorkflowEditor workflowEditor) {
		return new ParametricAddNodeTool(workflowEditor, this);
	}

	@Override
	public Class<ExpressionBufferNode> getNodeClass() {
		return ExpressionBufferNode.class;
	}

	@Override
	public boolean addToToolBar() {
		return true;
	}

	@Override
	public String getDescriptorName() {
		return toolTip;
	}

	@Override
	public String getGroupID() {
		return NodeLibrary.GROUP_DATA;
	}

	@Override
	public SummaryPanel getSummaryPanel(WorkflowEditor workflowEditor) {
		return new ExpressionBufferSummaryPanel(workflowEditor);
	}

	@Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		return true;
	}

	@Override
	public Class<?> getJobClass() {
		return ExpressionBufferJob.class;
	}

	@Override
	public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
		// The two extra checks let this manager also claim transfer-variable nodes and
		// expression-kind input nodes that the base check does not accept.
		return super.canReadNode(geometryXML, nodeXML) || isTransferVarNode(nodeXML) || isExpressionInputNode(nodeXML);
	}

	private boolean isExpressionInputNode(XMLElement nodeXML) {
		// The kind attribute is read only when the type matches the input node class; any kind
		// other than EXPRESSION yields false.
		if (FRONTIER_44x_INPUT_NODE.equals(nodeXML.getAttribute(FRONTIER_44X_NODE_TYPE_ATTR))) {
			DesignInputVariable.Kind kindAttribute = nodeXML.getEnumAttribute(DesignInputVariable.Kind.class, FRONTIER_44x_INPUT_NODE_KIND_ATTR);
			return kindAttribute == DesignInputVariable.Kind.EXPRESSION;
		}
		return false;
	}

	protected boolean isTransferVarNode(XMLElement nodeXML) {
		return nodeXML.getAttribute(FRONTIER_44X_NODE_TYPE_ATTR).equals(FRONTIER_44x_TRANSFER_NODE);
	}

	@Override
	public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception {
		ExpressionBufferNode node = (ExpressionBufferNode) super.readNode(xmlGeometry, workflowGeometry, nodeXML);
		if (isTransferVarNode(nodeXML) ||  isExpressionInputNode(nodeXML)) {
			String expression;
			// A non-empty expression.js in the node's user data directory takes precedence over
			// the XML attribute and is read as UTF-8.
			File expressionFile = new File(node.getUsrDataDir(), "expression.js");
			if (expressionFile.exists()) {
				try {
					expression = IOUtils.stringFromFile(expressionFile,
							Charset.forName("UTF-8"));
				} catch (IOException e) {
					// A failed read leaves an empty expression rather than falling back to the XML
					// attribute; the node is still converted and renamed.
					expression = "";
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Unable to read expression file", e); 
				}
			} else {
				// Throws IllegalArgumentException when the attribute is absent, which propagates
				// out of readNode.
				expression = extractScriptExpressionFromXML(nodeXML);
			}
			node.setExpression(expression);
			// The type attribute cannot name both classes, so at most one conversion is attached.
			if (isTransferVarNode(nodeXML)) {
				node.setNodeConversion(new TransferVarNodeConversion(node));
			} else if (isExpressionInputNode(nodeXML)) {
				node.setNodeConversion(new ExpressionInputNodeConversion(node));
			}
			
			// The node's name is taken from the XML name attribute, replacing whatever name it had
			// after the base read.
			node.setName(nodeXML.getStringAttribute("name"));
		}
		return node;
	}

	public String extractScriptExpressionFromXML(XMLElement nodeXML) {
		String expression = nodeXML.getStringAttribute(XML_EXPRESSION_ATTRIBUTE);
		if (expression == null) {
			throw new IllegalArgumentException("Undefined attributes in XML description for node");
		}
		// Reverses JavaScript string escaping; for example the stored text \"a\" becomes "a" with
		// real quote characters.
		return StringEscapeUtils.unescapeJavaScript(expression);
	}

	@Override
	public HelpSet getHelpSet() throws HelpSetException {
		// HELPSET holds a resource name from the bundle; findHelpSet turns it into a URL through
		// the same class loader used to build the help set.
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	/**
	 * Static nested class: it needs only its own node and the shared logger, not the enclosing
	 * manager.
	 */
	private static class ExpressionInputNodeConversion implements NodeConversion {
		private final ExpressionBufferNode node;

		public ExpressionInputNodeConversion(ExpressionBufferNode node) {
			this.node = node;
		}


		@Override
		public void apply(DefaultWorkflowGeometry.WorkflowConversionGeometry workflowConversionGeometry) {
			try {
				// A parse failure is logged only at FINE, and the conversion then adds no edges.
				autoConnect(workflowConversionGeometry);
			} catch (ExpressionException e) {
				LOGGER.log(Level.FINE, e.getMessage(), e);
			}

		}

		public void autoConnect(DefaultWorkflowGeometry.WorkflowConversionGeometry workflowConversionGeometry) throws ExpressionException {
			Collection<String> undefinedVariables = getUndefinedVariables();
			for (String undefinedVariable : undefinedVariables) {
				// Names are looked up in the node's own geometry; a null result or a non-DataNode
				// fails the instanceof test and is skipped.
				Node originalNode = node.getWorkflowGeometry().getNodeFromName(undefinedVariable);
				if (originalNode instanceof DataNode) {
					workflowConversionGeometry.putEdge(createEdgeBetween(originalNode, node));
				}
			}

		}

		private Edge createEdgeBetween(Node originalNode, Node node) {
			// The edge is registered on both end nodes before it is returned, so the geometry
			// receives an edge that is already linked.
			Edge newEdge = new Edge(originalNode.getWorkflowGeometry(), originalNode.getMainOutputConnector(),  node.getMainInputConnector());
			originalNode.addOutEdge(newEdge);
			node.addInEdge(newEdge);
			newEdge.setEdgeWidth(2.0);
			newEdge.setEdgeColor(Color.RED);
			return newEdge;
		}

		public Collection<String> getUndefinedVariables() throws ExpressionException {
			HashSet<String> variables = new HashSet<String>();
			HashSet<String> undefinedVariables = new HashSet<String>();

			// Names of nodes that already feed this node count as defined variables.
			ArrayList<Node> incomingNodes = node.getInNodes();
			for (Node node : incomingNodes) {
				variables.add(node.getName());
			}

			// Variables come from parsing the expression as JavaScript; a name used several times
			// collapses to one entry in the result set.
			ArrayList<String> expVars = Expression.parseExpression(ExpressionLanguage.JAVASCRIPT, node.getExpression()).getVariablesSequence();
			for (String expVar : expVars) {
				// strip the index part of array references, e.g. "x[2]" becomes "x"
				int firstBracket = expVar.indexOf('[');
				// Requires at least one character before '[', then cuts out the bracketed index;
				// for example "m[3]" becomes "m" + "" = "m", which can then match a node name.
				if (firstBracket > 0) {
					int lastBracket = expVar.indexOf(']');
					if (lastBracket > 0) {
						expVar = expVar.substring(0, firstBracket) + expVar.substring(lastBracket + 1);
					}
				}
				if (!variables.contains(expVar)) {
					undefinedVariables.add(expVar);
				}
			}
			return undefinedVariables;
		}
	}

	private class TransferVarNodeConversion implements NodeConversion {
		private final ExpressionBufferNode node;

		public TransferVarNodeConversion(ExpressionBufferNode node) {
			this.node = node;
		}

		@Override
		public void apply(DefaultWorkflowGeometry.WorkflowConversionGeometry workflowConversionGeometry) {
			// Removing the branch takes precedence; adding an output node is considered only when
			// no removal is needed.
			if (isRemoveNodeBranchRequired()) {
				removeNodeBranch();
			} else if (isAddOutputRequired()) {
				addOutputNodes(workflowConversionGeometry);
			}
		}

		private boolean isRemoveNodeBranchRequired() {
			// Any upstream node implementing OutputInterface keeps the branch, whatever lies
			// downstream.
			for (Node inputNode: node.getInNodes()) {
				if (inputNode instanceof OutputInterface) {
					return false;
				}
			}
			return !hasRecursiveChildApplicationNode(node);
		}

		/**
		 * Depth-first search through outgoing nodes that returns true on the first ApplicationNode
		 * found at any depth.
		 */
		private boolean hasRecursiveChildApplicationNode(Node node) {
			for (Node outputNode: node.getOutNodes()) {
				if (outputNode instanceof ApplicationNode || hasRecursiveChildApplicationNode(outputNode)) {
					return true;
				}
			}
			return false;
		}

		private boolean isAddOutputRequired() {
			return node.getOutNodes().isEmpty();
		}

		/**
		 * Collects the buffer node itself, every downstream node and all their outgoing edges,
		 * then removes nodes before edges; a vetoed removal is logged and the loops carry on.
		 */
		private void removeNodeBranch() {
			List<Node> nodeList = new ArrayList<Node>();
			List<Edge> edgeList = new ArrayList<Edge>();
			getAllOutNodesAndEdges(node, nodeList, edgeList);
			for (Node outNode : nodeList) {
				try {
					node.getWorkflowModel().removeNode(outNode);
				} catch (WorkflowModelVetoException e) {
					LOGGER.log(Level.WARNING, e.getMessage(), e);
				}
			}
			for (Edge outEdge : edgeList) {
				try {
					node.getWorkflowModel().removeEdge(outEdge, false, true);
				} catch (WorkflowModelVetoException e) {
					LOGGER.log(Level.WARNING, e.getMessage(), e);
				}
			}
		}

		private void getAllOutNodesAndEdges(Node node, List<Node> nodeList, List<Edge> edgeList) {
			// The starting node is added too, so removeNodeBranch deletes the expression buffer
			// node along with its descendants.
			nodeList.add(node);
			edgeList.addAll(node.getOutEdges());
			for (Node outNode : node.getOutNodes()) {
				getAllOutNodesAndEdges(outNode, nodeList, edgeList);
			}
		}

		private void addOutputNodes(DefaultWorkflowGeometry.WorkflowConversionGeometry workflowConversionGeometry) {
			try{
				if(isOutputVariableNeeded()){
					OutputParameterNode addNode = getOutputParameterNode();
					workflowConversionGeometry.putNode(addNode);
					workflowConversionGeometry.putEdge(createEdgeBetween(node, addNode));
					// The new node is also listed in the conversion info panel, alongside being
					// placed and linked in the geometry.
					workflowConversionGeometry.addNodeToConversionInfoPanel(addNode);
				}
			}catch(Exception e){
				LOGGER.log(Level.WARNING, "Unable to create the outputPatameter for the: " +  node.getName(), e);
			}
		}

		private Edge createEdgeBetween(Node originalNode, Node node) {
			Edge newEdge = new Edge(originalNode.getWorkflowGeometry(), originalNode.getMainOutputConnector(),  node.getMainInputConnector());
			originalNode.addOutEdge(newEdge);
			node.addInEdge(newEdge);
			newEdge.setEdgeWidth(2.0);
			newEdge.setEdgeColor(Color.RED);
			return newEdge;
		}

		private boolean isOutputVariableNeeded() {
			return node.getOutNodes().isEmpty();
		}

		private OutputParameterNode getOutputParameterNode() throws WorkflowModelVetoException {
			// Placed in the same subsystem, 40 units below the buffer node, and it copies the
			// node's data type, colours, border and orientation.
			OutputParameterNode outputParameterNode = new OutputParameterNode(node.getWorkflowGeometry(), node.getSubsystem(), node.getX(), node.getY() + 40);
			// Every occurrence of "_converted" is removed; for example "speed_converted" gives the
			// output parameter the name "speed".
			outputParameterNode.setName(node.getName().replace("_converted", ""));
			outputParameterNode.setDataType(node.getDataType());
			outputParameterNode.setBackground(node.getBackground());
			outputParameterNode.setForeground(node.getForeground());
			outputParameterNode.setBorderWidth(node.getBorderWidth());
			outputParameterNode.setOrientation(node.getOrientation(), true);

			return outputParameterNode;
		}
	}
}
