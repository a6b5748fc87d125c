package nxopen;

/** Stand-in for NX Open's Update: an update recomputes the measures of every loaded part from their inputs. */
public class Update
{
	private final Session session;

	Update(Session session)
	{
		this.session = session;
	}

	public void setInterpartDelay(boolean delay) throws NXException, java.rmi.RemoteException
	{
	}

	public int doInterpartUpdate(int undoMark) throws NXException, java.rmi.RemoteException
	{
		return doUpdate(undoMark);
	}

	public int doUpdate(int undoMark) throws NXException, java.rmi.RemoteException
	{
		for (BasePart part : session.parts().loaded())
			for (String name : part.measureNames(false))
				part.updateMeasure(name);
		return 0;
	}
}
