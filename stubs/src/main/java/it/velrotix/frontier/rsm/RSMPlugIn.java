package it.velrotix.frontier.rsm;

import it.velrotix.frontier.plugins.DefaultPlugIn;
import it.velrotix.numeric.rsm.common.MetaModelParameters;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Host stand-in: RSMPlugIn, a plug-in of the host's RSM library: a kind of response surface. It is given the
 * function it evaluates and that function's arguments; its meta-model is built from the trained parameters
 * (or, for a function saved by an old version, from the arguments alone), then evaluated on input points. Run on a
 * design database, it is trained on the designs for its output variable; its expression is then the trained function
 * as text.
 */
public abstract class RSMPlugIn extends DefaultPlugIn
{
	private String outVarName;
	private String expression;

	public String getOutVarName()
	{
		return outVarName;
	}

	public void setOutVarName(String outVarName)
	{
		this.outVarName = outVarName;
	}

	/** @return the trained function as text, null before it is trained */
	public String getExpression()
	{
		return expression;
	}

	protected void setExpression(String expression)
	{
		this.expression = expression;
	}

	private RsmFunction rsmFunction;
	private Hashtable<String, Object> allArgs = new Hashtable<String, Object>();

	public RsmFunction getRsmFunction()
	{
		return rsmFunction;
	}

	public void setRsmFunction(RsmFunction rsmFunction)
	{
		this.rsmFunction = rsmFunction;
	}

	public Hashtable<String, Object> getAllArgs()
	{
		return allArgs;
	}

	public void setAllArgs(Hashtable<String, Object> allArgs)
	{
		this.allArgs = allArgs;
	}

	/** Builds the meta-model from its trained parameters. */
	public abstract void instantiateMetaModel(MetaModelParameters parameters, Logger logger, RSMPlugIn source) throws Exception;

	/** Builds the meta-model from the arguments of a function saved before the parameters had their own argument. */
	public abstract void recoverOldParameters(Hashtable<String, Object> args) throws Exception;

	/** @return the meta-model's value at the point (the function's inputs in order) */
	public abstract double evaluatePlugIn(double[] point) throws Exception;

	/** @return the group of the plug-in, which names its licence feature */
	public abstract String fpi_getPlugInGroup();

	public String fpi_getPlugInClassName()
	{
		return getClass().getName();
	}

	public String fpi_getPlugInName()
	{
		return getClass().getSimpleName();
	}
}
