package nxopen.cae;

import java.util.ArrayList;
import java.util.List;

import nxopen.NXException;
import nxopen.TaggedObjectCollection;

/** Stand-in for NX Open's SimSimulation: the solutions of a stand-in simulation, one active, and its result measures. */
public class SimSimulation
{
	final SimPart part;
	final List<SimSolution> solutions = new ArrayList<SimSolution>();
	private SimSolution active;
	/** whether a solution was solved since the simulation was loaded */
	boolean solved;

	SimSimulation(SimPart part)
	{
		this.part = part;
	}

	public ResultMeasureCollection resultMeasures() throws NXException, java.rmi.RemoteException
	{
		return new ResultMeasureCollection(this);
	}

	public TaggedObjectCollection solutions() throws NXException, java.rmi.RemoteException
	{
		return new TaggedObjectCollection(solutions);
	}

	public void setActiveSolution(SimSolution solution) throws NXException, java.rmi.RemoteException
	{
		active = solution;
	}

	public SimSolution activeSolution() throws NXException, java.rmi.RemoteException
	{
		if (active == null && solutions.isEmpty())
			throw new NXException(part.leaf() + " has no solution");
		return active != null ? active : solutions.get(0);
	}
}
