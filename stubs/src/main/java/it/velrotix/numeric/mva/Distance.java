package it.velrotix.numeric.mva;

/** Host stand-in: Distance, a distance between two points of the same dimension. */
public interface Distance
{
	/**
	 * @return the distance over the coordinates where neither point is NaN; NaN when there is none
	 */
	double getDistanceExcludeNaN(double[] a, double[] b);
}
