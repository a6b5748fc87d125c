package nxopen;

import java.util.List;

/** Stand-in for NX Open's TaggedObjectCollection: the objects of a list, iterated. */
public class TaggedObjectCollection
{
	protected final List<? extends TaggedObject> objects;

	public TaggedObjectCollection(List<? extends TaggedObject> objects)
	{
		this.objects = objects;
	}

	public Iterator iterator()
	{
		return new Iterator(objects.iterator());
	}

	/** Stand-in for the collection's iterator. */
	public static class Iterator
	{
		private final java.util.Iterator<? extends TaggedObject> it;

		Iterator(java.util.Iterator<? extends TaggedObject> it)
		{
			this.it = it;
		}

		public boolean hasNext()
		{
			return it.hasNext();
		}

		public TaggedObject next()
		{
			return it.next();
		}
	}
}
