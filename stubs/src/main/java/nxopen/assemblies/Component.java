package nxopen.assemblies;

/** Stand-in for NX Open's Component (never made: stand-in parts are not assemblies). */
public class Component extends nxopen.NXObject
{
	public Component[] getChildren() throws nxopen.NXException, java.rmi.RemoteException
	{
		return new Component[0];
	}
}
