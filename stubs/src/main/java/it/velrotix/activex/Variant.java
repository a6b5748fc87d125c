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

	/** @return the value as a whole number (a COM boolean: -1 true, 0 false) */
	public int getInt()
	{
		return value instanceof Boolean ? ((Boolean) value ? -1 : 0) : ((Number) value).intValue();
	}

	public double getDouble()
	{
		return ((Number) value).doubleValue();
	}

	/** @return the value as a boolean (a number: not 0) */
	public boolean getBoolean()
	{
		return value instanceof Boolean ? (Boolean) value : ((Number) value).doubleValue() != 0;
	}
}
