package it.velrotix.util.props;

/** Host stand-in: IntProperty of the workflow platform, a property holding an integer. */
public interface IntProperty extends Property
{
	int getValue();

	void setValue(int value);
}
