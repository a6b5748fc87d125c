package it.velrotix.integration.ansa.parser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A design variable line holds six comma-separated fields: identifier, name, type, range type,
 * value and range.
 */
public class ANSADesignVariable {

	public static final String STRING_TYPE = "STRING";
	public static final String REAL_TYPE = "REAL";
	public static final String INTEGER_TYPE = "INTEGER";

	public static final String BOUNDS_TYPE = "BOUNDS";
	public static final String LIST_TYPE = "LIST";
	public static final String STEP_TYPE = "STEP";

	private int id;
	private String value; // kept as text, converted to double by getValue()
	private String variableName;
	private String type;
	private String rangeType; // can be bounds, step or list
	private String range;

	private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(Locale.US);
	/**
	 * US symbols fix '.' as the decimal separator whatever the default locale; at most ten
	 * fraction digits.
	 */
	public static final DecimalFormat format = new DecimalFormat("###.##########", US_DFS);

	
	public ANSADesignVariable(String variableString) throws Exception{
		parse(variableString);
	}
	
	/**
	 * Parses the variable line from the design variable file.
	 * @param variableString the one-line declaration of the variable.
	 */
	private void parse(final String variableString) {
		// The limit of 6 keeps commas after the fifth field inside the range, so
		// "1,x,REAL,LIST,2,1,2,3" gives range "1,2,3". Fewer than six fields or a non-numeric id
		// throws.
		String[] attributes = variableString.split(",", 6);
		id = Integer.parseInt(attributes[0].trim());
		variableName = attributes[1].trim();
		type = attributes[2].trim();
		rangeType = attributes[3].trim();
		value = attributes[4].trim();
		range = attributes[5].trim();
	}

	/**
	 * @return the comma-separated line of the variable to be written to a ".dv" file.
	 */
	public String toString() {
		// Fields are written trimmed, so spacing around commas in the source line is not kept.
		return Integer.toString(id) + ',' + variableName + ',' + type + ',' + rangeType + ',' + value + ','
				+ range;	}

	public int getId() {
		return id;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	/**
	 * Text that does not start with a number throws java.text.ParseException.
	 */
	public double getValue() throws Exception {
		return format.parse(this.value).doubleValue();
	}

	public String getStringValue() {
		return value;
	}

	public String getVariableName() {
		return variableName;
	}

	public String getType() {
		return type;
	}

	public String getRangeType() {
		return rangeType;
	}

	public String getRange() {
		return range;
	}
}
