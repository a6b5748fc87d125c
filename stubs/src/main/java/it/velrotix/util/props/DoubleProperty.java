package it.velrotix.util.props;

/** Host stand-in: DoubleProperty of the workflow platform, a property holding a real number. */
public interface DoubleProperty extends Property
{
	double getValue();

	void setValue(Double value);
}
