package it.velrotix.frontier.wizard;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.Goals;

import java.util.Arrays;

/**
 * Host stand-in: WizardModelLoader, what a wizard reads of a design database's samples: the variable names in absolute
 * order (inputs, then outputs) and the smallest and largest value of each over the designs, NaN left out.
 */
public class WizardModelLoader
{
	private String[] names;
	private double[] minima;
	private double[] maxima;

	/** Reads the names and bounds of the database's variables; a variable without values has NaN bounds. */
	public void loadSamples(FrontierDesignDB db)
	{
		Goals goals = db.getGoals();
		int count = goals.getInputVarsCount() + goals.getOutputVarsCount();
		names = new String[count];
		minima = new double[count];
		maxima = new double[count];
		Arrays.fill(minima, Double.NaN);
		Arrays.fill(maxima, Double.NaN);
		for (int j = 0; j < count; j++)
		{
			names[j] = goals.getAbsoluteNameAt(j);
			for (int i = 0; i < db.getDesignsCount(); i++)
			{
				double value = db.getFrontierDesignAt(i).getAbsoluteDesignVarValueAt(j);
				if (!Double.isNaN(value))
				{
					minima[j] = Double.isNaN(minima[j]) ? value : Math.min(minima[j], value);
					maxima[j] = Double.isNaN(maxima[j]) ? value : Math.max(maxima[j], value);
				}
			}
		}
	}

	public String[] getNames()
	{
		return names;
	}

	public double[] getMinima()
	{
		return minima;
	}

	public double[] getMaxima()
	{
		return maxima;
	}
}
