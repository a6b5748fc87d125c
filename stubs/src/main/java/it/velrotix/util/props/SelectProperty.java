package it.velrotix.util.props;

/** Host stand-in: SelectProperty of the workflow platform, a property whose value is one of a list of keys. */
public interface SelectProperty<K, V> extends Property
{
	K getSelectedKey();

	/** Selects the key, if it is one of the keys. */
	void setSelectedKey(K key);

	/** @return the label of the selected key */
	V getSelectedOption();

	/** Offers these keys, shown by these labels; a selected key that is not among them gives way to the first. */
	void setOptions(K[] keys, V[] labels);

	/** Takes the key kept in the property's storage; notify: whether to tell the listeners. */
	void load(boolean notify);

	/** Keeps the selected key in the property's storage; notify: whether to tell the listeners. */
	void save(boolean notify);
}
