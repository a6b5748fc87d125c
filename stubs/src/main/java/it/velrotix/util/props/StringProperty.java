package it.velrotix.util.props;

/** Host stand-in: StringProperty of the workflow platform, a property holding a text. */
public interface StringProperty extends Property
{
	String getValue();
}
