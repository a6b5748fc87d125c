package it.velrotix.activex;

/** Host stand-in: Variant of the workflow platform's COM bridge, a COM value (here any Java value, a SafeArray by reference). */
public class Variant
{
	private final Object value;

	public Variant(Object value)
	{
		this.value = value;
	}

	/** @return the value held (a SafeArray for an array) */
	public Object getValue()
	{
		return value;
	}

	/** @return the value as text, null for no value */
	public String getString()
	{
		return value == null ? null : value.toString();
	}

	/** Frees the value (nothing to free in Java). */
	public void safeRelease()
	{
	}
}
