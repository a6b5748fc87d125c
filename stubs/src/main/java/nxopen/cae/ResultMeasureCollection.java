package nxopen.cae;

import java.util.ArrayList;
import java.util.List;

import nxopen.NXException;
import nxopen.TaggedObjectCollection;

/**
 * Stand-in for NX Open's ResultMeasureCollection: the RESULT expressions of a simulation, found by
 * "[CAE.]ResultMeasure[NAME]"; their update computes them once a solution is solved.
 */
public class ResultMeasureCollection extends TaggedObjectCollection
{
	private final SimSimulation simulation;

	ResultMeasureCollection(SimSimulation simulation) throws NXException
	{
		super(measures(simulation));
		this.simulation = simulation;
	}

	private static List<ResultMeasure> measures(SimSimulation simulation) throws NXException
	{
		List<ResultMeasure> measures = new ArrayList<ResultMeasure>();
		for (String name : simulation.part.measureNames(true))
			measures.add(new ResultMeasure(name));
		return measures;
	}

	public ResultMeasure find(String journalIdentifier) throws NXException, java.rmi.RemoteException
	{
		for (Object measure : objects)
			if (journalIdentifier.matches("(CAE\\.)?ResultMeasure\\[\\Q" + ((ResultMeasure) measure).name + "\\E\\]"))
				return (ResultMeasure) measure;
		throw new NXException("No object found with this name: " + journalIdentifier);
	}

	public ResultMeasure findObject(String journalIdentifier) throws NXException, java.rmi.RemoteException
	{
		return find(journalIdentifier);
	}

	/** Computes the measures from their equations, once a solution of the simulation is solved. */
	public void updateMeasures(ResultMeasure[] measures) throws NXException, java.rmi.RemoteException
	{
		if (simulation.solved)
			for (ResultMeasure measure : measures)
				simulation.part.updateMeasure(measure.name);
	}
}
