/*
 * Builds the property sheet editor for a curve-fitting workflow node. Name and description go in a
 * main category, and timeout and fork go in an advanced one. initJHead creates the properties, the
 * table and the toolbar actions, so it must run before loadData or saveData; otherwise those
 * methods would dereference null fields. loadData copies node values into the properties, and
 * saveData writes them back. The editor listens to the fork property so that turning fork on
 * disables the timeout. openParameterChooser builds a chooser around a fresh decorator and the
 * edited node, shows its dialog, and then calls refreshAfterIntrospection.
 */
package it.velrotix.integration.curvefitting.workflow.gui.swing;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.curvefitting.CurveFittingUtils;
import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.gui.swing.decorators.CurveFittingDecorator;
import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.build.CurveFittingParameterChooser;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * The editor of the {@link CurveFittingNode} node.
 * 
 */
public class CurveFittingGNodeEditor extends IntegrationNodeEditor<CurveFittingNode> implements PropertyChangeListener {

	/** Icon for preferences Action. */
	private static final Icon ICON_PREF = CurveFittingNodeManager.getIcon("curvefitting.icon.pref.24"); //$NON-NLS-1$

	/** Help page for this editor. */
	private static final String HELP_PAGE = CurveFittingNodeManager.getString("curvefitting.help"); //$NON-NLS-1$

	/** Label for Preferences item. */
	private static final String PREFERENCES_LABEL = CurveFittingNodeManager.getString("curvefitting.label.preferences"); //$NON-NLS-1$

	/** Title for this editor. */
	private static final String TITLE = CurveFittingNodeManager.getString("workflow.editors.curvefitting.title"); //$NON-NLS-1$

	/** Name label. */
	private static final String NAME = CurveFittingNodeManager.getString("workflow.editors.label.name"); //$NON-NLS-1$

	/** The Node Property Category. */
	private static final String CATEGORY = TITLE;

	/** The Advanced Property Category. */
	private static final String CATEGORY_ADVANCED = CurveFittingNodeManager.getString("curvefitting.label.advanced.props"); //$NON-NLS-1$

	/** Node name property. */
	private StringPropertyImpl nameProperty;

	/** Node descriptionProperty. */
	private StringPropertyImpl descriptionProperty;

	/** Timeout property. */
	private IntPropertyImpl timeoutProperty;

	/** Fork property. */
	private BooleanPropertyImpl forkProperty;

	/** Category table property panel. */
	private CategoryTable propertyPanel;

	/** Preferences action. */
	private Action preferencesAction;

	/**
	 * Instantiates a new {@link CurveFittingGNodeEditor} passing to super the help page name.
	 */
	public CurveFittingGNodeEditor() {
		// Hands the superclass the help page name, which is read from the module resources once
		// when the class loads.
		super(HELP_PAGE);
	}

	/**
	 * CATEGORY is the same string, so the main property category header always matches the editor
	 * title.
	 */
	public String getTitle() {
		return TITLE;
	}

	@Override
	protected void initJHead() {
		// After the superclass setup, the head panel gets a GridBagLayout so that
		// UIComponent.constrain below can place the table with grid constraints.
		super.initJHead();
		// init the head
		getHead().setLayout(new GridBagLayout());
		// Categories
		String[] path = new String[1];
		path[0] = "CurveFittingNode"; //$NON-NLS-1$
		// The main category carries a one-element path, "CurveFittingNode", and the title as its
		// label; the advanced category has only a label.
		Category category = new Category(path, CATEGORY);
		Category advancedCategory = new Category(CATEGORY_ADVANCED);

		// Properties
		// Name
		nameProperty = new StringPropertyImpl("name", NAME); //$NON-NLS-1$
		// Description
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL); //$NON-NLS-1$
		// The description is edited and rendered as free text, while the name keeps the default
		// single-value string handling.
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		// Timeout
		timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL); //$NON-NLS-1$
		// Fork
		forkProperty = new BooleanPropertyImpl("fork", IntegrationUtils.FORK_LABEL); //$NON-NLS-1$
		// Registering the editor as listener lets propertyChange toggle the timeout whenever the
		// fork value changes.
		forkProperty.addPropertyChangeListener(this);

		// Add properties to Category
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		// The timeout accepts values from 0 to Integer.MAX_VALUE, so negative timeouts fall
		// outside the property's range.
		advancedCategory.addProperty(timeoutProperty);
		advancedCategory.addProperty(forkProperty);

		// Category Table
		propertyPanel = new CategoryTable();
		// EXPAND_ALL shows both categories opened, so the advanced properties are visible without
		// a click.
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(advancedCategory);

		// Add propertyPanel to Editor
		UIComponent.constrain(getHead(), propertyPanel, 0, // /GridX
				0, // /GridY
				1, // /GridWidth
				1, // /GridHeight
				1, // /WeightX
				1, // /WeightY
				1, // /Weight
				10, 8);

		//Preferences Action
		preferencesAction = new PreferencesAction(this, PREFERENCES_LABEL, CurveFittingUtils.CURVEFITTING_LABEL, ICON_PREF);
		// The preferences action is usable as soon as the head is built; it does not depend on the
		// loaded node.
		preferencesAction.setEnabled(true);

		// Add actions in the toolbar
		this.addActionToToolbar(getParameterChooserAction());
		// Toolbar order is the parameter chooser action first, then preferences.
		this.addActionToToolbar(preferencesAction);
	}

	@Override
	protected void loadData() {
		// The superclass loads its part first; the four properties are then filled from the node,
		// and refreshActions runs only after all values are in place.
		super.loadData();
		// Load properties
		CurveFittingNode node = getNode();
		// Name
		nameProperty.setValue(node.getName());
		// Description
		descriptionProperty.setValue(node.getDescription());
		// Timeout
		timeoutProperty.setValue(node.getTimeout());
		// Fork
		forkProperty.setValue(node.isFork());
		refreshActions();
	}

	@Override
	protected void saveData() throws WorkflowModelVetoException {
		// The property table is stopped from editing before any getValue call, so a value still in
		// an open cell editor is not left out of what is saved.
		super.saveData();
		CurveFittingNode node = getNode();
		// Stop editing
		propertyPanel.stopEditing();
		// Save properties
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setTimeout(timeoutProperty.getValue());
		node.setFork(forkProperty.getValue());
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only events from the fork property act here; events from any other source are ignored.
		if (evt.getSource().equals(forkProperty)) {
			boolean isFork = forkProperty.getValue();
			// With fork true the timeout is greyed out, and with fork false it is editable again.
			if (isFork) {
				// Disable timeout
				timeoutProperty.setEnabled(false);
			} else {
				timeoutProperty.setEnabled(true);
			}
		}
	}

	protected void openParameterChooser() {
		// A new decorator is created for every opening, so no chooser state carries over from one
		// dialog to the next.
		ParameterChooserDecorator decorator = getDecorator();
		DefaultParameterChooser parameterChooser = new CurveFittingParameterChooser(decorator,
				(GridApplicationNode) getNode(), getWorkflowEditor());
		// refreshAfterIntrospection runs once showSelectDialog has returned.
		parameterChooser.showSelectDialog();
		refreshAfterIntrospection();
	}

	/**
	 * Does nothing in this class; it is the hook that openParameterChooser calls after the dialog.
	 */
	public void refreshAfterIntrospection() {
	}

	public ParameterChooserDecorator getDecorator() {
		return new CurveFittingDecorator();
	}

}
