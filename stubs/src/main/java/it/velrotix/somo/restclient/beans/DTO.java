package it.velrotix.somo.restclient.beans;

import java.io.Serializable;

/** Host stand-in: DTO, what the SOMO REST client hands over: an object with a server id. */
public abstract class DTO implements Serializable
{
	private long id;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}
}
