/*
 * Holds the peak figures of one signal component: its minimum and maximum values and the times at
 * which they occur, with getParValue picking one of them by a lowercase name. The fields are
 * primitives, so the shorter constructors leave all four at 0.0. MADYMOBlockData uses the
 * five-argument constructor and passes NaN for any column it could not read.
 */
package it.velrotix.integration.madymo.parser;

/**Represents value of signal parameter read from xpk file
 * 
 * 
 */
public class MADYMOSignalComp {
	private String identifier;
	private double maxTime;
	private double maxValue;
	private double minTime;
	private double minValue;
	
	public MADYMOSignalComp() {
		;
	}
	
	public MADYMOSignalComp( String identifier )
	{
		this.identifier = identifier;
	}
	
	/**
	 * The argument order is maxTime, maxValue, minTime, minValue, which differs from the column
	 * order in the file.
	 */
	public MADYMOSignalComp( String identifier, double maxTime, 
			double maxValue, double minTime, double minValue ) 
	{
		this( identifier );
		
		this.maxTime = maxTime;
		this.maxValue = maxValue;
		this.minTime = minTime;
		this.minValue = minValue;
	}

	public String getIdentifier() { return identifier; }
	public void setIdentifier( String identifier ) { this.identifier = identifier; }
	public double getMaxTime() { return maxTime; }
	public void setMaxTime( double maxTime ) { this.maxTime = maxTime; }
	public double getMaxValue() { return maxValue; }
	public void setMaxValue( double maxValue ) { this.maxValue = maxValue; }
	public double getMinTime() { return minTime; }
	public void setMinTime( double minTime ) { this.minTime = minTime; }
	public double getMinValue() { return minValue; }
	public void setMinValue( double minValue ) { this.minValue = minValue; }
	
	/**
	 * Matching is exact and case-sensitive, and any other name gives NaN.
	 */
	public double getParValue( String parName ) {
		if ( parName.equals( "minvalue" ) ) {
			return getMinValue();
		}
		else if ( parName.equals( "mintime" ) ) {
			return getMinTime();
		}
		else if ( parName.equals( "maxvalue" ) ) {
			return getMaxValue();
		}
		else if ( parName.equals( "maxtime" ) ) {
			return getMaxTime();
		}
		else {
			return Double.NaN;
		}
	}

}
