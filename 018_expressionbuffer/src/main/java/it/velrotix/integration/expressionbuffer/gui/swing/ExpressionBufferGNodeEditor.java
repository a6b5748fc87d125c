package it.velrotix.integration.expressionbuffer.gui.swing;

import it.velrotix.integration.expressionbuffer.workflow.ExpressionBufferNode;
import it.velrotix.integration.expressionbuffer.workflow.library.ExpressionBufferNodeManager;
import it.velrotix.procint.workflow.gui.swing.ConnectedNodesProperties;
import it.velrotix.procint.workflow.gui.swing.ParametricGNodeEditor;
import it.velrotix.procint.workflow.gui.swing.action.ExportDbModelAction;
import it.velrotix.procint.workflow.gui.swing.action.ImportDbFromDesignSpaceAction;
import it.velrotix.procint.workflow.gui.swing.action.InheritDbModelAction;
import it.velrotix.util.props.ExpressionPropertyImpl;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.editor.DbPropertyEditor;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.tool.ParametricAddNodeTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Editor for an ExpressionBufferNode. The head holds the expression property and the DB model
 * actions. The center shows the node's input connections and output connections side by side, and
 * it is rebuilt on every loadData.
 */
public class ExpressionBufferGNodeEditor extends
                ParametricGNodeEditor<ExpressionBufferNode> {

    private static final String TITLE = ExpressionBufferNodeManager
        .getString("buffernode.editor.title");

    private static final String HELP_PAGE = ExpressionBufferNodeManager
        .getString("help.workflow.node.editor.buffer");

    /**
     * Label for the property representing the expression in the editor.
     */
    private static final String BUFFER_EXPRESSION_LABEL = ExpressionBufferNodeManager
        .getString("expressionbuffer.label.expression");
    /**
     * Label of the action that edits the expression.
     */
    private static final String EDIT_EXP_BUFFER_NODE_EXPRESSION = ExpressionBufferNodeManager
        .getString("expressionbuffer.edit.expression");

    private ConnectedNodesProperties outputNodes = null;
    private ConnectedNodesProperties inputNodes = null;
    

    /**
     * Action used for change the data type.
     */
    private AbstractAction changeTypeAction;
    private ExpressionPropertyImpl expressionEditorProperty;

    public ExpressionBufferGNodeEditor() {
        super(HELP_PAGE);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected void initJHead() {
        super.initJHead();
        // The DB model property gets its editor before any dialog actions are attached to it
        // below.
        dbModelProperty.setEditor(new DbPropertyEditor(true));

        /*
         * Expression that defines the result of the ExpressionBufferNode.
         */
        expressionEditorProperty = new ExpressionPropertyImpl("expression",
            BUFFER_EXPRESSION_LABEL);
        category.addProperty(expressionEditorProperty);

        /*
         * If the node has a design space interface, add an action to import
         * the model from the design space.
         */
        if (getNode().getDesignSpaceInterface() != null) {
            // The import-from-design-space action is offered only when the node has a design space
            // interface. Without one there is nothing to import from.
            dbModelProperty
                .addActionForDbEditorDialog(new ImportDbFromDesignSpaceAction(
                    this));
        }
        /* Add new Actions to the properties editor */
        InheritDbModelAction inheritDbModelAction = new InheritDbModelAction(
            INHERITMODEL_LABEL, this);
        ExportDbModelAction exportDbModelAction = new ExportDbModelAction(
            EXPORTMODEL_LABEL, this);
        dbModelProperty.addActionForDbEditorDialog(inheritDbModelAction);
        dbModelProperty.addActionForDbEditorDialog(exportDbModelAction);
    }

    /**
     * This returns an action list including the data type change action.
     */
    @Override
    public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {

        // The change-type action is created once and reused. Its enabled state is refreshed on
        // every call, because whether the data type can change depends on the node's current
        // state.
        if (changeTypeAction == null) {
            changeTypeAction = new ParametricAddNodeTool.ChangeTypeAction(this);
        }
        EditAction editAction = new EditAction();
        // Enable the changeTypeAction only if the node allows changing its data type
        changeTypeAction.setEnabled(getNode().canChangeDataType());

        return new Action[] { changeTypeAction, editAction };

    }

    @SuppressWarnings("rawtypes")
	@Override
    protected void loadData() {
        ExpressionBufferNode node = getNode();

        // Loading all the parametric node's data inside.
        super.loadData();

        // Loading the node's expression into the property.
        expressionEditorProperty.setValue(node.getExpression());
        
        // A new expression editor is bound on each load, so it always refers to the node being
        // loaded.
        IntrospectionExpressionPropertyEditor expEditor = new IntrospectionExpressionPropertyEditor(
            this, getNode());
        expEditor.setExpression(expressionEditorProperty);

        expressionEditorProperty.setEditor(expEditor);

        // And clean the center part of the frame to remove the old table!
        getCenter().removeAll();

        // 0 lists the input connections, 1 the output connections
        inputNodes = new ConnectedNodesProperties(0, node);
        outputNodes = new ConnectedNodesProperties(1, node);
        
        // disable editors for data connectors
        setEnableDataConnectors(inputNodes);
        setEnableDataConnectors(outputNodes);
        
        // The inner edges get a 2 px inset and the outer edges 8 px. The two panes then sit 4 px
        // apart at the divider.
        JScrollPane left = new JScrollPane(inputNodes.getComponent());
        JScrollPane right = new JScrollPane(outputNodes.getComponent());  
        left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 2));
        right.setBorder(BorderFactory.createEmptyBorder(8, 2, 8, 8));

        /*
         * Show the input and output connections side by side inside the
         * center part of the frame
         */
        JSplitPane centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        // A proportional divider location has no effect until the split pane is realized on
        // screen. The 0.5 resize weight still shares extra width equally between the two sides.
        centerSplit.setDividerLocation(0.5);
        centerSplit.setResizeWeight(0.5);
        getCenter().add(centerSplit);

    }

  
    /**
     * Marks every accessory property of the given connection list as disabled, so data connector
     * entries are shown but cannot be edited here.
     */
    private void setEnableDataConnectors(ConnectedNodesProperties nodes) {
        for (String name : nodes.getAccessories().keySet()) {
            Property property = nodes.getAccessories().get(name);
            property.setEnabled(false);
        }
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException {
        // inputNodes and outputNodes are only assigned in loadData, so loadData must run before
        // saveData.
        ExpressionBufferNode node = getNode();
        
        // Saving informations of a normal Parametric node!
        super.saveData();
        
        // When the expression property has not been created yet, the node keeps its current
        // expression.
        if (expressionEditorProperty != null)    node.setExpression(expressionEditorProperty.getValue());
        /* Update all the connectors */
        inputNodes.updateModel();
        outputNodes.updateModel();

    }

    class EditAction extends AbstractAction {

        public EditAction() {
            super(EDIT_EXP_BUFFER_NODE_EXPRESSION,
                ExpressionBufferNodeManager.getIcon("expressionbuffer.edit.icon"));
        }

        /**
         * The node's expression is overwritten with whatever the property holds once the editor
         * returns. expressionEditorProperty must already exist, which requires initJHead to have
         * run.
         */
        public void actionPerformed(ActionEvent e) {
            IntrospectionExpressionPropertyEditor editor = new IntrospectionExpressionPropertyEditor(
            		ExpressionBufferGNodeEditor.this, getNode());
            editor.setExpression(expressionEditorProperty);
            editor.showEditor();
            getNode().setExpression(expressionEditorProperty.getValue());
        }
    }
}
