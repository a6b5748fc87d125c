/*
 * Holds the settings of a Python integration job as a serializable bean: the script URI, an
 * interpreter path, a charset and five variable-name settings. Values are set and read through
 * plain getters and setters with no checks. equals and hashCode are built from the same eight
 * fields, so two beans with equal settings compare and hash alike.
 */
package it.velrotix.integration.python.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.io.Serializable;
import java.net.URI;

public class PythonJobBean extends IntegrationJobBean implements Serializable {

    /**
     * Fixed value, so Java serialization checks against this number instead of one computed from
     * the class shape; changing it makes previously serialized beans unreadable.
     */
    private static final long serialVersionUID = -634846386346166122L;

    /**
     * Package-private, unlike the other fields, so code in this package can read or write it
     * without the accessors.
     */
    @ZipTransfer
    URI scriptFile;

    private String pythonPath;

    // ################ Utils information ######################

    private String cwdVar;

    private String idVar;

    private String userVar;

    private String prjVar;

    private String exitVar;

    private String charset;

    /**
     * Compares the eight fields declared here, each null-safely: two nulls count as equal, one
     * null against a value does not. The instanceof test lets subclass instances compare equal to
     * a PythonJobBean with the same settings.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PythonJobBean))
            return false;

        PythonJobBean that = (PythonJobBean) o;

        if (charset != null ? !charset.equals(that.charset)
                : that.charset != null)
            return false;
        if (cwdVar != null ? !cwdVar.equals(that.cwdVar) : that.cwdVar != null)
            return false;
        if (exitVar != null ? !exitVar.equals(that.exitVar)
                : that.exitVar != null)
            return false;
        if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null)
            return false;
        if (prjVar != null ? !prjVar.equals(that.prjVar) : that.prjVar != null)
            return false;
        if (pythonPath != null ? !pythonPath.equals(that.pythonPath) : that.pythonPath != null)
            return false;
        if (scriptFile != null ? !scriptFile.equals(that.scriptFile)
                : that.scriptFile != null)
            return false;
        if (userVar != null ? !userVar.equals(that.userVar)
                : that.userVar != null)
            return false;

        return true;
    }

    /**
     * Folds the same eight fields as equals with the usual multiplier 31, a null field adding 0;
     * for example a bean with every field null hashes to 0. Any field added to equals must be
     * added here too, or equal beans could get different hashes.
     */
    @Override
    public int hashCode() {
        int result = scriptFile != null ? scriptFile.hashCode() : 0;
        result = 31 * result + (pythonPath != null ? pythonPath.hashCode() : 0);
        result = 31 * result + (cwdVar != null ? cwdVar.hashCode() : 0);
        result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
        result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
        result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
        result = 31 * result + (exitVar != null ? exitVar.hashCode() : 0);
        result = 31 * result + (charset != null ? charset.hashCode() : 0);
        return result;
    }

    /**
     * Static accessor for the serialization constant; it does not vary per instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    // ############## Property ####################

    public URI getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(URI scriptFile) {
        this.scriptFile = scriptFile;
    }

    public String getPythonPath() {
        return pythonPath;
    }

    public void setPythonPath(String pythonPath) {
        this.pythonPath = pythonPath;
    }

    public String getCwdVar() {
        return cwdVar;
    }

    public void setCwdVar(String cwdVar) {
        this.cwdVar = cwdVar;
    }

    public String getIdVar() {
        return idVar;
    }

    public void setIdVar(String idVar) {
        this.idVar = idVar;
    }

    public String getUserVar() {
        return userVar;
    }

    public void setUserVar(String userVar) {
        this.userVar = userVar;
    }

    public String getPrjVar() {
        return prjVar;
    }

    public void setPrjVar(String prjVar) {
        this.prjVar = prjVar;
    }

    public String getExitVar() {
        return exitVar;
    }

    public void setExitVar(String exitVar) {
        this.exitVar = exitVar;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

}
