package it.velrotix.procint.workflow.specialbehaviour.somoconnection;

import it.velrotix.somo.restclient.beans.io.IOParameterDTO;
import it.velrotix.somo.restclient.exceptions.RestException;
import it.velrotix.somo.restclient.rest.client.ProjectResourceClient;
import it.velrotix.somo.restclient.rest.client.SomoServer;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Host stand-in: SomoConnectionManager, the user's sign-in to a SOMO server. The server is the one
 * the system property {@code velrotix.somo.url} names, else the description {@code somo-server.xml}
 * in the workflow's directory (see SomoServer); with neither, the manager is not connected.
 */
public class SomoConnectionManager
{
	private URL url;
	private String token;
	private SomoServer server;

	/** Signs in to the server of that URL; a server that can't be read leaves the manager not connected. */
	public SomoConnectionManager(URL url)
	{
		this.url = url;
		refresh();
	}

	/** @return the manager of a workflow in that directory */
	public static SomoConnectionManager forWorkflow(File dir)
	{
		try
		{
			String url = System.getProperty("velrotix.somo.url");
			File description = new File(dir == null ? new File(".") : dir, "somo-server.xml");
			return new SomoConnectionManager(url != null ? new URL(url) : description.isFile() ? description.toURI().toURL() : null);
		}
		catch (Exception ex)
		{
			return new SomoConnectionManager(null);
		}
	}

	/** Signs in again. */
	public void refresh()
	{
		try
		{
			server = url == null ? null : SomoServer.at(url);
			token = server == null ? null : server.login();
		}
		catch (RestException ex)
		{
			Logger.getLogger(SomoConnectionManager.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
			server = null;
			token = null;
		}
	}

	public boolean isConnected()
	{
		return token != null;
	}

	public URL getConnectedUrl()
	{
		return isConnected() ? url : null;
	}

	public String getToken()
	{
		return token;
	}

	/** @return the id of the connected SOMO installation, null when not connected */
	public Long getSomoApplicationId()
	{
		return server == null ? null : server.getApplicationId();
	}

	public SomoModelInterface getSomoModelInterface()
	{
		return server == null ? null : new SomoModelInterface(server);
	}

	/** @return the IO parameters of the project version */
	public List<IOParameterDTO> getIOParameters(Long versionId) throws RestException
	{
		return new ProjectResourceClient(getConnectedUrl()).getIOParameters(token, versionId);
	}

	/** Sets the status of the session (a SessionStatus ordinal). */
	public void changeSessionStatus(long sessionId, int status) throws RestException
	{
		server.setSessionStatus(token, sessionId, status);
	}

	public void logout()
	{
		if (server != null)
		{
			server.logout(token);
		}
		token = null;
	}
}
