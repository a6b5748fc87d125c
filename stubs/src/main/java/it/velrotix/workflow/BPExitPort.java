package it.velrotix.workflow;

/** Host stand-in: BPExitPort, the exit a process (workflow) run ended on, named after its exit node. */
public class BPExitPort extends NamePort
{
	private static final long serialVersionUID = 1L;

	public BPExitPort(String name)
	{
		super(Void.class, name);
	}
}
