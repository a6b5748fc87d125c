package it.velrotix.workflow;

/** Host stand-in: StopPort, the flow port a job ends on when it stops the process ({@link Port#STOP_PORT}). */
public class StopPort extends NamePort
{
	private static final long serialVersionUID = 1L;

	public StopPort()
	{
		super(Void.class, "stop");
	}
}
