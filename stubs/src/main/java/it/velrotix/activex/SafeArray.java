package it.velrotix.activex;

/** Host stand-in: SafeArray of the workflow platform's COM bridge, a two-dimensional COM array of doubles, held in Java. */
public class SafeArray
{
	private final short type;
	private final double[][] values;

	/** @param type the variant type of the elements (5: double) */
	public SafeArray(short type, int rows, int cols)
	{
		this.type = type;
		this.values = new double[rows][cols];
	}

	/** A one-dimensional array of length elements, held as one column. */
	public SafeArray(short type, int length)
	{
		this(type, length, 1);
	}

	public short getType()
	{
		return type;
	}

	public int getRows()
	{
		return values.length;
	}

	public int getCols()
	{
		return values.length == 0 ? 0 : values[0].length;
	}

	public double getDouble(int row, int col)
	{
		return values[row][col];
	}

	public void setDouble(int row, int col, double value)
	{
		values[row][col] = value;
	}

	/** Sets element index of a one-dimensional array. */
	public void setDouble(int index, double value)
	{
		values[index][0] = value;
	}

	/** Frees the array (nothing to free in Java). */
	public void safeRelease()
	{
	}
}
