package com.ptc.pfc.pfcAsyncConnection;

import com.ptc.pfc.pfcExceptions.XToolkitGeneralError;
import com.ptc.pfc.pfcSession.Session;

import java.io.File;

/**
 * Stand-in for Creo's J-Link AsyncConnection: the connection to a started session. The session's models live in
 * this JVM; the session program (see pfcAsyncConnection) keeps running while its connection file is there.
 */
public class AsyncConnection
{
	private final File connectionFile;
	private Session session = new Session();

	AsyncConnection(File connectionFile)
	{
		this.connectionFile = connectionFile;
	}

	public Session GetSession() throws XToolkitGeneralError
	{
		if (session == null)
			throw new XToolkitGeneralError("The connection has ended");
		return session;
	}

	/** Ends the connection: the session program sees its connection file go and ends. */
	public void End()
	{
		session = null;
		connectionFile.delete();
		if (pfcAsyncConnection.active == this)
			pfcAsyncConnection.active = null;
	}
}
