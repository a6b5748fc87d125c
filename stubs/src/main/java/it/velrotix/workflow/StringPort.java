package it.velrotix.workflow;

/** Host stand-in: StringPort, a flow port known by its text (such as a branch of a logic node). */
public class StringPort extends NamePort
{
	private static final long serialVersionUID = 1L;

	public StringPort(String name)
	{
		super(Void.class, name);
	}
}
