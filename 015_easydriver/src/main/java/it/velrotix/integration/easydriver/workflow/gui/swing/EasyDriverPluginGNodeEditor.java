/*
 * Swing editor for an EasyDriver plugin node, showing name, description, timeout and grid use in a
 * property table, with a toolbar for the parameter chooser and preferences actions. Titles, the
 * preferences label and the preferences target are built from the node's descriptor name. loadData
 * fills the table from the node and refreshes the actions, and saveData ends any cell edit and
 * then writes the values back. getDecorator supplies a parameter chooser decorator bound to
 * EasyDriver plugin ports, created on first use and then reused.
 */
package it.velrotix.integration.easydriver.workflow.gui.swing;

import it.velrotix.integration.easydriver.workflow.EasyDriverPluginNode;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.awt.GridBagConstraints;

import javax.swing.ImageIcon;

public class EasyDriverPluginGNodeEditor extends IntegrationNodeEditor<EasyDriverPluginNode> {

    /**
     * Icon for the plugin preferences overlay.
     */
    public final static ImageIcon PREFS_OVERLAY_ICON = EasyDriverNodeManager.getIcon("easydriver.plugin.icon.prefs");

    /**
     * Format pattern filled with the node's descriptor name to label the preferences action.
     */
    private static final String PREFERENCES_LABEL = EasyDriverNodeManager.getString("easydriver.plugin.label.preferences");

    private static final String CATEGORY_ADVANCED = EasyDriverNodeManager.getString("easydriver.plugin.label.advanced.props");

    private static final String TIMEOUT_LABEL = EasyDriverNodeManager.getString("easydriver.label.timeout");

    private static final String KEEP_ALIVE_LABEL = EasyDriverNodeManager.getString("easydriver.label.keepalive");

    private static final String HELP_PAGE = EasyDriverNodeManager.getString("easydriver.help");

    private static final String CATEGORY = EasyDriverNodeManager.getString("easydriver.plugin.label.props");

    private static final String NODE_NAME = EasyDriverNodeManager.getString("easydriver.label.node.name");

    private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;

    private CategoryTable propertyPanel;

    private ParameterChooserDecorator parChoDecorator;

    private IntPropertyImpl timeoutProperty;

    /**
     * Built in initActions, which initJHead calls, so it is null until the head is built.
     */
    private IntegrationNodeEditor.PreferencesAction preferencesAction;

    /**
     * initJHead replaces this instance with one that defaults to true, and loadData then sets it
     * from the node.
     */
    private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);

    public EasyDriverPluginGNodeEditor() {
        super(HELP_PAGE);
    }

	@Override
	public String getTitle() {
		// Fills the CATEGORY pattern with the descriptor name, so each plugin kind gets its own
		// title.
		return String.format(CATEGORY, getNode().getDescriptorName());
	}

    /**
     * Reads the node for the label, the preferences target name and the icon, and is therefore run
     * from initJHead.
     */
    private void initActions() {
		preferencesAction = new IntegrationNodeEditor.PreferencesAction(this,
				String.format(PREFERENCES_LABEL, getNode().getDescriptorName()), getEasyDriverPluginNode().getDescriptorName(), getNode().getPrefsIcon());
    }

	@Override
	protected void initJHead(){
		super.initJHead();

        /* Categories definition for the GNode inspector panel */

// Standard properties (name, description)
        Category category = new Category(String.format(CATEGORY,getNode().getDescriptorName()));

        nameProperty = new StringPropertyImpl("name", NODE_NAME);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);

// Advanced properties category
        Category advancedCategory = new Category(String.format(CATEGORY_ADVANCED, getNode().getDescriptorName()));
        // Range 0 to Integer.MAX_VALUE, so the table cannot hold a negative timeout.
        timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
        useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
        advancedCategory.addProperty(timeoutProperty);
        advancedCategory.addProperty(useGridProperty);

// The Category Table
        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(advancedCategory);
        UIComponent.constrain(getHead(),
                propertyPanel,
                0, 1, 1, 1, 1, 1,
                GridBagConstraints.BOTH,
                GridBagConstraints.CENTER,
                8);

// initialization of the Toolbar Actions
        initActions();

        addActionToToolbar(getParameterChooserAction());
		addActionToToolbar(preferencesAction);
	}

	@Override
	protected void loadData() {
		super.loadData();
		EasyDriverPluginNode node = getNode();
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
        timeoutProperty.setValue(node.getTimeout());
        useGridProperty.setValue(node.useGrid());
		refreshActions();
	}

	@Override
	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		EasyDriverPluginNode node = getNode();
		// Ends any cell edit still in progress, so a value being typed is taken into its property
		// before the values are copied to the node.
		propertyPanel.stopEditing();
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
        node.setTimeout(timeoutProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());
	}

	public EasyDriverPluginNode getEasyDriverPluginNode() {
		return getNode();
	}

    public void refreshAfterIntrospection(){
		// do nothing
	}

	@Override
	public ParameterChooserDecorator getDecorator(){
		// Created on the first call and reused for every later call.
		if (parChoDecorator == null){
			parChoDecorator = new EasyDriverPluginParameterChooser();
		}
		return parChoDecorator;
	}

}
