package nxopen;

import java.util.List;

/** Stand-in for NX Open's ExpressionCollection: the expressions of a stand-in part. */
public class ExpressionCollection extends TaggedObjectCollection
{
	ExpressionCollection(List<Expression> expressions)
	{
		super(expressions);
	}
}
