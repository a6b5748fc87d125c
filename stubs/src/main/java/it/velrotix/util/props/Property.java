package it.velrotix.util.props;

import java.beans.PropertyChangeListener;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/** Host stand-in: Property of the workflow platform, one labelled value shown and edited in a CategoryTable. */
public interface Property
{
	String getId();

	/** @return the property's id, the key it is stored under */
	default String getKey()
	{
		return getId();
	}

	String getLabel();

	Object getValueAsObject();

	/** @return the value as text, which setValueAsText reads back */
	String getValueAsText();

	/** Sets the value if it is legal, and tells the listeners. */
	void setValueAsObject(Object value);

	/** Sets the value written as text if it is legal, and tells the listeners. */
	void setValueAsText(String text);

	void setEditable(boolean editable);

	boolean isEditable();

	void setEditor(TableCellEditor editor);

	boolean isEnabled();

	/** A disabled property is shown but cannot be edited. */
	void setEnabled(boolean enabled);

	/** @return whether the property is shown (a hidden one keeps its value) */
	boolean isVisible();

	TableCellEditor getEditor();

	/** @return the renderer of the value cell, which gets the property itself as its value */
	TableCellRenderer getRenderer();

	void setRenderer(TableCellRenderer renderer);

	void addPropertyChangeListener(PropertyChangeListener listener);

	/** Takes the value kept in the property's storage, if it has one; notify tells the listeners. */
	void load(boolean notify);

	/** Keeps the value in the property's storage, if it has one; notify tells the listeners. */
	void save(boolean notify);
}
