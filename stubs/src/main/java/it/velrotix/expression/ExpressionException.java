package it.velrotix.expression;

/** Host stand-in: ExpressionException, an expression that cannot be parsed. */
public class ExpressionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ExpressionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
