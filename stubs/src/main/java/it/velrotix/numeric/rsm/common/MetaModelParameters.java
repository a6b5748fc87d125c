package it.velrotix.numeric.rsm.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Host stand-in: MetaModelParameters, the trained parameters of a meta-model: named arrays of numbers. */
public class MetaModelParameters implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<String, double[]> values = new HashMap<String, double[]>();

	/** @return the values of that name, or null */
	public double[] get(String name)
	{
		return values.get(name);
	}

	public void set(String name, double[] value)
	{
		values.put(name, value);
	}
}
