package it.velrotix.util.props;

/** Host stand-in: MultipleProperty, one table row standing for several properties edited together. */
public interface MultipleProperty
{
	/** @return the property at that index */
	Property getProperty(int index);
}
