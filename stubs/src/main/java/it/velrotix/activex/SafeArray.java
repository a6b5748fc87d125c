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

	/** Frees the array (nothing to free in Java). */
	public void safeRelease()
	{
	}
}
