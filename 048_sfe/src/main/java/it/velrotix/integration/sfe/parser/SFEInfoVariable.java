/*
 * Holds one variable read from a space-separated line of four fields: name, type, value and range.
 * The value can be read as raw text or as a number parsed with US-locale symbols. SFEParser builds
 * one of these for each non-empty line of the info file. The introspector reads the name, type,
 * value and range to fill its XML parameter elements.
 */
package it.velrotix.integration.sfe.parser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SFEInfoVariable
{   private int id;
    private String value;
    private String variableName;
    private String type;
    private String range;

    /**
     * Locale.US symbols make "." the decimal separator and "," the grouping separator whatever the
     * default locale is, so "1.5" parses as 1.5 everywhere.
     */
    private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(Locale.US);
    public static final DecimalFormat format = new DecimalFormat("", US_DFS);

    public static final String BINARY_TYPE = "BINARY";
    public static final String CONTINUOUS_TYPE = "CONTINUOUS";
    public static final String DISCRETE_TYPE = "DISCRETE";
    
    public SFEInfoVariable(){
    }
    
    public SFEInfoVariable(String variableString) throws Exception
    {
        parse(variableString);
    }

    /** Parses the string
     *
     * @param variableString
     *
     */
    private void parse(String variableString)
    {
         // The limit of 4 keeps any spaces after the third separator inside range, so "x
         // continuous 1.5 0 10" gives range "0 10". A line with fewer than four fields makes an
         // index below throw ArrayIndexOutOfBoundsException, which SFEParser wraps.
         String[] attributes = variableString.split(" ", 4);

         variableName = attributes[0].trim();
         type = attributes[1].trim();
         value = attributes[2].trim();
         range = attributes[3].trim();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Fields are joined with commas in the order id, name, type, value, range, so a fresh
        // instance prints "0,x,continuous,1.5,0 10".
        return new StringBuilder()
                .append(Integer.toString(id))
                .append(',')
                .append(variableName)
                .append(',')
                .append(type)
                .append(',')
                .append(value)
                .append(',')
                .append(range).toString();
    }

    public int getId() {
     return id;
    }

    public void setValue(String value) {
       this.value = value;
    }

    public double getValue() throws Exception {
        // DecimalFormat.parse reads the leading number and ignores trailing text, so "2.5abc"
        // gives 2.5. A value with no leading number throws ParseException.
        return format.parse(value).doubleValue();
    }

    public int getIntValue() throws Exception {
        // intValue truncates toward zero, so "3.9" becomes 3.
        return format.parse(value).intValue();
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

    public String getRange() {
        return range;
    }

}
