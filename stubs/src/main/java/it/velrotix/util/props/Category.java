package it.velrotix.util.props;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Host stand-in: Category of the workflow platform, a labelled group of properties placed at a path of the preferences. */
public class Category
{
	private final String[] path;
	private final String label;
	private Color titleBackground;
	private final List<Property> properties = new ArrayList<Property>();
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private final java.util.Map<Class<?>, javax.swing.table.TableCellEditor> defaultEditors = new java.util.HashMap<Class<?>, javax.swing.table.TableCellEditor>();
	private final List<Action> actions = new ArrayList<Action>();

	public Category(String label)
	{
		this(new String[] { label }, label);
	}

	public Category(String[] path, String label)
	{
		this.path = path;
		this.label = label;
	}

	public String[] getPath()
	{
		return path;
	}

	public String getLabel()
	{
		return label;
	}

	/** @param titleBackground the colour behind the category's title */
	public void setTitleBackground(Color titleBackground)
	{
		this.titleBackground = titleBackground;
	}

	public Color getTitleBackground()
	{
		return titleBackground;
	}

	/** Adds an action offered with the category's properties. */
	public void addAction(Action action)
	{
		actions.add(action);
	}

	/** Sets the editor of the properties of that class added from now on that have none of their own. */
	public void setDefaultEditor(Class<? extends Property> propertyClass, javax.swing.table.TableCellEditor editor)
	{
		defaultEditors.put(propertyClass, editor);
	}

	public void addProperty(Property property)
	{
		if (property.getEditor() == null && defaultEditors.containsKey(property.getClass()))
			property.setEditor(defaultEditors.get(property.getClass()));
		properties.add(property);
		fireChanged();
	}

	public void removeProperty(Property property)
	{
		properties.remove(property);
		fireChanged();
	}

	/** @return the property with that id, or null */
	public Property getProperty(String id)
	{
		for (Property property : properties)
		{
			if (property.getId().equals(id))
			{
				return property;
			}
		}
		return null;
	}

	/** @return an iterator over the properties, in the order they were added */
	public Iterator<Property> properties()
	{
		return properties.iterator();
	}

	/** @param listener told when a property is added or removed */
	public void addChangeListener(ChangeListener listener)
	{
		listeners.add(listener);
	}

	private void fireChanged()
	{
		for (ChangeListener listener : listeners)
			listener.stateChanged(new ChangeEvent(this));
	}
}
