package it.velrotix.activex;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Host stand-in: ActiveXObjectBuilder of the workflow platform's COM bridge, which makes COM objects and values for
 * the calling thread. This machine's COM servers are the stand-in applications that
 * it/velrotix/activex/servers.properties registers (ProgID = class, a Dispatch made with its ProgID).
 */
public class ActiveXObjectBuilder
{
	private final Properties servers = new Properties();

	public ActiveXObjectBuilder()
	{
		try (InputStream in = ActiveXObjectBuilder.class.getResourceAsStream("servers.properties"))
		{
			if (in != null)
				servers.load(in);
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/** Joins the calling thread to a single-threaded apartment (the stand-in servers need none). */
	public void initSTA()
	{
	}

	/** Leaves the apartment joined by initSTA. */
	public void release()
	{
	}

	/** @return a new object of the COM server registered under the ProgID */
	public Dispatch newDispatch(String progId) throws ActiveXException
	{
		String server = servers.getProperty(progId);
		if (server == null)
			throw new ActiveXException("No COM server is registered for " + progId);
		try
		{
			return (Dispatch) Class.forName(server).getConstructor(String.class).newInstance(progId);
		}
		catch (InvocationTargetException ex)
		{
			throw new ActiveXException(progId + ": " + ex.getCause().getMessage());
		}
		catch (ReflectiveOperationException ex)
		{
			throw new ActiveXException(progId + ": " + ex);
		}
	}

	/** @return a one-dimensional array of length elements of the variant type */
	public SafeArray newSafeArray(short type, int length)
	{
		return new SafeArray(type, length);
	}

	/** @return a rows x cols array of elements of the variant type */
	public SafeArray newSafeArray(short type, int rows, int cols)
	{
		return new SafeArray(type, rows, cols);
	}

	/** @return a variant holding the value (a number, boolean, text or SafeArray) */
	public Variant newVariant(Object value)
	{
		return new Variant(value);
	}

	/** @return a variant holding the array (by reference when byRef) */
	public Variant newVariant(SafeArray array, boolean byRef)
	{
		return new Variant(array);
	}
}
