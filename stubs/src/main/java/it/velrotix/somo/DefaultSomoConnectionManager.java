package it.velrotix.somo;

import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManager;

import java.net.URL;

/** Host stand-in: DefaultSomoConnectionManager, a SOMO sign-in that a batch job takes over from the node: the server URL and token it was handed. */
public class DefaultSomoConnectionManager extends SomoConnectionManager
{
	private URL url;
	private String token;

	public DefaultSomoConnectionManager()
	{
		super(null);
	}

	/** Takes the sign-in of that server and token. */
	public void initByToken(URL url, String token)
	{
		this.url = url;
		this.token = token;
	}

	@Override
	public URL getConnectedUrl()
	{
		return url;
	}

	@Override
	public String getToken()
	{
		return token;
	}
}
