package it.velrotix.procint.workflow.gui.swing;

import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DbModelPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;
import it.velrotix.workflow.WorkflowModelVetoException;

/**
 * Host stand-in: ParametricGNodeEditor, the editor of a parametric data node. Its head is a table of
 * one category holding the node's name, description and design database model; subclasses add
 * their properties to {@link #category} in initJHead.
 */
public abstract class ParametricGNodeEditor<T extends ParametricNode> extends DefaultNodeConfigurationEditor<T>
{
	private static final long serialVersionUID = 1L;

	public static final String NAME_LABEL = "Name";
	public static final String DBMODEL_LABEL = "Design table model";
	public static final String INHERITMODEL_LABEL = "Inherit model";
	public static final String EXPORTMODEL_LABEL = "Export model";

	protected Category category;
	protected DbModelPropertyImpl dbModelProperty;
	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private CategoryTable propertyTable;

	public ParametricGNodeEditor(String helpPageURL)
	{
		super(helpPageURL);
	}

	@Override
	protected void initJHead()
	{
		super.initJHead();
		category = new Category(getTitle());
		nameProperty = new StringPropertyImpl("name", NAME_LABEL);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		dbModelProperty = new DbModelPropertyImpl("dbModel", null, DBMODEL_LABEL);
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(dbModelProperty);
		propertyTable = new CategoryTable();
		propertyTable.addCategory(category);
		UIComponent.constrain(getHead(), propertyTable, 0, 0, 1, 1, 1, 1, 1, 10, 8);
	}

	public DbModelPropertyImpl getDbModelProperty()
	{
		return dbModelProperty;
	}

	@Override
	protected void loadData()
	{
		T node = getNode();
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		dbModelProperty.setValue(node.getFrontierDesignDb());
		// the design model is offered only for a design database node
		dbModelProperty.setVisible(node.getDataType() == it.velrotix.frontier.design.FrontierDesignDB.class);
	}

	@Override
	protected void saveData() throws WorkflowModelVetoException
	{
		propertyTable.stopEditing();
		T node = getNode();
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setFrontierDesignDb(dbModelProperty.getValue());
	}
}
