package it.velrotix.somo.restclient.beans.design;

import java.io.Serializable;

/** Host stand-in: DesignValuesDTO, the input values of one design. */
public class DesignValuesDTO implements Serializable
{
	private DesignValueDTO[] v = new DesignValueDTO[0];

	public DesignValueDTO[] getV()
	{
		return v;
	}

	public void setV(DesignValueDTO[] v)
	{
		this.v = v;
	}
}
