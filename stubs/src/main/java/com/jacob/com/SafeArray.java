package com.jacob.com;

import java.util.Arrays;

/**
 * Stand-in for JACOB's SafeArray: a COM array of one or more dimensions (indices from 0), held in Java: numbers, or
 * Variants where set as such.
 */
public class SafeArray
{
	private final int vt;
	private int cols;
	private int[] sizes;
	private double[] values;
	private Variant[] variants;

	/** An empty one-dimensional array. */
	public SafeArray()
	{
		this(Variant.VariantVariant, 0);
	}

	/** A one-dimensional array of n elements of the variant type. */
	public SafeArray(int vt, int n)
	{
		this(vt, n, 1);
		sizes = new int[] { n };
	}

	/** A rows x cols array of elements of the variant type. */
	public SafeArray(int vt, int rows, int cols)
	{
		this(vt, new int[2], new int[] { rows, cols });
	}

	/** An array of the variant type with as many dimensions as sizes (lower bounds 0). */
	public SafeArray(int vt, int[] lowerBounds, int[] sizes)
	{
		this.vt = vt;
		this.sizes = sizes.clone();
		this.cols = sizes.length == 2 ? sizes[1] : 1;
		this.values = new double[Arrays.stream(sizes).reduce(1, (a, b) -> a * b)];
	}

	/** @return the variant type of the elements */
	public int getvt()
	{
		return vt;
	}

	public int getNumDim()
	{
		return sizes.length;
	}

	public int getLBound()
	{
		return 0;
	}

	public int getUBound()
	{
		return getUBound(1);
	}

	/** @return the upper bound of the dimension (numbered from 1) */
	public int getUBound(int dim)
	{
		return sizes[dim - 1] - 1;
	}

	/** @return the elements of a one-dimensional array */
	public int[] toIntArray()
	{
		return Arrays.stream(values).mapToInt(v -> (int) v).toArray();
	}

	/** Makes this a one-dimensional array of the values. */
	public void fromIntArray(int[] ints)
	{
		fromDoubleArray(Arrays.stream(ints).asDoubleStream().toArray());
	}

	public double[] toDoubleArray()
	{
		return values.clone();
	}

	/** Makes this a one-dimensional array of the values. */
	public void fromDoubleArray(double[] doubles)
	{
		cols = 1;
		sizes = new int[] { doubles.length };
		values = doubles.clone();
		variants = null;
	}

	public byte[] toByteArray()
	{
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}

	public Variant getVariant(int i)
	{
		return variants != null && variants[i] != null ? variants[i] : new Variant(values[i]);
	}

	public void setVariant(int i, Variant value)
	{
		if (variants == null)
			variants = new Variant[values.length];
		variants[i] = value;
	}

	public Variant[] toVariantArray()
	{
		Variant[] all = new Variant[values.length];
		for (int i = 0; i < all.length; i++)
			all[i] = getVariant(i);
		return all;
	}

	public double getDouble(int row, int col)
	{
		return values[index(row, col)];
	}

	public void setDouble(int row, int col, double value)
	{
		values[index(row, col)] = value;
	}

	/** @return the element at the indices, one per dimension */
	public double getDouble(int[] indices)
	{
		return values[index(indices)];
	}

	public void setDouble(int[] indices, double value)
	{
		values[index(indices)] = value;
	}

	private int index(int row, int col)
	{
		if (col < 0 || col >= cols)
			throw new ArrayIndexOutOfBoundsException("column " + col + " of " + cols);
		return row * cols + col;
	}

	private int index(int[] indices)
	{
		if (indices.length != sizes.length)
			throw new IllegalArgumentException(indices.length + " indices for " + sizes.length + " dimensions");
		int index = 0;
		for (int d = 0; d < sizes.length; d++)
		{
			if (indices[d] < 0 || indices[d] >= sizes[d])
				throw new ArrayIndexOutOfBoundsException("index " + indices[d] + " of dimension " + (d + 1) + " of " + sizes[d]);
			index = index * sizes[d] + indices[d];
		}
		return index;
	}
}
