package it.velrotix.numeric.normalization;

/** Host stand-in: Normalization, the scaling of data columns; here the min-max scaling to [0, 1] only. */
public final class Normalization
{
	private Normalization()
	{
	}

	/**
	 * Scales each column j of the rows to (value - minima[j]) / (maxima[j] - minima[j]); a column whose bounds are
	 * equal is only shifted by its minimum. NaN stays NaN.
	 * @param means the means of the columns, unused by the min-max scaling
	 * @param deviations the deviations of the columns, unused by the min-max scaling
	 * @param weights the weights of the columns, unused by the min-max scaling
	 * @param type the kind of scaling; every kind is the min-max scaling here
	 * @param inPlace whether to scale the rows given rather than copies
	 * @return the scaled rows
	 */
	public static double[][] normalize(double[][] rows, double[] maxima, double[] minima, double[] means,
		double[] deviations, double[] weights, int type, boolean inPlace)
	{
		double[][] result = inPlace ? rows : new double[rows.length][];
		for (int r = 0; r < rows.length; r++)
		{
			double[] row = inPlace ? rows[r] : rows[r].clone();
			for (int j = 0; j < row.length; j++)
			{
				double range = maxima[j] - minima[j];
				row[j] = (row[j] - minima[j]) / (range == 0 ? 1 : range);
			}
			result[r] = row;
		}
		return result;
	}
}
