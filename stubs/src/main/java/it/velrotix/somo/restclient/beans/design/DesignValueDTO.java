package it.velrotix.somo.restclient.beans.design;

import java.io.Serializable;

/** Host stand-in: DesignValueDTO, the value (v, as text) of the variable of id i in a design. */
public class DesignValueDTO implements Serializable
{
	private Long i;
	private String v;

	public Long getI()
	{
		return i;
	}

	public void setI(Long i)
	{
		this.i = i;
	}

	public String getV()
	{
		return v;
	}

	public void setV(String v)
	{
		this.v = v;
	}
}
