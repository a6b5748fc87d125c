package it.velrotix.somo.restclient.rest.client;

import it.velrotix.somo.restclient.beans.DesignValueInfo;
import it.velrotix.somo.restclient.beans.design.DesignValuesDTO;
import it.velrotix.somo.restclient.beans.io.FileParameterDTO;
import it.velrotix.somo.restclient.beans.io.IOParameterDTO;
import it.velrotix.somo.restclient.exceptions.RestException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Host stand-in: DesignResourceClient, the designs of a SOMO server (the in-memory {@link SomoServer}). */
public class DesignResourceClient extends ProjectResourceClient
{
	public DesignResourceClient(URL url)
	{
		super(url);
	}

	/** Runs one design of the version in the session. @return the design's id */
	public Long createAndRunSingleDesign(String token, Long versionId, long sessionId, DesignValuesDTO values, Map<Long, File> attachments)
		throws RestException
	{
		return SomoServer.at(url).runDesign(token, versionId, sessionId, values, attachments);
	}

	/** @return whether the design's values are final: the stand-in computes them when it runs the design */
	public boolean isDesignFixed(String token, long designId) throws RestException
	{
		return SomoServer.at(url).getDesign(token, designId) != null;
	}

	/** @return the values of the designs' variables */
	public List<DesignValueInfo> getDesignSubsetEntities(String token, List<Long> designIds) throws RestException
	{
		return SomoServer.at(url).getDesignValues(token, designIds);
	}

	/** Writes the design's file output (its text) into the directory, under the parameter's file name. */
	public void getFileDesignValue(String token, Long designId, Long variableId, String dir) throws RestException
	{
		IOParameterDTO p = SomoServer.at(url).getParameter(variableId);
		String text = SomoServer.at(url).getDesign(token, designId).get(p.getName());
		if (text == null)
		{
			throw new RestException("404 No value of " + p.getName() + " in design " + designId);
		}
		try
		{
			Files.write(new File(dir, ((FileParameterDTO) p).getFileName()).toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException ex)
		{
			throw new RestException(ex.getMessage());
		}
	}
}
