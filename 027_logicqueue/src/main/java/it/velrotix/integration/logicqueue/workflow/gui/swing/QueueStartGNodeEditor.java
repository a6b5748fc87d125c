/*
 * Edits a queue start node's name, description and queue length in a one-category property table
 * placed in the editor head. The start node owns the length, and the matching end node's editor
 * reads and writes this same value through its companion link. initJHead creates the property
 * fields, so it must run before loadData or saveData use them.
 */
package it.velrotix.integration.logicqueue.workflow.gui.swing;

import it.velrotix.integration.logicqueue.workflow.QueueStartNode;
import it.velrotix.integration.logicqueue.workflow.library.QueueStartNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;

public class QueueStartGNodeEditor extends IntegrationNodeEditor<QueueStartNode> {

    /**
     * These labels and the help key are resolved once, at class initialisation, through
     * QueueStartNodeManager.getString.
     */
    private static final String NAME = QueueStartNodeManager.getString("logicqueue.start.label.name");
    private static final String QUEUE_LENGTH =
            QueueStartNodeManager.getString("logicqueue.start.label.concurrent.evaluations");
    private static final String HELP_PAGE = QueueStartNodeManager.getString("logicqueue.start.help");
    private static final String CATEGORY = QueueStartNodeManager.getString("logicqueue.start.label.properties");

    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private IntPropertyImpl lengthProperty;
    /**
     * Kept as a field so that saveData can end an open cell edit before reading the values.
     */
    private CategoryTable propertyPanel;

    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
        return null;
    }

    protected DataInputConnectorEditor createDataInputConnectorEditor() {
        return null;
    }

    public QueueStartGNodeEditor() {
        super(HELP_PAGE);
    }

    public String getTitle() {
        return CATEGORY;
    }

    @Override
    protected void initJHead() {
        super.initJHead();
        Category category = new Category(CATEGORY);
        nameProperty = new StringPropertyImpl("name", NAME);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        // The end node's editor uses the same QUEUE_LENGTH_MIN and QUEUE_LENGTH_MAX bounds, so
        // both editors accept one range for the shared value.
        lengthProperty = new IntPropertyImpl("length", QueueStartNode.QUEUE_LENGTH_MIN, QueueStartNode.QUEUE_LENGTH_MAX, QUEUE_LENGTH);

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(lengthProperty);

        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);

        UIComponent.constrain(getHead(), propertyPanel, 0, 0, 1, 1, 1, 1, 1, 10, 8);
    }

    @Override
    protected void loadData() {
        super.loadData();
        final QueueStartNode node = getNode();
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        // The length is read straight from this node, unlike the end editor, which goes through
        // the companion.
        lengthProperty.setValue(node.getQueueLength());
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException {
        // A veto thrown by the superclass stops the save before any field below is changed.
        super.saveData();
        final QueueStartNode node = getNode();
        // A cell still being edited is committed first; otherwise the last typed value could be
        // missing from the properties read below.
        propertyPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        // This also changes what the companion end node's editor will load next time.
        node.setQueueLength(lengthProperty.getValue());
    }

    public void refreshAfterIntrospection() {
    }

    public ParameterChooserDecorator getDecorator() {
        return null;
    }

}
