package it.velrotix.integration.lut.workflow.gui.swing;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.wizard.WizardModelLoader;
import it.velrotix.integration.lut.props.LUTDataInputConnectorEditor;
import it.velrotix.integration.lut.props.LUTDataOutputConnectorEditor;
import it.velrotix.integration.lut.workflow.LUTNode;
import it.velrotix.integration.lut.workflow.library.LUTNodeManager;
import it.velrotix.procint.workflow.gui.swing.ProcessInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ProcessOutputConnectorEditor;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Editor panel for the lut node.
 * 
 * The editor panel lets you set the name and description of the node, select
 * the table it uses and configure its input and output connectors.
 * 
 */
public class LUTGNodeEditor extends DefaultNodeConfigurationEditor<LUTNode> 
        implements PropertyChangeListener {
    /** Help page for node editor. */
    private static final String HELP_PAGE = 
        LUTNodeManager.getString("lut.help"); //$NON-NLS-1$
    /** Label for the name of the node. */
    private static final String NAME_LABEL = 
        LUTNodeManager.getString("lut.label.name"); //$NON-NLS-1$
    /** Title for the panel containing the node properties. */
    private static final String CATEGORY_TITLE = 
        LUTNodeManager.getString("lut.label.category.title"); //$NON-NLS-1$
    
    /** Label for the table selection. */
    private static final String SELECT_TABLE_LABEL = 
        LUTNodeManager.getString("lut.label.select.lut"); //$NON-NLS-1$
    /** Category panel. */
    private CategoryTable propertyPanel;
    /** Name of the node. */
    private StringPropertyImpl nameProperty;
    /** Description of the node. */
    private StringPropertyImpl descriptionProperty;
    /** Table selected for the node. */
    private SelectPropertyImpl<String, String> selectTableProperty;
    /** Parent category for all the categories. */
    private Category category;
    /** Element used to show informations about the input connector. */
    private final LUTDataInputConnectorEditor dataInputConnectorEditor = 
            new LUTDataInputConnectorEditor();
    /** Element used to configure the output connector. */
    private final LUTDataOutputConnectorEditor dataOutputConnectorEditor = 
            new LUTDataOutputConnectorEditor();
    /** Element used to show informations about the process input ports. */
    private final ProcessInputConnectorEditor processInputConnectorEditor = new ProcessInputConnectorEditor();
    /** Element used to configure process output ports. */
    private final ProcessOutputConnectorEditor processOutputConnectorEditor = new ProcessOutputConnectorEditor();

    /**
     * Creates a new editor panel for the lut node.
     */
    public LUTGNodeEditor() {
        super(HELP_PAGE);
    }
    
    /**
     * Get the title of this editor.
     * 
     * @return the title of the editor.
     */
    public String getTitle() {
        return CATEGORY_TITLE;
    }
    
    /**
     * Reloads the variables every time the select table property changes
     * its value.
     * 
     * @param evt the event fired from this editor.
     * 
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only changes to the value of the table selection reload the variables. Other properties
        // and events are ignored.
        if (evt.getSource() == selectTableProperty) {
            if (evt.getPropertyName().equals("value")) { //$NON-NLS-1$
                populateAccessories();
            }
        }
    }
    private final WizardModelLoader modelLoader = new WizardModelLoader();

    /**
     * Loads the variables of the selected table into the node and the data
     * connector editors.
     */
    private void populateAccessories() {
        String name = selectTableProperty.getSelectedKey(); 
        
        FrontierDesignDB db = null;
        // The design database is checked first, so it takes precedence over an entry with the same
        // name in dbHash.
        if (name.equals(FrontierDesignDB.designDB.getName()))
            db = FrontierDesignDB.designDB;
        else
            db = FrontierDesignDB.dbHash.get(name);
        // An unknown name or a database without designs clears only the connector editors. The
        // node keeps the variables, minima and maxima it already had.
        if ( db != null && db.getDesignsCount() > 0) {
            // The samples must be loaded before the getters below are read, since the getters
            // return data from the last load.
            modelLoader.loadSamples(db);
            LUTNode node = getNode();
            // The node is written directly on each table selection, not later in saveData.
            node.setVariablesName(modelLoader.getNames());
            node.setMinima(modelLoader.getMinima());
            node.setMaxima(modelLoader.getMaxima());
            dataOutputConnectorEditor.setVariables(modelLoader.getNames());
            dataInputConnectorEditor.setVariables(modelLoader.getNames());
        } else {
            dataOutputConnectorEditor.setVariables(null);
            dataInputConnectorEditor.setVariables(null);
        }
    }
    
    /**
     * Initializes the center panel of the node editor.
     */
    @Override
    protected void initJPanelCenter() {
        super.initJPanelCenter();
        
        JPanel leftPanel = new JPanel(new GridBagLayout());
        UIComponent.constrain(leftPanel, processInputConnectorEditor, 
                0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
        UIComponent.constrain(leftPanel, dataInputConnectorEditor, 
                0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
        // The glue in the last row takes all vertical weight, so the connector editors stay packed
        // at the top.
        UIComponent.constrain(leftPanel, Box.createGlue(), 
                0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 0);
        JPanel rightPanel = new JPanel(new GridBagLayout());
        UIComponent.constrain(rightPanel, processOutputConnectorEditor, 
                0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
        UIComponent.constrain(rightPanel, dataOutputConnectorEditor,
                0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
        UIComponent.constrain(rightPanel, Box.createGlue(),
                0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 0);

        JScrollPane left = new JScrollPane(leftPanel);
        JScrollPane right = new JScrollPane(rightPanel);

        // Only 2 pixels on the inner sides give a 4 pixel gap between the two panes, against 8
        // pixels at the outer edges.
        left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 2));
        right.setBorder(BorderFactory.createEmptyBorder(8, 2, 8, 8));

        JSplitPane centerSplit =
            new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);

        // A proportional divider location takes effect only once the split pane has a size. The
        // resize weight keeps extra space shared equally between both sides.
        centerSplit.setDividerLocation(0.5);
        centerSplit.setResizeWeight(0.5);
        getCenter().add(centerSplit);
    }
    
    /**
     * Initialize the head panel of the node editor.
     */
    @Override
    protected void initJHead() {
        super.initJHead();
        
        getHead().setLayout(new GridBagLayout());
        category = new Category(CATEGORY_TITLE);
        
        nameProperty = new StringPropertyImpl("name", NAME_LABEL); //$NON-NLS-1$
        descriptionProperty =
            new StringPropertyImpl("description", DESCRIPTION_LABEL); //$NON-NLS-1$
        
        // A single empty option is a placeholder until loadData sets the real options. The
        // listener ties every later selection to populateAccessories.
        selectTableProperty = new SelectPropertyImpl<String,String>(
                "table", new String[]{""}, new String[]{""}, SELECT_TABLE_LABEL); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        selectTableProperty.addPropertyChangeListener(this);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(selectTableProperty);

        propertyPanel = new CategoryTable();

        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);

        // properties
        propertyPanel.addCategory(category);
        UIComponent.constrain(getHead(), propertyPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);
    }
    
    /**
     * Loads the data into this editor to show informations about the lut.
     */
    protected void loadData() {        
        LUTNode node = getNode();
        
        // load table information
        nameProperty.setValue(node.getName());
        Hashtable<String, FrontierDesignDB> workTables = FrontierDesignDB.dbHash;
        
        // One extra slot holds the design database, placed last. For example, two tables in dbHash
        // give length 3: indices 0 and 1 from the hash and index 2 for the design database.
        String[] selections = new String[workTables.size() + 1];
        String[] options = new String[workTables.size() + 1];
        int counter = 0;
        // Hashtable key order is unspecified, so the table at index 0 is not fixed from one run to
        // another.
        for (String name : workTables.keySet()) {
            selections[counter] = name;
            options[counter] = name;
            counter++;
        }
        selections[workTables.size()] = FrontierDesignDB.designDB.getName();
        options[workTables.size()] = FrontierDesignDB.designDB.getName();
        if (selections.length > 0) {            
            selectTableProperty.setOptions(selections, options);
            // A stored table name is selected again. Without one, the first option is chosen.
            if (node.getTableName() != null) {
                selectTableProperty.setSelectedKey(node.getTableName());
            } else {
                selectTableProperty.setSelectedIndex(0);
            }
        } else {
            selectTableProperty.setOptions(selections, options);
        }
        
        descriptionProperty.setValue(node.getDescription());

        // This is called explicitly so the node and the connector editors get the variables of the
        // selected table even if the selection fires no change event.
        populateAccessories();
        
        dataInputConnectorEditor.setApplicationNode(node);
        dataOutputConnectorEditor.setApplicationNode(node);
        
        processInputConnectorEditor.setApplicationNode(node);
        processOutputConnectorEditor.setApplicationNode(node);
    }
    
    /**
     * Save the data into the node.
     * 
     * @throws WorkflowModelVetoException if exceptions are thrown from the 
     * workflow. 
     */
    protected void saveData() throws WorkflowModelVetoException {        
        LUTNode node = getNode();
        
        propertyPanel.stopEditing();
        
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        // Only the table name is set here. The variables, minima and maxima were already written
        // when the table was selected.
        node.setTableName(selectTableProperty.getSelectedKey());
        
        dataInputConnectorEditor.updateModel();
        dataOutputConnectorEditor.updateModel();
        
        processInputConnectorEditor.updateModel();
        processOutputConnectorEditor.updateModel();
    }
}
