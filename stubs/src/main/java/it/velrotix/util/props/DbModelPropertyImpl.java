package it.velrotix.util.props;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.util.props.editor.DbPropertyEditor;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.table.TableCellRenderer;

/**
 * Host stand-in: DbModelPropertyImpl, a property holding the design database model of a node, with
 * the actions its editor's dialog offers on it.
 */
public class DbModelPropertyImpl extends AbstractProperty
{
	private FrontierDesignDB value;
	private final List<Action> dialogActions = new ArrayList<Action>();

	/** A property whose cell offers the actions of its dialog (a {@link DbPropertyEditor}). */
	public DbModelPropertyImpl(String id, Storage storage, String label)
	{
		super(id, storage, label);
		setEditor(new DbPropertyEditor(true));
	}

	public FrontierDesignDB getValue()
	{
		return value;
	}

	/** @return the model, as getValue */
	public FrontierDesignDB getDbValue()
	{
		return value;
	}

	public void setValue(FrontierDesignDB value)
	{
		setValueAsObject(value);
	}

	/** Offers the action in the dialog that edits the property. */
	public void addActionForDbEditorDialog(Action action)
	{
		dialogActions.add(action);
	}

	public List<Action> getActionsForDbEditorDialog()
	{
		return dialogActions;
	}

	public Object getValueAsObject()
	{
		return value;
	}

	/** @return "" without a model, else the model's description */
	public String getValueAsText()
	{
		return value == null ? "" : value.toString();
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = (FrontierDesignDB) value;
	}

	/** A model is not written as text: nothing is set. */
	protected void innerSetValueAsText(String text)
	{
	}

	public boolean isLegalObject(Object value)
	{
		return value == null || value instanceof FrontierDesignDB;
	}

	public boolean isLegalText(String text)
	{
		return false;
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
