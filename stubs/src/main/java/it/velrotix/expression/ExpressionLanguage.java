package it.velrotix.expression;

/** Host stand-in: ExpressionLanguage, the languages expressions are written in. */
public enum ExpressionLanguage
{
	JAVASCRIPT
}
