package nxopen;

import java.io.File;
import java.io.PrintWriter;

/**
 * Stand-in for NX Open's UFSession: its Parasolid export writes a text file naming the bodies exported, each
 * with the part it belongs to and that part's expressions.
 */
public class UFSession
{
	private final Session session;

	UFSession(Session session)
	{
		this.session = session;
	}

	public Ps ps()
	{
		return new Ps();
	}

	/** The Parasolid functions. */
	public class Ps
	{
		public void exportData(Tag[] tags, String fileName) throws NXException, java.rmi.RemoteException
		{
			try (PrintWriter out = new PrintWriter(new File(fileName), "UTF-8"))
			{
				for (BasePart part : session.parts().loaded())
					for (Body body : part.bodies)
						for (Tag tag : tags)
							if (tag == body.tag())
								out.println("body " + body.name + " of " + part.leaf() + ": " + part.describe());
			}
			catch (java.io.IOException ex)
			{
				throw new NXException(ex.getMessage());
			}
		}
	}
}
