package nxopen.features;

import nxopen.NXObject;

/** Stand-in for NX Open's Feature: the feature that owns an expression, by its type. */
public class Feature extends NXObject
{
	private final String type;

	public Feature(String type)
	{
		this.type = type;
	}

	/** @return the type, as featureType gives it */
	public String featureTypeName()
	{
		return type;
	}

	public String featureType() throws nxopen.NXException, java.rmi.RemoteException
	{
		return type;
	}
}
