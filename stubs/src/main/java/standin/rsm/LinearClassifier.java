package standin.rsm;

/**
 * Stand-in for a classifier plug-in of the host's classifier library: the linear least-squares fit of PolynomialRSM
 * to 1 for a design that ran and 0 for one that failed (no output value), so the function is near 1 where designs
 * run and near 0 where they fail.
 */
public class LinearClassifier extends PolynomialRSM
{
	@Override
	protected double target(double value)
	{
		return Double.isNaN(value) ? 0 : 1;
	}

	@Override
	public String fpi_getPlugInGroup()
	{
		return "Classifier";
	}
}
