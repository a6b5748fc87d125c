package standin.scheduler;

import it.velrotix.frontier.schedulers.SchedulerPlugIn;

/**
 * Stand-in scheduler plug-in (the host's schedulers are not rebuilt): it evaluates the designs of the DOE table in
 * their order, as the stand-in engine (SchedulingBPEngine) runs it.
 */
public class DOESequence extends SchedulerPlugIn
{
	@Override
	public String fpi_getPlugInDesc()
	{
		return "DOE Sequential";
	}
}
