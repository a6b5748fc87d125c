package nxopen.cae;

import java.io.File;

import nxopen.BasePart;
import nxopen.NXException;
import nxopen.PartCollection;

/**
 * Stand-in for NX Open's SimPart: a stand-in part file ending in .sim, whose {@code fem FILE} line names its FEM
 * part and {@code solution NAME} lines its solutions; its RESULT expressions are the result measures.
 */
public class SimPart extends BasePart
{
	private SimSimulation simulation;

	public SimPart(PartCollection parts, File file)
	{
		super(parts, file);
	}

	/** @return the FEM part, loaded on first call */
	public BasePart femPart() throws NXException, java.rmi.RemoteException
	{
		return parts.load(link("fem").getAbsolutePath());
	}

	public SimSimulation simulation() throws NXException, java.rmi.RemoteException
	{
		if (simulation == null)
		{
			simulation = new SimSimulation(this);
			for (String[] words : links)
				if (words[0].equals("solution"))
					simulation.solutions.add(new SimSolution(simulation, words[1]));
		}
		return simulation;
	}
}
