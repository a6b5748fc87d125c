package nxopen;

/** Stand-in for NX Open's PartLoadStatus: a load of the stand-in session reports nothing. */
public class PartLoadStatus
{
	public void dispose() throws NXException, java.rmi.RemoteException
	{
	}
}
