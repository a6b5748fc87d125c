package it.velrotix.util.props;

/**
 * Host stand-in: TimerPropertyImpl of the workflow platform, a time span as an Integer[] {value, unit}, the unit being
 * its length in seconds (1, 60 or 3600); written as "value s", "value min" or "value h".
 */
public class TimerPropertyImpl extends UnitAmountPropertyImpl
{
	public TimerPropertyImpl(String id, String label)
	{
		super(id, label, new int[] { 1, 60, 3600 }, new String[] { "s", "min", "h" });
	}
}
