/*
 * Provides the Swing property editor for an IfNode: initJHead builds a table with a general
 * category (name, description, condition expression) and an advanced category (four variable-name
 * strings), loadData copies the node's values into those properties, and saveData writes them
 * back. Because the property fields are only created in initJHead, it must run before loadData or
 * saveData. The expression cell opens a calculator script pad whose variable tree comes from the
 * input connector editor. The output connector editors are bound to the node's connectors 2 and 3
 * on each load.
 */
package it.velrotix.integration.logicif.workflow.gui.swing;

import it.velrotix.integration.logicif.workflow.IfNode;
import it.velrotix.integration.logicif.workflow.library.IfNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.javascript.expression.gui.swing.CalculatorExpressionEditor;
import it.velrotix.javascript.expression.gui.swing.CalculatorExpressionPropertyEditor;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataInputConnectorEditor;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.ExpressionPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.NodeConnectorsTreeModel;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IfGNodeEditor extends IntegrationNodeEditor<IfNode> {

    private static final String NAME  = 
        IfNodeManager.getString("if.label.name");
    private static final String EXPRESSION  = 
        IfNodeManager.getString("if.label.if.expression");
    private static final String HELP_PAGE  = 
        IfNodeManager.getString("if.help");
    private static final String CATEGORY = 
        IfNodeManager.getString("if.label.props");
    private static final String CATEGORY_ADVANCED = 
        IfNodeManager.getString("if.label.advanced.props");
    private static final String SET_CWD = 
        IfNodeManager.getString("if.label.set.cwd");
    private static final String SET_ID = 
        IfNodeManager.getString("if.label.set.id");
    private static final String SET_USER = 
        IfNodeManager.getString("if.label.set.user");
    private static final String SET_PRJ = 
        IfNodeManager.getString("if.label.set.prj");

    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private ExpressionPropertyImpl expressionProperty;
    private CategoryTable propertyPanel;
    private StringPropertyImpl cwdVarProperty;
    private StringPropertyImpl idVarProperty;
    private StringPropertyImpl userVarProperty;
    private StringPropertyImpl prjVarProperty;

    
    /**
     * Factory override: the script pad built in initJHead lists its variables from the input
     * connector editor, so a script-aware editor is used here.
     */
    protected DataInputConnectorEditor createDataInputConnectorEditor() {
        return new ScriptDataInputConnectorEditor();
    }

    /**
     * The output editor returned here gives each linked target node either an exit condition or an
     * exit-port choice.
     */
    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
        return new IfNodeDataOutputConnectorEditor();
    }
    
    public IfGNodeEditor() {
        super(HELP_PAGE);
    }

    public String getTitle() {
        return CATEGORY;
    }

    /**
     * No parameter chooser decoration is applied to this editor.
     */
    public ParameterChooserDecorator getDecorator() {
        return null;
    }

    public void refreshAfterIntrospection() {
        // EMPTY
    }

    /**
     * Calls super first so the head panel exists before the property table is placed into it.
     */
    protected void initJHead() {
        super.initJHead();
        Category category = new Category(CATEGORY);
        nameProperty = new StringPropertyImpl("name", NAME);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        expressionProperty = new ExpressionPropertyImpl("expression", 
                EXPRESSION);
        // Replaces the default expression cell editor with one that opens the script pad seeded
        // with the current expression.
        CalculatorExpressionPropertyEditor expEditor = new CalculatorExpressionPropertyEditor() {

            public void showEditor() {
                try {
                    // Writes all pending edits to the node before the pad opens; if the model
                    // vetoes the save, the exception is caught below and the pad is never shown.
                    IfGNodeEditor.this.saveData();
                    CalculatorExpressionEditor scriptPad = 
                        new CalculatorExpressionEditor(
                        new NodeConnectorsTreeModel(IfGNodeEditor.this.getDataInputConnectorEditor(), null)
                    );
                    String newValue = expressionProperty.getValue();
                    scriptPad.setExpression(newValue);
                    int result = scriptPad.showScriptPad(
                            IfGNodeEditor.this.getParent(), 
                            CalculatorExpressionEditor.TITLE, 
                            getClass().getName());
                    // 1 means the script pad was confirmed
                    if (result == 1) {
                        // On confirm, the new text goes into the property and the cell editor, and
                        // editing is stopped so the table commits it; on cancel, the property
                        // keeps its old value.
                        expressionProperty.setValue(scriptPad.getExpression());
                        this.setCellEditorValue(scriptPad.getExpression());
                        this.fireEditingStopped();
                    }
                } catch (Exception ex) {
                    // Any failure, including a veto from saveData, is only logged, and the cell
                    // keeps its previous value.
                    Logger.getLogger(
                        getClass().getName()
                    ).log(Level.SEVERE, "Error setting if expression", ex);
                }
            }
        };
        expressionProperty.setEditor(expEditor);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(expressionProperty);
        
        // Holds the four names that saveData copies into the node's cwd, id, user and prj variable
        // settings.
        Category advancedCategory = new Category(CATEGORY_ADVANCED);
        
        cwdVarProperty = new StringPropertyImpl("cwdVar", SET_CWD);
        idVarProperty = new StringPropertyImpl("idVar", SET_ID);
        userVarProperty = new StringPropertyImpl("userVar", SET_USER);
        prjVarProperty = new StringPropertyImpl("prjVar", SET_PRJ);
        
        advancedCategory.addProperty(cwdVarProperty);
        advancedCategory.addProperty(idVarProperty);
        advancedCategory.addProperty(userVarProperty);
        advancedCategory.addProperty(prjVarProperty);

        propertyPanel = new CategoryTable();
        // Opens both categories at once, so the advanced fields are visible without being expanded
        // by hand.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(advancedCategory);
        UIComponent.constrain(getHead(), propertyPanel, 
                0, 0, 1, 1, 
                1, 1, 1, 
                10, 8);
    }

    /**
     * Refreshes every property from the node, so any edits not yet saved are replaced by the
     * node's current values.
     */
    protected void loadData() {
        super.loadData();
        IfNode node = getNode();
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        expressionProperty.setValue(node.getExpression());
        cwdVarProperty.setValue(node.getCwdVar());
        idVarProperty.setValue(node.getIdVar());
        userVarProperty.setValue(node.getUserVar());
        prjVarProperty.setValue(node.getPrjVar());
        // Connector index 2 goes to the process output editor and index 3 to the data output
        // editor.
        getProcessOutputConnectorEditor().setConnector(
                node.getConnector(2));
        getDataOutputConnectorEditor().setConnector(
                node.getConnector(3));
    }
    
    /**
     * Calls super first, then commits the table before reading any property values.
     */
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();
        IfNode node = getNode();
        // Ends any cell edit still in progress so that text typed but not yet committed is
        // included in the values read below.
        propertyPanel.stopEditing();
        String name = nameProperty.getValue();
        String description = descriptionProperty.getValue();
        String expression = expressionProperty.getValue();
        node.setExpression(expression);
        node.setName(name);
        node.setDescription(description);
        node.setCwdVar(cwdVarProperty.getValue());
        node.setIdVar(idVarProperty.getValue());
        node.setUserVar(userVarProperty.getValue());
        node.setPrjVar(prjVarProperty.getValue());
    }

}
