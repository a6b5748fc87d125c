package it.velrotix.util.props;

/** Host stand-in: Storage of the workflow platform, where a property keeps its value. */
public interface Storage
{
	/** @return the value kept for the property with this id: its text, or a value object (such as a default) */
	Object load(String id);

	/** Keeps the value of the property with this id, given as object and as text. */
	void store(String id, Object value, String text);
}
