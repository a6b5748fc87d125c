package it.velrotix.frontier.run.properties;

/** Host stand-in: RunAnalysisProperties, the host's run settings; here the design directories always have the current layout. */
public final class RunAnalysisProperties
{
	private RunAnalysisProperties()
	{
	}

	public static boolean isUseOldFileSystem()
	{
		return false;
	}
}
