package it.velrotix.frontier.design;

import it.velrotix.procint.design.DesignInputVariable;
import it.velrotix.procint.design.DesignOutputVariable;
import it.velrotix.procint.design.DesignTransVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nanoxml.XMLElement;

/**
 * Host stand-in: Goals, the model (variables and objectives) of a design database, kept as its XML, and the names of
 * its input and output variables (with the bounds of the inputs). A variable's absolute index counts the inputs first,
 * then the outputs. Its XML ({@link #toXMLElement}) is &lt;GOALS&gt; with one &lt;INPUT name lb ub/&gt; or
 * &lt;OUTPUT name/&gt; child a variable; this stand-in's models have no objectives, constraints or transfer variables.
 */
public class Goals
{
	private final XMLElement model;
	private final List<String> inputNames = new ArrayList<String>();
	private final List<String> outputNames = new ArrayList<String>();
	private final Map<String, double[]> bounds = new HashMap<String, double[]>();
	private final Map<String, DesignInputVariable> inputVars = new HashMap<String, DesignInputVariable>();
	private final ArrayList<DesignObjective> objectives = new ArrayList<DesignObjective>();
	private final ArrayList<DesignConstraint> constraints = new ArrayList<DesignConstraint>();
	private boolean stochastic;

	/** An empty model. */
	public Goals()
	{
		this((XMLElement) null);
	}

	public Goals(XMLElement model)
	{
		this.model = model;
		for (XMLElement child : model == null ? new ArrayList<XMLElement>() : model.getChildren())
		{
			if ("INPUT".equals(child.getName()))
			{
				inputNames.add(child.getStringAttribute("name"));
				setBounds(child.getStringAttribute("name"), child.getDoubleAttribute("lb", 0), child.getDoubleAttribute("ub", 1));
			}
			else if ("OUTPUT".equals(child.getName()))
			{
				outputNames.add(child.getStringAttribute("name"));
			}
		}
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

	/** Sets the bounds of the input variable of that name (0 and 1 until set). */
	public void setBounds(String name, double lowerBound, double upperBound)
	{
		bounds.put(name, new double[] { lowerBound, upperBound });
		if (inputVars.containsKey(name))
		{
			inputVars.get(name).setLowerBound(lowerBound);
			inputVars.get(name).setUpperBound(upperBound);
		}
	}

	/** @return the inputs of the model, in order; each the same object from call to call, so what is set on it stays */
	public ArrayList<DesignInputVariable> getInputVars()
	{
		ArrayList<DesignInputVariable> vars = new ArrayList<DesignInputVariable>();
		for (String name : inputNames)
		{
			double[] b = bounds.getOrDefault(name, new double[] { 0, 1 });
			vars.add(inputVars.computeIfAbsent(name, n -> new DesignInputVariable(n, b[0], b[1])));
		}
		return vars;
	}

	public ArrayList<DesignOutputVariable> getOutputVars()
	{
		ArrayList<DesignOutputVariable> vars = new ArrayList<DesignOutputVariable>();
		for (String name : outputNames)
		{
			vars.add(new DesignOutputVariable(name, Double.NaN, DesignOutputVariable.DEFAULT_FORMAT));
		}
		return vars;
	}

	/** Adds an output variable, last. */
	public void addOutputVar(String name)
	{
		outputNames.add(name);
	}

	/** @return the objectives of the model (none unless added) */
	public ArrayList<DesignObjective> getObjectives()
	{
		return objectives;
	}

	/** @return the constraints of the model (none unless added) */
	public ArrayList<DesignConstraint> getConstraints()
	{
		return constraints;
	}

	public int getObjectivesCount()
	{
		return objectives.size();
	}

	public int getConstraintsCount()
	{
		return constraints.size();
	}

	/** @return the constraint of that name, or null */
	public DesignConstraint getConstraint(String name)
	{
		for (DesignConstraint constraint : constraints)
		{
			if (constraint.getName().equals(name))
			{
				return constraint;
			}
		}
		return null;
	}

	/** @return the input of that name, or null */
	public DesignInputVariable getInputVar(String name)
	{
		int index = getInputVarIndex(name);
		return index < 0 ? null : getInputVars().get(index);
	}

	/** @return the index of the input of that name, or -1 */
	public int getInputVarIndex(String name)
	{
		return inputNames.indexOf(name);
	}

	/** @return the index of the output of that name, or -1 */
	public int getOutputVarIndex(String name)
	{
		return outputNames.indexOf(name);
	}

	public DesignOutputVariable getOutputVarAt(int index)
	{
		return getOutputVars().get(index);
	}

	/** @return whether the model is of a robust (stochastic) study */
	public boolean isStochastic()
	{
		return stochastic;
	}

	public void setStochastic(boolean stochastic)
	{
		this.stochastic = stochastic;
	}

	public List<DesignTransVariable> getTransVars()
	{
		return new ArrayList<DesignTransVariable>();
	}

	/** @return whether the model has no variables */
	public boolean isEmpty()
	{
		return inputNames.isEmpty() && outputNames.isEmpty();
	}

	/** @return whether each input and output of this model is one of the other's */
	public boolean isSubsetOf(Goals other)
	{
		return other.inputNames.containsAll(inputNames) && other.outputNames.containsAll(outputNames);
	}

	/** @return the model as XML (see the class comment) */
	public XMLElement toXMLElement()
	{
		XMLElement xml = new XMLElement();
		xml.setName("GOALS");
		for (DesignInputVariable var : getInputVars())
		{
			XMLElement child = new XMLElement();
			child.setName("INPUT");
			child.setAttribute("name", var.getName());
			child.setDoubleAttribute("lb", var.getLowerBound());
			child.setDoubleAttribute("ub", var.getUpperBound());
			xml.addChild(child);
		}
		for (String name : outputNames)
		{
			XMLElement child = new XMLElement();
			child.setName("OUTPUT");
			child.setAttribute("name", name);
			xml.addChild(child);
		}
		return xml;
	}
}
