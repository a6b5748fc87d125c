/*
 * Holds the settings of one Calc job as a bean: a spreadsheet URI, a macro and its language, debug
 * and store-in-directory flags, and five SpreadsheetAddress values, the same set that CalcNode
 * keeps. Every field is read and written through a plain getter and setter, with no checks. Two
 * beans compare by value: equals and hashCode both use exactly these ten fields, so the pair stays
 * consistent. Fields declared in IntegrationJobBean take no part in either method.
 */
package it.velrotix.integration.openoffice.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.util.props.SpreadsheetAddress;

import java.net.URI;

/**
 * Carries the data of an OpenOffice Calc job.
 */
public class CalcJobBean extends IntegrationJobBean {

    /**
     * Fixed at 1, so the serialized form keeps this version id; changing it makes previously
     * serialized instances fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private URI spreadsheet;
    private String macro;
    private boolean storeInDir;
    private boolean debugMode;
    private String macroLanguage;

    private SpreadsheetAddress dirAddress;
    private SpreadsheetAddress idAddress;
    private SpreadsheetAddress userAddress;
    private SpreadsheetAddress prjAddress;
    private SpreadsheetAddress exitAddress;

    /**
     * The booleans are compared first because that is cheap, and then each reference field is
     * compared null-safely: two nulls match, while null against non-null does not. The instanceof
     * test lets a subclass instance equal a CalcJobBean. super.equals is never called, so
     * inherited state is ignored.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CalcJobBean)) return false;

        final CalcJobBean that = (CalcJobBean) o;

        if (debugMode != that.debugMode) return false;
        if (storeInDir != that.storeInDir) return false;
        // Each line below reads: if this side is non-null, delegate to its equals, otherwise match
        // only when the other side is null too.
        if (dirAddress != null ? !dirAddress.equals(that.dirAddress) : that.dirAddress != null) return false;
        if (exitAddress != null ? !exitAddress.equals(that.exitAddress) : that.exitAddress != null) return false;
        if (idAddress != null ? !idAddress.equals(that.idAddress) : that.idAddress != null) return false;
        if (macro != null ? !macro.equals(that.macro) : that.macro != null) return false;
        if (macroLanguage != null ? !macroLanguage.equals(that.macroLanguage) : that.macroLanguage != null)
            return false;
        if (prjAddress != null ? !prjAddress.equals(that.prjAddress) : that.prjAddress != null) return false;
        if (spreadsheet != null ? !spreadsheet.equals(that.spreadsheet) : that.spreadsheet != null) return false;
        if (userAddress != null ? !userAddress.equals(that.userAddress) : that.userAddress != null) return false;

        return true;
    }

    /**
     * Folds the same ten fields as equals, in declaration order, as result = 31 * result +
     * fieldHash. A null contributes 0 and a boolean contributes 1 or 0. Example: with only
     * exitAddress set, whose hash is h, every earlier step stays 0 and the result is h. Overflow
     * simply wraps around in int arithmetic.
     */
    public int hashCode() {
        int result;
        result = (spreadsheet != null ? spreadsheet.hashCode() : 0);
        result = 31 * result + (macro != null ? macro.hashCode() : 0);
        result = 31 * result + (storeInDir ? 1 : 0);
        result = 31 * result + (debugMode ? 1 : 0);
        result = 31 * result + (macroLanguage != null ? macroLanguage.hashCode() : 0);
        result = 31 * result + (dirAddress != null ? dirAddress.hashCode() : 0);
        result = 31 * result + (idAddress != null ? idAddress.hashCode() : 0);
        result = 31 * result + (userAddress != null ? userAddress.hashCode() : 0);
        result = 31 * result + (prjAddress != null ? prjAddress.hashCode() : 0);
        result = 31 * result + (exitAddress != null ? exitAddress.hashCode() : 0);
        return result;
    }

    /**
     * Static, so bean introspection does not treat it as an instance property.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public URI getSpreadsheet() {
        return spreadsheet;
    }

    public void setSpreadsheet(URI spreadsheet) {
        this.spreadsheet = spreadsheet;
    }

    public String getMacro() {
        return macro;
    }

    public void setMacro(String macro) {
        this.macro = macro;
    }

    public boolean isStoreInDir() {
        return storeInDir;
    }

    public void setStoreInDir(boolean storeInDir) {
        this.storeInDir = storeInDir;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String getMacroLanguage() {
        return macroLanguage;
    }

    public void setMacroLanguage(String macroLanguage) {
        this.macroLanguage = macroLanguage;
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
}
