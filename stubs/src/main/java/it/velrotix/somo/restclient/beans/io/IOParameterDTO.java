package it.velrotix.somo.restclient.beans.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.velrotix.somo.restclient.beans.DTO;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: IOParameterDTO, an input or output of a SOMO project version: its name, type (1
 * scalar, 2 vector, 3 matrix, 4 string, 5 file), direction, default value and metadata.
 */
public class IOParameterDTO extends DTO
{
	private String name;
	private int type;
	private boolean input;
	private Object defaultValue;
	private final Map<String, Object> metadata = new HashMap<String, Object>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isInput()
	{
		return input;
	}

	/** @return true for an input, as isInput */
	public boolean isDirection()
	{
		return input;
	}

	public void setInput(boolean input)
	{
		this.input = input;
	}

	public Object getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	/** @return the default value in JSON, null when there is none */
	public String getDefaultValueAsJSON() throws JsonProcessingException
	{
		return defaultValue == null ? null : new ObjectMapper().writeValueAsString(defaultValue);
	}

	public boolean hasMetadata()
	{
		return !metadata.isEmpty();
	}

	public Map<String, Object> getMetadata()
	{
		return metadata;
	}
}
