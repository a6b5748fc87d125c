package it.velrotix.procint.design;

/** Host stand-in: DesignInputVariable, a design input; only its kinds are used. */
public class DesignInputVariable
{
	/** How an input takes its value. */
	public enum Kind
	{
		VARIABLE, CONSTANT, EXPRESSION;

		/** @return the name shown for the kind: Variable, Constant or Expression */
		public String getLabel()
		{
			return name().charAt(0) + name().substring(1).toLowerCase();
		}
	}
}
