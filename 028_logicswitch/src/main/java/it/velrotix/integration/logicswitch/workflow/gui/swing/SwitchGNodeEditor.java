/*
 * Builds and drives the property panel for a switch node. initJHead creates a two-category table:
 * a basic one with name, description and expression, and an advanced one with four variable-name
 * strings. loadData copies the node's values into these properties, and saveData writes them back.
 * All property fields are created in initJHead, so it must run before loadData or saveData touches
 * them. The expression property has its own editor: it saves the form first, then opens a
 * calculator pad whose tree is built from the data input connectors, and writes the pad's
 * expression back only when the pad is accepted.
 */
package it.velrotix.integration.logicswitch.workflow.gui.swing;

import it.velrotix.integration.logicswitch.workflow.SwitchNode;
import it.velrotix.integration.logicswitch.workflow.library.SwitchNodeManager;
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

public class SwitchGNodeEditor extends IntegrationNodeEditor<SwitchNode> {

    private static final String  NAME         = SwitchNodeManager.getString("switch.label.name");
    private static final String  EXPRESSION   = SwitchNodeManager.getString("switch.label.switch.expression");

    private static final String  HELP_PAGE    = SwitchNodeManager.getString("switch.help");
    private static final String  CATEGORY     = SwitchNodeManager.getString("switch.label.properties");
    private static final String  CATEGORY_ADVANCED = SwitchNodeManager.getString("switch.label.advanced.props");

    private static final String  SET_CWD       = SwitchNodeManager.getString("switch.label.set.cwd");
    private static final String  SET_ID       = SwitchNodeManager.getString("switch.label.set.id");
    private static final String  SET_USER       = SwitchNodeManager.getString("switch.label.set.user");
    private static final String  SET_PRJ       = SwitchNodeManager.getString("switch.label.set.prj");

    private StringPropertyImpl           nameProperty;
    private StringPropertyImpl           descriptionProperty;
    
    private ExpressionPropertyImpl           expressionProperty;
    private CategoryTable       propertyPanel;

    private StringPropertyImpl         cwdVarProperty;
    private StringPropertyImpl         idVarProperty;
    private StringPropertyImpl         userVarProperty;
    private StringPropertyImpl         prjVarProperty;

    @Override
    protected DataInputConnectorEditor createDataInputConnectorEditor() {
        return new ScriptDataInputConnectorEditor();
    }

    @Override
    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
        // No output connector editor is supplied for this node, so callers get null here.
        return null;
    }

    public SwitchGNodeEditor() {
        super(HELP_PAGE);
    }

    public void refreshAfterIntrospection() {
    }

    public ParameterChooserDecorator getDecorator() {
        return null;
    }

    public String getTitle() {
        // The title reuses the properties category label, so the window title and the first
        // category header show the same text.
        return CATEGORY;
    }

    @Override
    protected void initJHead() {
        super.initJHead();
        Category category = new Category(CATEGORY);

        nameProperty = new StringPropertyImpl("name", NAME);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        expressionProperty = new ExpressionPropertyImpl("expression", EXPRESSION);
        
        CalculatorExpressionPropertyEditor expEditor = new CalculatorExpressionPropertyEditor() {

            @Override
            public void showEditor() {
                try {
                    // Saving first pushes pending form edits into the node before the pad's tree
                    // model reads the input connector editor. If saveData throws, the catch below
                    // logs it and the pad never opens.
                    SwitchGNodeEditor.this.saveData();
                    
                    CalculatorExpressionEditor scriptPad = new CalculatorExpressionEditor(
                            new NodeConnectorsTreeModel(SwitchGNodeEditor.this.getDataInputConnectorEditor(), null));
                    
                    // The pad starts from the property's current value, which may hold edits not
                    // yet saved to the node.
                    String newValue = expressionProperty.getValue();
                    scriptPad.setExpression(newValue);
                    // getClass() here is the anonymous editor subclass, so that class's name is
                    // what the pad receives.
                    int result = scriptPad.showScriptPad(SwitchGNodeEditor.this.getParent(), CalculatorExpressionEditor.TITLE, getClass().getName());

                    // Only a result of 1 counts as acceptance; any other value leaves the
                    // expression unchanged.
                    if (result == 1) {
                        expressionProperty.setValue(scriptPad.getExpression());
                        // Setting the cell value and firing editing-stopped makes the table cell
                        // show and keep the new expression, not just the backing property.
                        setCellEditorValue(scriptPad.getExpression());
                        fireEditingStopped();
                    }
                
                } catch (Exception ex) {
                    // Failures are logged and swallowed, so the table stays usable. Whatever was
                    // set before the failure remains.
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error editing switch expression", ex);
                }
            }
        };

        expressionProperty.setEditor(expEditor);

        // The description gets a text editor and renderer instead of the default single-line
        // string handling.
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(expressionProperty);
        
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
        // EXPAND_ALL keeps both categories open, so the advanced variables are visible without
        // expanding them.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(advancedCategory);

        UIComponent.constrain(getHead(), propertyPanel, 0, 0, 1, 1, 1, 1, 1, 10, 8);
    }

    @Override
    protected void loadData() {
        // The superclass loads first; afterwards each property is filled from the same node
        // returned by getNode().
        super.loadData();
        SwitchNode node = getNode();

        cwdVarProperty.setValue(node.getCwdVar());
        idVarProperty.setValue(node.getIdVar());
        userVarProperty.setValue(node.getUserVar());
        prjVarProperty.setValue(node.getPrjVar());

        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        expressionProperty.setValue(node.getExpression());
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException {
        // If the superclass vetoes with WorkflowModelVetoException, the method stops here and none
        // of this editor's values reach the node.
        super.saveData();
        SwitchNode node = getNode();
        
        // Stopping the table's editing commits any cell still being typed in, so the getValue
        // calls below see the latest input.
        propertyPanel.stopEditing();

        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        node.setExpression(expressionProperty.getValue());
        
        node.setCwdVar(cwdVarProperty.getValue());
        node.setIdVar(idVarProperty.getValue());
        node.setUserVar(userVarProperty.getValue());
        node.setPrjVar(prjVarProperty.getValue());
    }

}
