package it.velrotix.numeric.mva;

/** Host stand-in: Distances, the factory of distances; the plain Euclidean distance is the one there is here. */
public final class Distances
{
	private Distances()
	{
	}

	/**
	 * @param type the kind of distance; every kind is the Euclidean distance here
	 * @param weights the weights of the coordinates, or null for all 1
	 * @param matrix a matrix the kind of distance may need, unused here
	 * @return the distance
	 */
	public static Distance getDistance(int type, double[] weights, double[][] matrix)
	{
		return (a, b) -> {
			double sum = 0;
			int used = 0;
			for (int i = 0; i < a.length; i++)
			{
				if (!Double.isNaN(a[i]) && !Double.isNaN(b[i]))
				{
					double d = a[i] - b[i];
					sum += (weights == null ? 1 : weights[i]) * d * d;
					used++;
				}
			}
			return used == 0 ? Double.NaN : Math.sqrt(sum);
		};
	}
}
