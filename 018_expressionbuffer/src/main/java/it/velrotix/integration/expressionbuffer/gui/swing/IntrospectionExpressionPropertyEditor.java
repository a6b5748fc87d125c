/*
 * Supplies a Swing property editor for an expression buffer node's expression, which opens a
 * calculator-style script pad. Before the pad is shown, it builds a tree of variables from the
 * nodes wired into the node's main input connector, each labelled with that node's name, icon,
 * current value and data type. The expression property must be set through setExpression before
 * showEditor runs. When the pad is accepted, its text is written back to that property and to the
 * cell editor value, and editing is ended.
 */
package it.velrotix.integration.expressionbuffer.gui.swing;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.api.FrontierDatabase;
import it.velrotix.integration.expressionbuffer.workflow.ExpressionBufferNode;
import it.velrotix.javascript.expression.gui.swing.CalculatorExpressionEditor;
import it.velrotix.javascript.expression.gui.swing.CalculatorExpressionPropertyEditor;
import it.velrotix.procint.vectorinput.workflow.VectorInputNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.procint.workflow.InputParameterNode;
import it.velrotix.util.VariablePort;
import it.velrotix.util.props.ExpressionPropertyImpl;
import it.velrotix.workflow.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

class IntrospectionExpressionPropertyEditor extends CalculatorExpressionPropertyEditor {

    private static final long serialVersionUID = 1L;

    private final ExpressionBufferNode node;

    private ExpressionPropertyImpl expression;
    /**
     * Parent component that the script pad is shown against.
     */
    private JComponent gNodeEditor;

    public IntrospectionExpressionPropertyEditor(JComponent parent,
	    ExpressionBufferNode expressionNode) {
	this.node = expressionNode;
	this.gNodeEditor = parent;
    }

    @Override
    public void setExpression(ExpressionPropertyImpl expressionProperty) {
	expression = expressionProperty;
    }

    /**
     * Builds a root "Variables" with one "Input Data" branch that holds a leaf for each DataNode
     * among the in-nodes. The branch is attached whenever the in-node list is non-empty, so
     * in-nodes that are not DataNodes still yield an empty "Input Data" branch. With no in-nodes
     * the tree is a bare root.
     */
    private DefaultTreeModel getTreeModel() {
	DefaultMutableTreeNode top = new DefaultMutableTreeNode(
		new VariablePort("Variables", VariablePort.PortType.INPUT,
			null, Double.class));
	DefaultTreeModel tree = new DefaultTreeModel(top);

	final DefaultMutableTreeNode inputVars = new DefaultMutableTreeNode(
		new VariablePort("Input Data", VariablePort.PortType.INPUT,
			null, Double.class));

	ArrayList<Node> nodeList = node.getInNodes(node
		.getMainInputConnector());

	for (Node inputNode : nodeList) {
	    if (DataNode.class.isInstance(inputNode)) {
		final VariablePort variablePort = new VariablePort(
			inputNode.getName(), VariablePort.PortType.INPUT,
			inputNode.getSmallIcon(), getInputNodeValue(inputNode),
			Double.class);
		// The port starts typed as Double and is then retyped with the input node's own data type.
		Class dataType = ((DataNode) inputNode).getDataType();
		variablePort.setDataClass(dataType);
		// A design database is shown through the FrontierDatabase wrapper, replacing the raw value
		// set when the port was built.
		if (dataType == FrontierDesignDB.class) {
		    variablePort
			    .setValue(toFrontierDatabase((FrontierDesignDB) getInputNodeValue(inputNode)));
		}
		final DefaultMutableTreeNode entry = new DefaultMutableTreeNode(
			variablePort);
		inputVars.add(entry);
	    }
	}
	if (!nodeList.isEmpty()) {
	    top.add(inputVars);
	}

	return tree;
    }

    private FrontierDatabase toFrontierDatabase(FrontierDesignDB dbProvided) {
	return new FrontierDatabase(dbProvided);
    }

    /**
     * Returns the value to display for an input node, or null for any other kind of node. A vector
     * is rendered as text: a size-3 vector with constants 1, 2 and 3 yields "[1.0, 2.0, 3.0]".
     */
    protected Object getInputNodeValue(Node node) {
	if (node instanceof InputNode) {
	    return ((InputNode) node).getValue();
	} else if (node instanceof InputParameterNode) {
	    return ((InputParameterNode) node).getRuntimeValue();
	} else if (node instanceof VectorInputNode) {
	    final int size = ((VectorInputNode) node).getSize();
	    double[] valueVector = new double[size];
	    for (int i = 0; i < size; i++) {
		valueVector[i] = ((VectorInputNode) node).getConstant(i);
	    }
	    return Arrays.toString(valueVector);
	}

	return null;
    }

    @Override
    public void showEditor() {
	try {
	    final CalculatorExpressionEditor scriptPad = new CalculatorExpressionEditor(
		    getTreeModel());
	    scriptPad.setExpression(this.expression.getValue());
	    final int result = scriptPad.showScriptPad(this.gNodeEditor,
		    CalculatorExpressionEditor.TITLE, getClass().getName());
	    // A result of 1 from the pad is treated as acceptance; any other result leaves the
	    // property and the cell value unchanged.
	    if (result == 1) {
		this.expression.setValue(scriptPad.getExpression());
		setCellEditorValue(scriptPad.getExpression());
		fireEditingStopped();
	    }
	} catch (final Throwable ex) {
	    Logger.getLogger(getClass().getName()).log(Level.SEVERE,
		    "Error setting if expression", ex);
	}
    }

}
