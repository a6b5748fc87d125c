package it.velrotix.excel;

import java.util.HashSet;
import java.util.Set;

/** Host stand-in: References of the workflow platform, the type libraries a VBA project refers to. */
public class References
{
	private final Set<String> guids = new HashSet<String>();

	public boolean containsGuid(String guid)
	{
		return guids.contains(guid);
	}

	public void addFromGuid(String guid, int major, int minor)
	{
		guids.add(guid);
	}

	public void safeRelease()
	{
	}
}
