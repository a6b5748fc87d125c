/*
 * Holds one named range: its name, wrapped in a SpreadsheetAddress, plus the sheet, the address
 * text and a Calc.RangeType. All of these are fixed by the constructor and exposed only through
 * getters.
 */
package it.velrotix.integration.openoffice.job;

import it.velrotix.util.props.SpreadsheetAddress;

public class CalcNamedRange {
    private SpreadsheetAddress spreadsheetAddress;
    private Calc.RangeType type;
    private String address;
    private String sheet;

    /**
     * The name is kept only inside the SpreadsheetAddress and has no field of its own. None of the
     * arguments is checked for null.
     */
    public CalcNamedRange(String name, String sheet, String address, Calc.RangeType type) {
        this.spreadsheetAddress = new SpreadsheetAddress(1, name);
        this.sheet = sheet;
        this.address = address;
        this.type = type;
    }

    public SpreadsheetAddress getSpreadsheetAddress() {
        return spreadsheetAddress;
    }

    public Calc.RangeType getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public String getSheet() {
        return sheet;
    }
}
