/*
 * Represents one line of a variables file as four space-separated fields: model, set tag, variable
 * name, and a value in parentheses. The value can be replaced and the line written back in the
 * same layout. SFEParser.changeVarsValues parses each data line into one of these, swaps the value
 * when asked, and writes toString back out.
 */
package it.velrotix.integration.sfe.parser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SFEMacVariable
{
    private String varName;
    private String setTag;
    private String value;
    private String model;

    private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(Locale.US);
    public static final DecimalFormat format = new DecimalFormat("", US_DFS);

    public SFEMacVariable(){
    }
    
    public SFEMacVariable(String variableString) throws Exception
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
         // The limit of 4 keeps any spaces inside the value field, and a line with fewer than four
         // fields makes an index below throw.
         String[] attributes = variableString.split(" ", 4);

         model = attributes[0].trim();
         setTag = attributes[1].trim();
         varName = attributes[2].trim();
         // Every parenthesis is removed, not only the outer pair, so "(1.5)" is stored as "1.5".
         value = attributes[3].trim().replace("(","").replace(")","");
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Fields are rejoined with single spaces and the value is wrapped in one pair of
        // parentheses, e.g. "m s width.1 (2.0)".
        return new StringBuilder()
                .append(this.model).append(" ")
                .append(this.setTag).append(" ")
                .append(this.varName).append(" ")
                .append("(").append(this.value).append(")")
                .toString();
    }

    public double getValue() throws Exception {
        return format.parse(value).doubleValue();
    }

    public int getIntValue() throws Exception {
        return format.parse(value).intValue();
    }

    public String getStringValue() {
        return value;
    }

    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
     this.varName = varName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
       this.model = model;
    }

    public void setValue(String value) {
       // The text is stored as given, and toString adds parentheses around it, so a value that
       // already contains them is written with two pairs.
       this.value = value;
    }
            
}
