package it.velrotix.activex;

/**
 * Host stand-in: SafeArray of the workflow platform's COM bridge, a COM array of one or two dimensions, held in Java
 * (each element a Java value of the array's variant type: 5 double, 4 float, 3 int, 2 short, 20 long, 16/17 byte,
 * 11 boolean, 8 string, 12 variant). Indices start at 0; a one-dimensional array is held as one column.
 */
public class SafeArray
{
	private short type;
	private final int dims;
	private final Object[][] values;

	/** @param type the variant type of the elements (5: double) */
	public SafeArray(short type, int rows, int cols)
	{
		this(type, rows, cols, 2);
	}

	/** A one-dimensional array of length elements, held as one column. */
	public SafeArray(short type, int length)
	{
		this(type, length, 1, 1);
	}

	private SafeArray(short type, int rows, int cols, int dims)
	{
		this.type = type;
		this.dims = dims;
		this.values = new Object[rows][cols];
		Object zero = type == 11 ? Boolean.FALSE : type == 8 ? "" : type == 12 ? null : Variant.convert(0, type);
		for (Object[] row : values)
			java.util.Arrays.fill(row, zero);
	}

	public short getType()
	{
		return type;
	}

	/** @return the variant type of the elements */
	public short getvt()
	{
		return type;
	}

	/** Gives the elements another variant type, their values unchanged. */
	public void reinterpretType(short type)
	{
		this.type = type;
	}

	public int getNumDim()
	{
		return dims;
	}

	/** @return the last index of the first dimension */
	public int getUBound()
	{
		return getUBound(1);
	}

	/** @return the last index of dimension dim (1 or 2) */
	public int getUBound(int dim)
	{
		return (dim == 1 ? getRows() : getCols()) - 1;
	}

	public int getRows()
	{
		return values.length;
	}

	public int getCols()
	{
		return values.length == 0 ? 0 : values[0].length;
	}

	private Number number(int row, int col)
	{
		return (Number) values[row][col];
	}

	private void set(int row, int col, Object value)
	{
		values[row][col] = value;
	}

	public double getDouble(int row, int col)
	{
		return number(row, col).doubleValue();
	}

	public void setDouble(int row, int col, double value)
	{
		set(row, col, value);
	}

	/** Sets element index of a one-dimensional array. */
	public void setDouble(int index, double value)
	{
		set(index, 0, value);
	}

	public float getFloat(int row, int col)
	{
		return number(row, col).floatValue();
	}

	public void setFloat(int index, float value)
	{
		set(index, 0, value);
	}

	public void setFloat(int row, int col, float value)
	{
		set(row, col, value);
	}

	public int getInt(int row, int col)
	{
		return number(row, col).intValue();
	}

	public void setInt(int index, int value)
	{
		set(index, 0, value);
	}

	public void setInt(int row, int col, int value)
	{
		set(row, col, value);
	}

	public short getShort(int row, int col)
	{
		return number(row, col).shortValue();
	}

	public void setShort(int index, short value)
	{
		set(index, 0, value);
	}

	public void setShort(int row, int col, short value)
	{
		set(row, col, value);
	}

	public long getLong(int row, int col)
	{
		return number(row, col).longValue();
	}

	public void setLong(int index, long value)
	{
		set(index, 0, value);
	}

	public void setLong(int row, int col, long value)
	{
		set(row, col, value);
	}

	public byte getByte(int row, int col)
	{
		return number(row, col).byteValue();
	}

	public void setByte(int index, byte value)
	{
		set(index, 0, value);
	}

	public void setByte(int row, int col, byte value)
	{
		set(row, col, value);
	}

	/** Copies count elements, row by row from element start, into dest from destStart. */
	public void getBytes(int start, int count, byte[] dest, int destStart)
	{
		for (int k = 0; k < count; k++)
			dest[destStart + k] = getByte((start + k) / getCols(), (start + k) % getCols());
	}

	public boolean getBoolean(int row, int col)
	{
		return (Boolean) values[row][col];
	}

	public void setBoolean(int row, int col, boolean value)
	{
		set(row, col, value);
	}

	/** @return element index of a one-dimensional array of variants */
	public Variant getVariant(int index)
	{
		Object value = values[index][0];
		return value instanceof Variant ? (Variant) value : new Variant(value);
	}

	public void setVariant(int index, Variant value)
	{
		set(index, 0, value);
	}

	/** @return the element of a one-dimensional array, as it is held */
	public Object get(int index)
	{
		return values[index][0];
	}

	public double[] toDoubleArray()
	{
		double[] result = new double[getRows()];
		for (int i = 0; i < result.length; i++)
			result[i] = getDouble(i, 0);
		return result;
	}

	public float[] toFloatArray()
	{
		float[] result = new float[getRows()];
		for (int i = 0; i < result.length; i++)
			result[i] = getFloat(i, 0);
		return result;
	}

	public int[] toIntArray()
	{
		int[] result = new int[getRows()];
		for (int i = 0; i < result.length; i++)
			result[i] = getInt(i, 0);
		return result;
	}

	public short[] toShortArray()
	{
		short[] result = new short[getRows()];
		for (int i = 0; i < result.length; i++)
			result[i] = getShort(i, 0);
		return result;
	}

	public long[] toLongArray()
	{
		long[] result = new long[getRows()];
		for (int i = 0; i < result.length; i++)
			result[i] = getLong(i, 0);
		return result;
	}

	public byte[] toByteArray()
	{
		byte[] result = new byte[getRows()];
		for (int i = 0; i < result.length; i++)
			result[i] = getByte(i, 0);
		return result;
	}

	public boolean[] toBooleanArray()
	{
		boolean[] result = new boolean[getRows()];
		for (int i = 0; i < result.length; i++)
			result[i] = getBoolean(i, 0);
		return result;
	}

	public void fromDoubleArray(double[] array)
	{
		for (int i = 0; i < array.length; i++)
			setDouble(i, array[i]);
	}

	public void fromBooleanArray(boolean[] array)
	{
		for (int i = 0; i < array.length; i++)
			set(i, 0, array[i]);
	}

	public void fromVariantArray(Variant[] array)
	{
		for (int i = 0; i < array.length; i++)
			setVariant(i, array[i]);
	}

	/** Frees the array (nothing to free in Java). */
	public void safeRelease()
	{
	}
}
