package it.velrotix.util.props;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Host stand-in: AbstractProperty of the workflow platform, the base of the properties: legal values set as object or
 * as text are kept in the Storage (when there is one) and told to the listeners. Subclasses hold the value and read it
 * from the storage with load once they are built.
 */
public abstract class AbstractProperty implements Property
{
	protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	private final String id;
	private final Storage storage;
	private String label;
	private boolean editable = true;
	private boolean enabled = true;
	private boolean visible = true;
	private TableCellEditor editor;
	private TableCellRenderer renderer;
	private String description;

	/** @param storage where the value is kept, or null */
	public AbstractProperty(String id, Storage storage, String label)
	{
		this.id = id;
		this.storage = storage;
		this.label = label;
	}

	protected abstract void innerSetValueAsObject(Object value);

	protected abstract void innerSetValueAsText(String text);

	public abstract boolean isLegalObject(Object value);

	public abstract boolean isLegalText(String text);

	public abstract TableCellRenderer getDefaultRenderer();

	/**
	 * Takes the value kept in the storage, if there is one.
	 *
	 * @param notify whether to tell the listeners
	 */
	public void load(boolean notify)
	{
		if (storage == null)
			return;
		Object old = getValueAsObject();
		Object kept = storage.load(id);
		if (kept instanceof String)
			innerSetValueAsText((String) kept);
		else
			innerSetValueAsObject(kept);
		if (notify)
			propertyChangeSupport.firePropertyChange("value", old, getValueAsObject());
	}

	/**
	 * Keeps the value in the storage, if there is one.
	 *
	 * @param notify whether to tell the listeners
	 */
	public void save(boolean notify)
	{
		if (storage != null)
			storage.store(id, getValueAsObject(), getValueAsText());
		if (notify)
			propertyChangeSupport.firePropertyChange("value", null, getValueAsObject());
	}

	/** Keeps the value in the storage, telling no listener. */
	public void save()
	{
		save(false);
	}

	public void setValueAsObject(Object value)
	{
		if (!isLegalObject(value))
			return;
		Object old = getValueAsObject();
		innerSetValueAsObject(value);
		changed(old);
	}

	public void setValueAsText(String text)
	{
		if (!isLegalText(text))
			return;
		Object old = getValueAsObject();
		innerSetValueAsText(text);
		changed(old);
	}

	private void changed(Object old)
	{
		if (storage != null)
			storage.store(id, getValueAsObject(), getValueAsText());
		propertyChangeSupport.firePropertyChange("value", old, getValueAsObject());
	}

	public String getId()
	{
		return id;
	}

	/** @return the id, the key under which the property is known */
	public String getKey()
	{
		return id;
	}

	/** @param description the longer text shown as the property's tool tip */
	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	public String getLabel()
	{
		return label;
	}

	/** Changes the label shown beside the value. */
	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/** Shows or hides the property; the listeners hear of it as "visible". */
	public void setVisible(boolean visible)
	{
		boolean old = this.visible;
		this.visible = visible;
		propertyChangeSupport.firePropertyChange("visible", old, visible);
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setEditor(TableCellEditor editor)
	{
		this.editor = editor;
	}

	/** @return the editor set, or one editing the value as text */
	public TableCellEditor getEditor()
	{
		return editor != null ? editor : new PropertyTextEditor(new JTextField());
	}

	public void setRenderer(TableCellRenderer renderer)
	{
		this.renderer = renderer;
	}

	/** @return the renderer set, or the default one */
	public TableCellRenderer getRenderer()
	{
		return renderer != null ? renderer : getDefaultRenderer();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
}
