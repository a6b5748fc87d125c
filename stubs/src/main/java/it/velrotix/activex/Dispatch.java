package it.velrotix.activex;

/** Host stand-in: Dispatch of the workflow platform's COM bridge, a reference to a COM object, named by its ProgID. */
public class Dispatch
{
	private final String progId;

	public Dispatch(String progId)
	{
		this.progId = progId;
	}

	public String getProgId()
	{
		return progId;
	}
}
