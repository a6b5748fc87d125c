package nxopen.cae;

import nxopen.NXException;
import nxopen.NXObject;

/** Stand-in for NX Open's SimSolution: solving one marks its simulation solved, so its result measures update. */
public class SimSolution extends NXObject
{
	/** What to solve. */
	public enum SolveOption
	{
		SOLVE, SOLVE_INPUT_FILE
	}

	/** What to check first. */
	public enum SetupCheckOption
	{
		DO_NOT_CHECK, COMPLETE_CHECK_AND_OUTPUT_ERRORS
	}

	private final SimSimulation simulation;
	private final String name;

	SimSolution(SimSimulation simulation, String name)
	{
		this.simulation = simulation;
		this.name = name;
	}

	public PropertyTable propertyTable() throws NXException, java.rmi.RemoteException
	{
		return new PropertyTable();
	}

	public void solve(SolveOption solveOption, SetupCheckOption checkOption) throws NXException, java.rmi.RemoteException
	{
		System.out.println("solved " + name);
		simulation.solved = true;
	}

	/** The solution's settings: the stand-in solves in the foreground only. */
	public class PropertyTable
	{
		public void setBooleanPropertyValue(String name, boolean value) throws NXException, java.rmi.RemoteException
		{
		}
	}
}
