package nxopen;

/** Stand-in for NX Open's SessionFactory: the one stand-in session of this JVM, and its UF session. */
public class SessionFactory
{
	private static Session session;

	public static synchronized Object get(String name) throws NXException, java.rmi.RemoteException
	{
		if (session == null)
			session = new Session();
		if ("Session".equals(name))
			return session;
		if ("UFSession".equals(name))
			return new UFSession(session);
		throw new NXException("no session " + name);
	}
}
