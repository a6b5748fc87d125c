package it.velrotix.frontier.design;

import java.util.ArrayList;
import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: Goals, the model (variables and objectives) of a design database, kept as its XML, and the names of
 * its input and output variables. A variable's absolute index counts the inputs first, then the outputs.
 */
public class Goals
{
	private final XMLElement model;
	private final List<String> inputNames = new ArrayList<String>();
	private final List<String> outputNames = new ArrayList<String>();

	/** An empty model. */
	public Goals()
	{
		this((XMLElement) null);
	}

	public Goals(XMLElement model)
	{
		this.model = model;
	}

	/** A model with these input and output variables. */
	public Goals(List<String> inputNames, List<String> outputNames)
	{
		this((XMLElement) null);
		this.inputNames.addAll(inputNames);
		this.outputNames.addAll(outputNames);
	}

	public int getInputVarsCount()
	{
		return inputNames.size();
	}

	public int getOutputVarsCount()
	{
		return outputNames.size();
	}

	/** @return the absolute index of the variable of that name (inputs, then outputs), or -1 */
	public int getAbsoluteIndexOf(String name)
	{
		int index = inputNames.indexOf(name);
		if (index < 0 && outputNames.contains(name))
		{
			index = inputNames.size() + outputNames.indexOf(name);
		}
		return index;
	}

	/** @return the name of the variable at that absolute index */
	public String getAbsoluteNameAt(int index)
	{
		return index < inputNames.size() ? inputNames.get(index) : outputNames.get(index - inputNames.size());
	}
}
