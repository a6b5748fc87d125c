package nxopen;

/** Stand-in for NX Open's Unit: the unit an expression line names ({@code unit=mm}). */
public class Unit extends NXObject
{
	private final String abbreviation;

	Unit(String abbreviation)
	{
		this.abbreviation = abbreviation;
	}

	public String abbreviation() throws NXException, java.rmi.RemoteException
	{
		return abbreviation;
	}
}
