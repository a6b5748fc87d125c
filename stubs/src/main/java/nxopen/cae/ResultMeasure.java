package nxopen.cae;

import nxopen.NXObject;

/** Stand-in for NX Open's ResultMeasure: one RESULT expression of a stand-in simulation, by name. */
public class ResultMeasure extends NXObject
{
	final String name;

	ResultMeasure(String name)
	{
		this.name = name;
	}
}
