package it.velrotix.workflow;

/** Host stand-in: ExceptionPort, the flow port a job ends on when it fails ({@link Port#EXCEPTION_PORT}). */
public class ExceptionPort extends NamePort
{
	private static final long serialVersionUID = 1L;

	public ExceptionPort()
	{
		super(Void.class, "exception");
	}
}
