package com.jacob.com;

/**
 * Stand-in for JACOB's Variant: a COM value, here the Java value itself (a Dispatch for an object, a SafeArray for an
 * array); the getters convert it as COM coerces a VARIANT.
 */
public class Variant
{
	/** Variant types (VARTYPE) */
	public static final short VariantEmpty = 0;
	public static final short VariantNull = 1;
	public static final short VariantShort = 2;
	public static final short VariantInt = 3;
	public static final short VariantDouble = 5;
	public static final short VariantString = 8;
	public static final short VariantDispatch = 9;
	public static final short VariantBoolean = 11;
	public static final short VariantVariant = 12;
	public static final short VariantLongInt = 20;
	public static final short VariantArray = 0x2000;

	private final Object value;

	/** A value of the type of the Java value (empty for null). */
	public Variant(Object value)
	{
		this.value = value;
	}

	/** An array, by reference when byRef: the callee may fill or resize it. */
	public Variant(SafeArray array, boolean byRef)
	{
		this.value = array;
	}

	/** @return the Java value held */
	public Object toJavaObject()
	{
		return value;
	}

	public short getvt()
	{
		if (value == null)
			return VariantEmpty;
		if (value instanceof Short)
			return VariantShort;
		if (value instanceof Integer)
			return VariantInt;
		if (value instanceof Long)
			return VariantLongInt;
		if (value instanceof Number)
			return VariantDouble;
		if (value instanceof Boolean)
			return VariantBoolean;
		if (value instanceof Dispatch)
			return VariantDispatch;
		if (value instanceof SafeArray)
			return (short) (VariantArray | ((SafeArray) value).getvt());
		return VariantString;
	}

	public String getString()
	{
		return value == null ? null : value.toString();
	}

	public double getDouble()
	{
		if (value instanceof Boolean)
			return (Boolean) value ? -1 : 0;
		return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(getString().trim());
	}

	public int getInt()
	{
		return (int) getDouble();
	}

	public short getShort()
	{
		return (short) getDouble();
	}

	public boolean getBoolean()
	{
		return value instanceof Boolean ? (Boolean) value : getDouble() != 0;
	}

	/** @return the object held, or a reference to none (m_pDispatch 0) where the value is empty, as COM gives a null object */
	public Dispatch toDispatch()
	{
		if (value == null)
			return new Dispatch((it.velrotix.activex.Dispatch) null);
		if (!(value instanceof Dispatch))
			throw new IllegalStateException("The variant holds no object: " + value);
		return (Dispatch) value;
	}

	public Dispatch getDispatch()
	{
		return toDispatch();
	}

	public SafeArray toSafeArray()
	{
		if (!(value instanceof SafeArray))
			throw new IllegalStateException("The variant holds no array: " + value);
		return (SafeArray) value;
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
