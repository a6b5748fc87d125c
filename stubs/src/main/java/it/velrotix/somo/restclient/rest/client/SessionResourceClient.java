package it.velrotix.somo.restclient.rest.client;

import it.velrotix.somo.commons.types.SessionStatus;
import it.velrotix.somo.restclient.beans.SessionInfo;
import it.velrotix.somo.restclient.exceptions.RestException;

import java.io.File;
import java.net.URL;
import java.util.Map;

/** Host stand-in: SessionResourceClient, the sessions of a SOMO server (the in-memory {@link SomoServer}). */
public class SessionResourceClient extends ProjectResourceClient
{
	public SessionResourceClient(URL url)
	{
		super(url);
	}

	/** @return the id of the new session, with its attached files (by parameter id) */
	public long createNewSession(String token, SessionInfo info, Map<Long, File> attachments, long parentSessionId) throws RestException
	{
		return SomoServer.at(url).createSession(token, info, attachments, parentSessionId);
	}

	public void killSession(String token, long sessionId) throws RestException
	{
		SomoServer.at(url).setSessionStatus(token, sessionId, SessionStatus.TERMINATED.ordinal());
	}
}
