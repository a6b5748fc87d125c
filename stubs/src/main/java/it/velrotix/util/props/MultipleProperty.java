package it.velrotix.util.props;

/** Host stand-in: MultipleProperty, one table row standing for several properties edited together. */
public interface MultipleProperty
{
	/** @return the property at that index */
	Property getProperty(int index);

	/** @return true when all the properties hold the same value */
	boolean isCongruent();
}
