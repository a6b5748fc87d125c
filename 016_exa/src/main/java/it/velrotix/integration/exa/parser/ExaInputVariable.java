package it.velrotix.integration.exa.parser;

/**
 * An object containing input variable information from DELTA and CASE Points
 *
 */
public class ExaInputVariable {
    
    /**
     * Number of fields of a variable in the POWERDELTA
     */
    private static final int INPUT_VARIABLE_FIELDS = 5;
    /**
     * Field separator in the POWERDELTA
     */
    private static final String FIELD_SEPARATOR = ", ";
    
    private String name;
    private double minValue;
    private double maxValue;
    private double baseLine;
    private String type;
    
    /**
     * Variable constructor
     * @param name, name of the variable
     * @param minValue, minimum value of the variable
     * @param maxValue, maximum value of the variable
     * @param baseLine, base line value of the variable
     * @param type, type of the variable
     */
    public ExaInputVariable(String name, double minValue, double maxValue, 
        double baseLine, String type) {
        this.name = name;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.baseLine = baseLine;
        this.type = type;
    }
    
    /**
     * Variable Constructor from a String row
     * @param variableString
     * @throws java.lang.Exception
     */
    public ExaInputVariable(String variableString) throws Exception {
        // Splits on a bare comma and trims each field, so rows written by toString with ", " parse
        // back. Exactly five fields are required. A comma inside the name changes the count. split
        // drops trailing empty strings, so "a, 1, 2, 3," yields four fields and is rejected.
        String[] variableStringFields = variableString.split(",");
        if (variableStringFields.length != INPUT_VARIABLE_FIELDS) {
            // The message is the raw row, which ExaParser logs before skipping the row.
            throw new Exception(variableString);
        } else {
            name = variableStringFields[0].trim();
            // A non-numeric bound or baseline throws NumberFormatException, which callers catch as
            // Exception, the same as a wrong field count.
            minValue = Double.parseDouble(variableStringFields[1].trim());
            maxValue = Double.parseDouble(variableStringFields[2].trim());
            baseLine = Double.parseDouble(variableStringFields[3].trim());
            type = variableStringFields[4].trim();
        }
    }    
        
    /**
     * Output String of the Variable content
     * @return string, String which contains the variable content
     */
    @Override
    public String toString() {
        // Produces the row format the string constructor reads, e.g. "x, 0.0, 10.0, 5.0, real" for
        // min 0, max 10 and baseline 5.
        return name + FIELD_SEPARATOR +
                String.valueOf(minValue) + FIELD_SEPARATOR +
                String.valueOf(maxValue) + FIELD_SEPARATOR +
                String.valueOf(baseLine) + FIELD_SEPARATOR +
                type;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return the minValue
     */
    public double getMinValue() {
        return minValue;
    }
    
    /**
     * @param minValue the minValue to set
     */
    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }
    
    /**
     * @return the maxValue
     */
    public double getMaxValue() {
        return maxValue;
    }
    
    /**
     * @param maxValue the maxValue to set
     */
    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }
    
    /**
     * @return the baseLine
     */
    public double getBaseLine() {
        return baseLine;
    }
    
    /**
     * @param baseLine the baseLine to set
     */
    public void setBaseLine(double baseLine) {
        this.baseLine = baseLine;
    }
    
    /**
     * @return the type
     */
    public String getType() {
        return type;
    }
    
    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * Equals method which checks that all the variable fields are equal.
     *
     * @param o object to check
     * @return <code>true</code> if the two objects have the same reference
     * or equal fields, otherwise <code>false</code>
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        
        if (!(o instanceof ExaInputVariable)) {
            return false;
        }
        
        final ExaInputVariable that = (ExaInputVariable) o;
        
        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the doubleToLongBits values used in hashCode, so equal objects hash alike.
        if (Double.compare(that.getBaseLine(), baseLine) != 0) {
            return false;
        }
        
        if (Double.compare(that.getMaxValue(), maxValue) != 0) {
            return false;
        }
        
        if (Double.compare(that.getMinValue(), minValue) != 0) {
            return false;
        }
        
        if (!name.equals(that.getName())) {
            return false;
        }
        
        return type.equals(that.getType());
    }
    
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (name != null ? name.hashCode() : 0);
        temp = Double.doubleToLongBits(minValue);
        // Folds the 64 bits of each double into 32 by XOR of the high and low halves, then mixes
        // the fields in a fixed order with the multiplier 31.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(maxValue);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(baseLine);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
