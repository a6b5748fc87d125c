package nxopen;

/** Stand-in for NX Open's Tag: the number that names an object of the stand-in session. */
public class Tag
{
	private final int value;

	public Tag(int value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return Integer.toString(value);
	}
}
