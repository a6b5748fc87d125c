package nxopen.assemblies;

/** Stand-in for NX Open's ComponentAssembly: a stand-in part holds no components. */
public class ComponentAssembly
{
	public Component rootComponent() throws nxopen.NXException, java.rmi.RemoteException
	{
		return null;
	}
}
