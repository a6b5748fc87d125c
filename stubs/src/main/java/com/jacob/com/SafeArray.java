package com.jacob.com;

import java.util.Arrays;

/** Stand-in for JACOB's SafeArray: a COM array of one or two dimensions (indices from 0), held in Java. */
public class SafeArray
{
	private final int vt;
	private int cols;
	private double[] values;

	/** A one-dimensional array of n elements of the variant type. */
	public SafeArray(int vt, int n)
	{
		this(vt, n, 1);
	}

	/** A rows x cols array of elements of the variant type. */
	public SafeArray(int vt, int rows, int cols)
	{
		this.vt = vt;
		this.cols = cols;
		this.values = new double[rows * cols];
	}

	/** @return the variant type of the elements */
	public int getvt()
	{
		return vt;
	}

	/** @return the elements of a one-dimensional array */
	public int[] toIntArray()
	{
		return Arrays.stream(values).mapToInt(v -> (int) v).toArray();
	}

	/** Makes this a one-dimensional array of the values. */
	public void fromIntArray(int[] ints)
	{
		cols = 1;
		values = Arrays.stream(ints).asDoubleStream().toArray();
	}

	public double getDouble(int row, int col)
	{
		return values[index(row, col)];
	}

	public void setDouble(int row, int col, double value)
	{
		values[index(row, col)] = value;
	}

	private int index(int row, int col)
	{
		if (col < 0 || col >= cols)
			throw new ArrayIndexOutOfBoundsException("column " + col + " of " + cols);
		return row * cols + col;
	}
}
