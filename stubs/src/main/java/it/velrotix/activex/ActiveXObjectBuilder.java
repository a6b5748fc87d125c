package it.velrotix.activex;

/**
 * Host stand-in: ActiveXObjectBuilder of the workflow platform's COM bridge, which makes COM objects and values for
 * the calling thread. COM exists on Windows only: this machine has no COM server, so newDispatch fails.
 */
public class ActiveXObjectBuilder
{
	/** Joins the calling thread to a single-threaded apartment (no COM here: nothing to join). */
	public void initSTA()
	{
	}

	/** Leaves the apartment joined by initSTA. */
	public void release()
	{
	}

	/** @return the COM object registered under the ProgID */
	public Dispatch newDispatch(String progId) throws ActiveXException
	{
		throw new ActiveXException("No COM server on this system for " + progId);
	}

	/** @return a rows x cols array of elements of the variant type */
	public SafeArray newSafeArray(short type, int rows, int cols)
	{
		return new SafeArray(type, rows, cols);
	}

	/** @return a variant holding the array (by reference when byRef) */
	public Variant newVariant(SafeArray array, boolean byRef)
	{
		return new Variant(array);
	}
}
