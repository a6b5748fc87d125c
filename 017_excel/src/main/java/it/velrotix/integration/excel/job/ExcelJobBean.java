/*
 * Serializable value object that carries one Excel job's settings: workbook URI, macro name, two
 * flags, five spreadsheet addresses and a formula calculation mode. ExcelIntegrationHelper fills
 * it from an ExcelNode through the setters. Equality and hash code are built from these same ten
 * fields, so two beans with matching settings count as equal and hash alike.
 */
package it.velrotix.integration.excel.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.util.props.SpreadsheetAddress;

import java.net.URI;

/**
 * Excel job bean.
 */
public class ExcelJobBean extends IntegrationJobBean {
    /**
     * Only this field carries the Introspectable marker; the other nine fields do not.
     */
    @Introspectable
    private URI workbook;

    private String macro;

    private boolean autoRun;

    private boolean storeInDir;

    private SpreadsheetAddress dirAddress;

    private SpreadsheetAddress idAddress;

    private SpreadsheetAddress userAddress;

    private SpreadsheetAddress prjAddress;

    private SpreadsheetAddress exitAddress;

    /**
     * Boxed, so it can be null; equals and hashCode both treat null as a separate value.
     */
    private Integer formulaCalculationMode;

    private static final long serialVersionUID = 1L;

    /**
     * Checks the ten declared fields one by one and returns false at the first difference;
     * superclass state is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o){
			return true;
		}
        if (!(o instanceof ExcelJobBean)){
			return false;
		}

        // Safe because the instanceof check above ensures o is an ExcelJobBean or a subclass of
        // it.
        final ExcelJobBean that = (ExcelJobBean) o;

        if (autoRun != that.autoRun){
			return false;
		}
        if (storeInDir != that.storeInDir){
			return false;
		}
        // The null-safe pattern used here and below treats two nulls as equal, while null against
        // a non-null value returns false.
        if (dirAddress != null? !dirAddress.equals(that.dirAddress) : that.dirAddress != null){
			return false;
		}
        if (exitAddress != null? !exitAddress.equals(that.exitAddress) : that.exitAddress != null){
			return false;
		}
        if (formulaCalculationMode != null? !formulaCalculationMode.equals(that.formulaCalculationMode) : that.formulaCalculationMode != null){
			return false;
		}
        if (idAddress != null? !idAddress.equals(that.idAddress) : that.idAddress != null){
			return false;
		}
        if (macro != null? !macro.equals(that.macro) : that.macro != null){
			return false;
		}
        if (prjAddress != null? !prjAddress.equals(that.prjAddress) : that.prjAddress != null){
			return false;
		}
        if (userAddress != null? !userAddress.equals(that.userAddress) : that.userAddress != null){
			return false;
		}
        if (workbook != null? !workbook.equals(that.workbook) : that.workbook != null){
			return false;
		}

        return true;
    }

    /**
     * Uses the same ten fields as equals, combined by multiplying by 31 at each step, so beans
     * that are equal always produce the same hash.
     */
    @Override
    public int hashCode() {
        int result;
        // A null field contributes 0. For example, if every field is null or false, every step
        // adds 0 and the result is 0.
        result = (workbook != null? workbook.hashCode() : 0);
        result = 31 * result + (macro != null? macro.hashCode() : 0);
        // A boolean adds 1 when true and 0 when false; its effect is then multiplied by 31 at each
        // later step.
        result = 31 * result + (autoRun? 1 : 0);
        result = 31 * result + (storeInDir? 1 : 0);
        result = 31 * result + (dirAddress != null? dirAddress.hashCode() : 0);
        result = 31 * result + (idAddress != null? idAddress.hashCode() : 0);
        result = 31 * result + (userAddress != null? userAddress.hashCode() : 0);
        result = 31 * result + (prjAddress != null? prjAddress.hashCode() : 0);
        result = 31 * result + (exitAddress != null? exitAddress.hashCode() : 0);
        result = 31 * result + (formulaCalculationMode != null? formulaCalculationMode.hashCode() : 0);
        return result;
    }

    public URI getWorkbook() {
        return workbook;
    }

    public void setWorkbook(URI workbook) {
        this.workbook = workbook;
    }

    public String getMacro() {
        return macro;
    }

    public void setMacro(String macro) {
        this.macro = macro;
    }

    public boolean isAutoRun() {
        return autoRun;
    }

    public void setAutoRun(boolean autoRun) {
        this.autoRun = autoRun;
    }

    public boolean isStoreInDir() {
        return storeInDir;
    }

    public void setStoreInDir(boolean storeInDir) {
        this.storeInDir = storeInDir;
    }

    public SpreadsheetAddress getDirAddress() {
        return dirAddress;
    }

    public void setDirAddress(SpreadsheetAddress dirAddress) {
        this.dirAddress = dirAddress;
    }

    public SpreadsheetAddress getIdAddress() {
        return idAddress;
    }

    public void setIdAddress(SpreadsheetAddress idAddress) {
        this.idAddress = idAddress;
    }

    public SpreadsheetAddress getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(SpreadsheetAddress userAddress) {
        this.userAddress = userAddress;
    }

    public SpreadsheetAddress getPrjAddress() {
        return prjAddress;
    }

    public void setPrjAddress(SpreadsheetAddress prjAddress) {
        this.prjAddress = prjAddress;
    }

    public SpreadsheetAddress getExitAddress() {
        return exitAddress;
    }

    public void setExitAddress(SpreadsheetAddress exitAddress) {
        this.exitAddress = exitAddress;
    }

    public Integer getFormulaCalculationMode() {
        return formulaCalculationMode;
    }

    public void setFormulaCalculationMode(Integer formulaCalculationMode) {
        this.formulaCalculationMode = formulaCalculationMode;
    }

}
