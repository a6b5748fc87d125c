package it.velrotix.frontier.rsm;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Host stand-in: RsmFunction, a trained response surface as the host saves it (Java-serialized, an .rsm file):
 * its name, the class of the RSM plug-in that evaluates it, its input variables (a vector's elements named
 * "name[i]"), its one output variable and the plug-in's arguments (among them the trained parameters).
 */
public class RsmFunction implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String plugInClassName;
	private final String[] inputVariableNames;
	private final String outputVariableName;
	private final Hashtable<String, Object> allArgs;

	public RsmFunction(String name, String plugInClassName, String[] inputVariableNames, String outputVariableName,
		Hashtable<String, Object> allArgs)
	{
		this.name = name;
		this.plugInClassName = plugInClassName;
		this.inputVariableNames = inputVariableNames;
		this.outputVariableName = outputVariableName;
		this.allArgs = allArgs;
	}

	public String getName()
	{
		return name;
	}

	public String getPlugInClassName()
	{
		return plugInClassName;
	}

	public String[] getInputVariableNames()
	{
		return inputVariableNames;
	}

	public String getOutputVariableName()
	{
		return outputVariableName;
	}

	public Hashtable<String, Object> getAllArgs()
	{
		return allArgs;
	}

	/** The name, as the host's trees and lists show a function. */
	@Override
	public String toString()
	{
		return name;
	}

	private boolean defaultFunction;

	/** @return whether the function is the one used for its output */
	public boolean isDefaultFunction()
	{
		return defaultFunction;
	}

	public void setDefaultFunction(boolean defaultFunction)
	{
		this.defaultFunction = defaultFunction;
	}
}
