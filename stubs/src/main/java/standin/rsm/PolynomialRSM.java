package standin.rsm;

import it.velrotix.frontier.design.FrontierDesign;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.rsm.RSMPlugIn;
import it.velrotix.numeric.rsm.common.MetaModelParameters;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Stand-in for an RSM plug-in of the host's RSM library: a quadratic polynomial without cross terms,
 * y = c0 + sum(c[i] x[i]) + sum(q[i] x[i]^2). Its trained parameters are "coefficients" (c0 then c[i]) and,
 * optionally, "squares" (q[i]); a function saved by an old version holds both as double[] arguments of those names.
 * Run on a design database, it fits c0 and c[i] by least squares to the designs whose output value is a number.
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

	/** @return the output value a design is fitted to: its value, NaN where it has none (the design left out) */
	protected double target(double value)
	{
		return value;
	}

	@Override
	public void run()
	{
		FrontierDesignDB db = getDesignDB();
		int n = db.getGoals().getInputVarsCount();
		int out = db.getGoals().getAbsoluteIndexOf(getOutVarName());
		if (out < n)
		{
			throw new IllegalArgumentException("No output variable " + getOutVarName());
		}
		// the normal equations A c = b of the fit, with the row (1, x) of each design
		double[][] a = new double[n + 1][n + 2];
		int count = 0;
		for (FrontierDesign design : db.getFrontierDesigns())
		{
			double y = target(design.getAbsoluteDesignVarValueAt(out));
			double[] row = new double[n + 1];
			row[0] = 1;
			System.arraycopy(design.getInputVarValues(), 0, row, 1, n);
			if (Double.isNaN(y) || java.util.Arrays.stream(row).anyMatch(Double::isNaN))
			{
				continue;
			}
			count++;
			for (int i = 0; i <= n; i++)
			{
				for (int j = 0; j <= n; j++)
				{
					a[i][j] += row[i] * row[j];
				}
				a[i][n + 1] += row[i] * y;
			}
		}
		if (count <= n)
		{
			throw new IllegalArgumentException(count + " designs are too few to fit " + (n + 1) + " coefficients");
		}
		// Gauss-Jordan elimination with partial pivoting
		for (int c = 0; c <= n; c++)
		{
			int pivot = c;
			for (int r = c + 1; r <= n; r++)
			{
				pivot = Math.abs(a[r][c]) > Math.abs(a[pivot][c]) ? r : pivot;
			}
			double[] t = a[c];
			a[c] = a[pivot];
			a[pivot] = t;
			for (int r = 0; r <= n; r++)
			{
				double f = r == c ? 0 : a[r][c] / a[c][c];
				for (int k = c; k <= n + 1; k++)
				{
					a[r][k] -= f * a[c][k];
				}
			}
		}
		coefficients = new double[n + 1];
		squares = null;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= n; i++)
		{
			coefficients[i] = a[i][n + 1] / a[i][i];
			text.append(i == 0 ? "" : " + ").append(coefficients[i]).append(i == 0 ? "" : "*" + db.getGoals().getAbsoluteNameAt(i - 1));
		}
		setExpression(text.toString());
	}
}
