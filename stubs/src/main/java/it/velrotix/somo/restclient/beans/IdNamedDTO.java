package it.velrotix.somo.restclient.beans;

/** Host stand-in: a SOMO object with an id and a name (workspace, project, RSM), shown by its name. */
public class IdNamedDTO extends DTO
{
	private String name;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
