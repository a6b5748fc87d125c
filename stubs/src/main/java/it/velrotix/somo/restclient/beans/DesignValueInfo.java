package it.velrotix.somo.restclient.beans;

/** Host stand-in: DesignValueInfo, the value of one variable of a design, as the server's text. */
public class DesignValueInfo extends DTO
{
	private String variableName;
	private Object value;

	public DesignValueInfo(String variableName, Object value)
	{
		this.variableName = variableName;
		this.value = value;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public Object getValue()
	{
		return value;
	}
}
