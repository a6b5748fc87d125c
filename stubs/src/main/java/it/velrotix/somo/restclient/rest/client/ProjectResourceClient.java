package it.velrotix.somo.restclient.rest.client;

import it.velrotix.somo.restclient.beans.io.IOParameterDTO;
import it.velrotix.somo.restclient.beans.plan.io.PlanIODTO;
import it.velrotix.somo.restclient.exceptions.RestException;

import java.net.URL;
import java.util.List;

/** Host stand-in: ProjectResourceClient, the projects of a SOMO server (the in-memory {@link SomoServer}). */
public class ProjectResourceClient
{
	protected final URL url;

	/** @throws IllegalArgumentException without a server URL */
	public ProjectResourceClient(URL url)
	{
		if (url == null)
		{
			throw new IllegalArgumentException("No SOMO server URL");
		}
		this.url = url;
	}

	/** @return the IO parameters of the version's default plan, null when it has none */
	public List<PlanIODTO> getDefaultIOParameters(String token, Long versionId) throws RestException
	{
		return SomoServer.at(url).getDefaultIOParameters(token, versionId);
	}

	/** @return the IO parameters of the project version */
	public List<IOParameterDTO> getIOParameters(String token, Long versionId) throws RestException
	{
		return SomoServer.at(url).getIOParameters(token, versionId);
	}
}
