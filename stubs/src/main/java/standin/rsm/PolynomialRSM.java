package standin.rsm;

import it.velrotix.frontier.rsm.RSMPlugIn;
import it.velrotix.numeric.rsm.common.MetaModelParameters;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Stand-in for an RSM plug-in of the host's RSM library: a quadratic polynomial without cross terms,
 * y = c0 + sum(c[i] x[i]) + sum(q[i] x[i]^2). Its trained parameters are "coefficients" (c0 then c[i]) and,
 * optionally, "squares" (q[i]); a function saved by an old version holds both as double[] arguments of those names.
 */
public class PolynomialRSM extends RSMPlugIn
{
	private double[] coefficients;
	private double[] squares;

	@Override
	public void instantiateMetaModel(MetaModelParameters parameters, Logger logger, RSMPlugIn source)
	{
		coefficients = parameters.get("coefficients");
		squares = parameters.get("squares");
	}

	@Override
	public void recoverOldParameters(Hashtable<String, Object> args)
	{
		coefficients = (double[]) args.get("coefficients");
		squares = (double[]) args.get("squares");
	}

	@Override
	public double evaluatePlugIn(double[] point)
	{
		if (coefficients == null || coefficients.length != point.length + 1)
		{
			throw new IllegalArgumentException("The polynomial needs " + (coefficients == null ? 0 : coefficients.length - 1)
				+ " inputs, not " + point.length);
		}
		double y = coefficients[0];
		for (int i = 0; i < point.length; i++)
		{
			y += coefficients[i + 1] * point[i] + (squares == null ? 0 : squares[i] * point[i] * point[i]);
		}
		return y;
	}

	@Override
	public String fpi_getPlugInGroup()
	{
		return "RSM";
	}
}
