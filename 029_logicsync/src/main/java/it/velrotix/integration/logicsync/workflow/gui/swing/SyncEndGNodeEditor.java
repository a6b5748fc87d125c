/*
 * Swing property editor for a sync end node that shows one expanded category with the node's name
 * and description, fills it from the node on load and writes it back on save. initJHead has to run
 * before loadData or saveData, because those two use the property objects and the table that
 * initJHead creates. Both connector editors and the parameter decorator are null, so this editor
 * changes only these two fields.
 */
package it.velrotix.integration.logicsync.workflow.gui.swing;

import it.velrotix.integration.logicsync.workflow.SyncEndNode;
import it.velrotix.integration.logicsync.workflow.library.SyncEndNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;

/**
 * Graphical editor of SyncEndNode
 */
public class SyncEndGNodeEditor extends IntegrationNodeEditor<SyncEndNode> {

    /**
     * The label, help page and category strings come from the end node manager's resource bundle
     * and are resolved once, when this class is initialized.
     */
    private static final String NAME       = SyncEndNodeManager.getString("logicsync.end.label.name");

    private static final String HELP_PAGE    = SyncEndNodeManager.getString("logicsync.end.help");

    private static final String CATEGORY     = SyncEndNodeManager.getString("logicsync.end.label.properties");

    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private CategoryTable propertyPanel;

    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
        // No output connector editor is supplied for this node.
        return null;
    }

    protected DataInputConnectorEditor createDataInputConnectorEditor() {
        return null;
    }

    public SyncEndGNodeEditor() {
        super(HELP_PAGE);
    }

    public String getTitle() {
        return CATEGORY;
    }

    protected void initJHead() {
        super.initJHead();

        // The category label is also what getTitle returns.
        Category category= new Category(CATEGORY);
        
        nameProperty = new StringPropertyImpl("name", NAME);
        // DESCRIPTION_LABEL is not declared here, so it comes from a supertype; the description
        // gets a TextPropertyEditor in place of the property's default editor.
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);

        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);

        // The table goes into the container from getHead(), after super.initJHead() has prepared
        // the head.
        UIComponent.constrain(getHead(), propertyPanel, 0, 0, 1, 1, 1, 1, 1, 10, 8);
    }

    protected void loadData() {
        super.loadData();

        SyncEndNode node=getNode();

        // Overwrites whatever the properties held, including edits that were never saved.
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
    }

    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();

        SyncEndNode node=getNode();

        // Ends any cell edit still in progress so the typed text reaches the property before
        // getValue reads it; if super.saveData() throws a veto, neither field is written to the
        // node.
        propertyPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
    }

    public void refreshAfterIntrospection() {
        // no need to refresh
    }

    public ParameterChooserDecorator getDecorator() {
        return null;
    }
}
