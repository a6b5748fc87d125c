package nxopen;

/** Stand-in for NX Open's TaggedObject: an object of the stand-in session, with its tag. */
public class TaggedObject
{
	private static int lastTag;
	private final Tag tag;

	public TaggedObject()
	{
		synchronized (TaggedObject.class)
		{
			tag = new Tag(++lastTag);
		}
	}

	public Tag tag()
	{
		return tag;
	}
}
