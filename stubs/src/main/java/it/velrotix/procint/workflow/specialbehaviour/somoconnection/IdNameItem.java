package it.velrotix.procint.workflow.specialbehaviour.somoconnection;

/** Host stand-in: IdNameItem, a SOMO workspace or queue as a choice: its id and name (shown). */
public class IdNameItem
{
	private final long id;
	private final String name;

	public IdNameItem(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
