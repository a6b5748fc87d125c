package standin.doe;

import it.velrotix.frontier.design.FrontierDesign;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.doe.DOEPlugIn;
import it.velrotix.procint.design.DesignInputVariable;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a DOE plug-in of the host's DOE library: the full factorial design, "levels" equally spaced values
 * of each input variable between its bounds, every combination a new design (its outputs not yet computed).
 */
public class FullFactorialDOE extends DOEPlugIn
{
	@Override
	protected void addDefaultArgs()
	{
		getArgFields().add(new it.velrotix.frontier.plugins.ArgField("levels", "Levels", Integer.valueOf(2)));
	}

	@Override
	public void run()
	{
		FrontierDesignDB db = getDesignDB();
		List<DesignInputVariable> inputs = db.getGoals().getInputVars();
		int levels = (Integer) getArgField("levels").getArg();
		if (levels < 2)
		{
			throw new IllegalArgumentException("levels must be 2 or more, not " + levels);
		}
		int id = db.getFrontierDesigns().stream().mapToInt(FrontierDesign::getId).max().orElse(0);
		int[] index = new int[inputs.size()];
		for (int k = 0; k < Math.pow(levels, inputs.size()); k++)
		{
			double[] values = new double[inputs.size()];
			for (int i = 0; i < values.length; i++)
			{
				DesignInputVariable var = inputs.get(i);
				values[i] = var.getLowerBound() + (var.getUpperBound() - var.getLowerBound()) * index[i] / (levels - 1);
			}
			double[] outputs = new double[db.getGoals().getOutputVarsCount()];
			Arrays.fill(outputs, Double.NaN);
			db.add(new FrontierDesign(++id, 0, values, outputs));
			for (int i = 0; i < index.length && ++index[i] == levels; i++)
			{
				index[i] = 0;
			}
		}
	}
}
