package nxopen;

/** Stand-in for NX Open's Session: the parts loaded from stand-in part files and their update. */
public class Session
{
	private final PartCollection parts = new PartCollection();
	private final Update update = new Update(this);

	Session()
	{
	}

	public PartCollection parts() throws NXException, java.rmi.RemoteException
	{
		return parts;
	}

	public Update updateManager() throws NXException, java.rmi.RemoteException
	{
		return update;
	}

	public void deleteAllUndoMarks() throws NXException, java.rmi.RemoteException
	{
	}
}
