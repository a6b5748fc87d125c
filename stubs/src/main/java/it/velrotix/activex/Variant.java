package it.velrotix.activex;

/**
 * Host stand-in: Variant of the workflow platform's COM bridge, a COM value (here any Java value, a SafeArray by
 * reference) with its variant type: 0 empty, 2 short, 3 int, 4 float, 5 double, 8 string, 9 dispatch, 11 boolean,
 * 16 signed and 17 unsigned byte, 20 long; an array is 8192 plus its element type.
 */
public class Variant
{
	private Object value;
	private short type;

	public Variant(Object value)
	{
		this.value = value;
		this.type = value instanceof SafeArray ? (short) (8192 | ((SafeArray) value).getvt()) : typeOf(value);
	}

	private static short typeOf(Object value)
	{
		return (short) (value == null ? 0 : value instanceof Boolean ? 11 : value instanceof Byte ? 17 : value instanceof Short ? 2
			: value instanceof Integer ? 3 : value instanceof Long ? 20 : value instanceof Float ? 4 : value instanceof Number ? 5
			: value instanceof String ? 8 : 9);
	}

	/** @return the number as a Java value of the variant type (a byte for 16 and 17) */
	static Object convert(Number number, short type)
	{
		switch (type)
		{
		case 2:
			return number.shortValue();
		case 3:
			return number.intValue();
		case 4:
			return number.floatValue();
		case 16:
		case 17:
			return number.byteValue();
		case 20:
			return number.longValue();
		default:
			return number.doubleValue();
		}
	}

	/** @return the value held (a SafeArray for an array) */
	public Object getValue()
	{
		return value;
	}

	/** @return the variant type */
	public short getvt()
	{
		return type;
	}

	/** Changes the value to the variant type (a number to another number type, any value to a string). */
	public void changeType(short type)
	{
		if (type == 8)
			value = getString();
		else if (value instanceof Boolean)
			value = convert((Boolean) value ? -1 : 0, type);
		else if (value instanceof Number)
			value = convert((Number) value, type);
		this.type = type;
	}

	/** @return whether the variant holds no value (no object) */
	public boolean isNull()
	{
		return value == null;
	}

	/** @return the object held */
	public Dispatch toDispatch()
	{
		return (Dispatch) value;
	}

	/** @return the array held */
	public SafeArray toSafeArray()
	{
		return (SafeArray) value;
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

	public float getFloat()
	{
		return ((Number) value).floatValue();
	}

	public short getShort()
	{
		return ((Number) value).shortValue();
	}

	public long getLong()
	{
		return ((Number) value).longValue();
	}

	public byte getByte()
	{
		return ((Number) value).byteValue();
	}

	/** @return the value as a boolean (a number: not 0) */
	public boolean getBoolean()
	{
		return value instanceof Boolean ? (Boolean) value : ((Number) value).doubleValue() != 0;
	}

	/** @return the whole number a by-reference variant holds (as the callee left it) */
	public int getIntRef()
	{
		return getInt();
	}

	/** @return the number a by-reference variant holds (as the callee left it) */
	public double getDoubleRef()
	{
		return getDouble();
	}

	/** @return the boolean a by-reference variant holds (as the callee left it) */
	public boolean getBooleanRef()
	{
		return getBoolean();
	}

	/** Puts a whole number into a by-reference variant (what a callee hands back through it). */
	public void putIntRef(int value)
	{
		this.value = value;
		this.type = 3;
	}

	/** Puts a number into a by-reference variant. */
	public void putDoubleRef(double value)
	{
		this.value = value;
		this.type = 5;
	}

	/** Puts a boolean into a by-reference variant. */
	public void putBooleanRef(boolean value)
	{
		this.value = value;
		this.type = 11;
	}
}
