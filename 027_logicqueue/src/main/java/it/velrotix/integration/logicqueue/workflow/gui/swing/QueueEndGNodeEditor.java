/*
 * Edits a queue end node's name, description and queue length in a one-category property table
 * placed in the editor head. The end node does not hold the length itself: loadData reads it from
 * the companion start node and saveData writes it back there, so both nodes of a pair show and
 * change one value. initJHead must run before loadData or saveData, because those two methods use
 * the property fields it creates. Both connector-editor factories return null.
 */
package it.velrotix.integration.logicqueue.workflow.gui.swing;

import it.velrotix.integration.logicqueue.workflow.QueueEndNode;
import it.velrotix.integration.logicqueue.workflow.QueueStartNode;
import it.velrotix.integration.logicqueue.workflow.library.QueueEndNodeManager;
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

public class QueueEndGNodeEditor extends IntegrationNodeEditor<QueueEndNode> {

    /**
     * These labels and the help key are looked up once, when the class is initialised, through
     * QueueEndNodeManager.getString.
     */
    private static final String NAME = QueueEndNodeManager.getString("logicqueue.end.label.name");
    private static final String QUEUE_LENGTH =
            QueueEndNodeManager.getString("logicqueue.end.label.concurrent.evaluations");
    private static final String HELP_PAGE = QueueEndNodeManager.getString("logicqueue.end.help");
    private static final String CATEGORY = QueueEndNodeManager.getString("logicqueue.end.label.properties");

    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    /**
     * Shows the companion start node's queue length rather than a value of the end node.
     */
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


    public QueueEndGNodeEditor() {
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
        // The bounds come from QueueStartNode, the node the value is saved to, so this editor
        // accepts the same range as the start node's editor.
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
        // The superclass loads its own data first; the node fetched below is the one this editor
        // is bound to.
        super.loadData();
        final QueueEndNode node = getNode();
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        // The length lives on the companion, so this editor and the companion's editor show the
        // same value. A deleted companion leaves the length unshown.
        if (node.getCompanion() != null) {
            lengthProperty.setValue(node.getCompanion().getQueueLength());
        }
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException {
        // If the superclass vetoes by throwing, none of the values below are written.
        super.saveData();
        final QueueEndNode node = getNode();
        // Any cell edit still in progress is ended first, so the values read below include text
        // still open in a cell editor.
        propertyPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        // Writing through the companion changes the value the companion's own editor will load.
        // A deleted companion has no length to write.
        if (node.getCompanion() != null) {
            node.getCompanion().setQueueLength(lengthProperty.getValue());
        }
    }

    public void refreshAfterIntrospection() {
    }

    /**
     * This node offers no parameter chooser decoration.
     */
    public ParameterChooserDecorator getDecorator() {
        return null;
    }

}
