package it.velrotix.integration.exa.parser;

/**
 * An output variable read from a row of a POWERINSIGHT csv file: the variable name in the first
 * column, its value in the second.
 */
public class ExaOutputVariable {

    /**
     * Column separator of the csv rows
     */
    private static final String FIELD_SEPARATOR = ",";

    private final String name;

    /**
     * Variable constructor from a csv row
     * @param csvRow, row of the file, e.g. "drag,0.31"
     */
    public ExaOutputVariable(String csvRow) {
        name = csvRow.split(FIELD_SEPARATOR)[0].trim();
    }

    /**
     * Returns the variable name
     * @return name, the first column of the row
     */
    public String getName() {
        return name;
    }
}
