package it.velrotix.procint.engine;

import it.velrotix.workflow.Port;

import java.util.EventObject;

/** Host stand-in: EngineEndEvent, how an engine job tells the host it ended and on which exit port. */
public class EngineEndEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/** How the job ended. */
	public enum EndType
	{
		ENGINE_EXITED, ENGINE_FAILED, ENGINE_STOPPED
	}

	private final EndType type;
	private final Port exitPort;

	public EngineEndEvent(Object source, EndType type, Port exitPort)
	{
		super(source);
		this.type = type;
		this.exitPort = exitPort;
	}

	public EndType getType()
	{
		return type;
	}

	/** @return what the event carries: the exit port */
	public Object getArg()
	{
		return exitPort;
	}

	public Port getExitPort()
	{
		return exitPort;
	}
}
