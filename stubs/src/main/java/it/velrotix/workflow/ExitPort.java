package it.velrotix.workflow;

/** Host stand-in: ExitPort, the flow port a job ends on when it ends normally ({@link Port#EXIT_PORT}). */
public class ExitPort extends NamePort
{
	private static final long serialVersionUID = 1L;

	public ExitPort()
	{
		super(Void.class, "exit");
	}
}
