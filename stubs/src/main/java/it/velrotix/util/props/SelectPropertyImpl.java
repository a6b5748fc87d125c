package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Host stand-in: SelectPropertyImpl of the workflow platform, a choice among keys shown by their labels; the value is
 * the selected key, its text the key's text.
 */
public class SelectPropertyImpl<K, V> extends AbstractProperty implements SelectProperty<K, V>
{
	private K[] keys;
	private V[] labels;
	private K selectedKey;

	/** The first key starts selected. */
	public SelectPropertyImpl(String id, K[] keys, V[] labels, String label)
	{
		this(id, (Storage) null, keys, labels, label);
	}

	/** The default key starts selected. */
	public SelectPropertyImpl(String id, K defaultKey, K[] keys, V[] labels, String label)
	{
		this(id, keys, labels, label);
		this.selectedKey = defaultKey;
	}

	public SelectPropertyImpl(String id, Storage storage, K[] keys, V[] labels, String label)
	{
		super(id, storage, label);
		this.keys = keys;
		this.labels = labels;
		this.selectedKey = keys.length == 0 ? null : keys[0];
		load(false);
	}

	/** Selects the key at that index. */
	public void setSelectedIndex(int index)
	{
		setSelectedKey(keys[index]);
	}

	/** @return the index of the selected key, or -1 */
	public int getSelectedIndex()
	{
		return getIndexOf(selectedKey);
	}

	/** @return the index of the key, or -1 */
	public int getIndexOf(K key)
	{
		return Arrays.asList(keys).indexOf(key);
	}

	public K getSelectedKey()
	{
		return selectedKey;
	}

	/** Selects the option of the key. */
	public void setValue(K key)
	{
		setSelectedKey(key);
	}

	public void setSelectedKey(K key)
	{
		setValueAsObject(key);
	}

	public V getSelectedOption()
	{
		int index = getIndexOf(selectedKey);
		return index < 0 ? null : labels[index];
	}

	/** @return the keys offered */
	public K[] getKeys()
	{
		return keys;
	}

	/** Selects the first key shown by that label, if there is one. */
	public void setOption(V label)
	{
		int index = Arrays.asList(labels).indexOf(label);
		if (index >= 0)
			setSelectedIndex(index);
	}

	public void setOptions(K[] keys, V[] labels)
	{
		this.keys = keys;
		this.labels = labels;
		if (getIndexOf(selectedKey) < 0)
			setSelectedIndex(0);
	}

	/** @return the label of the key written as text */
	private V labelOf(String keyText)
	{
		for (int i = 0; i < keys.length; i++)
			if (String.valueOf(keys[i]).equals(keyText))
				return labels[i];
		return null;
	}

	public Object getValueAsObject()
	{
		return selectedKey;
	}

	public String getValueAsText()
	{
		return String.valueOf(selectedKey);
	}

	@SuppressWarnings("unchecked")
	protected void innerSetValueAsObject(Object value)
	{
		selectedKey = (K) value;
	}

	protected void innerSetValueAsText(String text)
	{
		for (K key : keys)
			if (String.valueOf(key).equals(text))
				selectedKey = key;
	}

	public boolean isLegalObject(Object value)
	{
		return Arrays.asList(keys).contains(value);
	}

	public boolean isLegalText(String text)
	{
		for (K key : keys)
			if (String.valueOf(key).equals(text))
				return true;
		return false;
	}

	/** The editor offers the keys as text, shown by their labels. */
	@Override
	public TableCellEditor getEditor()
	{
		JComboBox<String> combo = new JComboBox<String>();
		for (K key : keys)
			combo.addItem(String.valueOf(key));
		combo.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus)
			{
				return super.getListCellRendererComponent(list, labelOf((String) value), index, isSelected,
						cellHasFocus);
			}
		});
		return new PropertyTextEditor(combo);
	}

	/** @return a renderer showing the label of the selected key */
	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected String getText(Property property)
			{
				return String.valueOf(labelOf(getValueAsText()));
			}
		};
	}

	/** @return a renderer showing the label of the selected key as plain text, as the default one does */
	public TableCellRenderer getPlainRenderer()
	{
		return getDefaultRenderer();
	}
}
