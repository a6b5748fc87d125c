package it.velrotix.util.props;

/** Host stand-in: SelectProperty of the workflow platform, a property whose value is one of a list of keys. */
public interface SelectProperty<K, V> extends Property
{
	K getSelectedKey();
}
