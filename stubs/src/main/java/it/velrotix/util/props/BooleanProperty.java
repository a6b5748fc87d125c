package it.velrotix.util.props;

/** Host stand-in: BooleanProperty of the workflow platform, a property holding true or false. */
public interface BooleanProperty extends Property
{
	boolean getValue();

	void setValue(boolean value);
}
