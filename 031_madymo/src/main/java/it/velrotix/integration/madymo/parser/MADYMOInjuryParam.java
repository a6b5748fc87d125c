/*
 * Holds one injury parameter read from an xpk file: its identity fields come from the constructor,
 * and its numeric results are filled in by setters as the detail lines are parsed. The numeric
 * fields are boxed Doubles that stay null until set, so callers can tell a figure the file never
 * gave from one it gave but could not be parsed, which arrives as NaN. getParValue lets callers
 * pick a result by a lowercase name.
 */
package it.velrotix.integration.madymo.parser;

/**Represents value of injury parameter read from xpk file
 * 
 */
public class MADYMOInjuryParam {
	private String model;
	private String parName;
	private String[] id;
	private String fullName;
	private String type;
	/**
	 * Each stays null until its setter runs. MADYMOBlockData sets value, t1, t2 and window
	 * together from a sixteen-field VALUE line, or only value from a two-field one.
	 */
	private Double value;
	private Double t1;
	private Double t2;
	private Double window;
	private Double maxValue;
	private Double time;
	
	public MADYMOInjuryParam( String fullName, String model, String parName, String[ ] id, String type ) {
		this.fullName = fullName; 
		this.model = model;
		this.parName = parName;
		this.id = id;
		this.type = type;
	}
	
	public String getFullName() { return fullName; }
	public void setFullName( String fullName ) { this.fullName = fullName; }
	public String getModel() { return model; }
	public void setModel( String model ) { this.model = model; }
	public String getParName() { return parName; }
	public void setParName( String parName ) { this.parName = parName; }
	public String[ ] getID() { return id; }
	public void setID( String[ ] id ) { this.id = id; }
	public String getType() { return type; }
	public void setType( String type ) { this.type = type; }
	
	/**
	 * Needs a non-null id; ["1","2",""] gives "/1/2/".
	 */
	public String getIDString( ) 
	{		
		String idString = "";
		for ( int i = 0; i < id.length; i++ ) {
			idString = idString + '/' + id[ i ];
		}
		return idString;
	}
	
	public Double getT1() {	return t1; }
	public void setT1( double t1 ) {	this.t1 = new Double( t1 ); }
	public Double getT2() { return t2;	}
	public void setT2( double t2 ) { this.t2 = new Double( t2 ); }
	public Double getValue() { return value; }
	public void setValue( double value ) { this.value = new Double( value ); }
	public Double getWindow() { return window; }
	public void setWindow( double window ) { this.window = new Double( window ); }
	public Double getMaxValue() { return maxValue; }
	public void setMaxValue( double maxValue ) { this.maxValue = new Double( maxValue ); }
	public Double getTime() { return time;	}
	public void setTime( double time ) { this.time = new Double( time ); }
	
	/**
	 * Returns null for a known name whose field was never set and NaN for an unknown name.
	 * Matching is exact and case-sensitive, so "Value" gives NaN.
	 */
	public Double getParValue( String parName ) {
		if ( parName.equals( "value" ) ) {
			return getValue();
		}
		else if ( parName.equals( "t1" ) ) {
			return getT1();
		}
		else if ( parName.equals( "t2" ) ) {
			return getT2();
		}
		else if ( parName.equals( "window" ) ) {
			return getWindow();
		}
		else if ( parName.equals( "maxvalue" ) ) {
			return getMaxValue();
		}
		else if ( parName.equals( "time" ) ) {
			return getTime();
		}
		else {
			return new Double( Double.NaN );
		}
	}
}
