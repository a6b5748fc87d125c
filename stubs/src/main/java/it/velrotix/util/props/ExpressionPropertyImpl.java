package it.velrotix.util.props;

/** Host stand-in: ExpressionPropertyImpl of the workflow platform, a text property holding a script expression. */
public class ExpressionPropertyImpl extends StringPropertyImpl
{
	public ExpressionPropertyImpl(String id, String label)
	{
		super(id, label);
	}
}
